package unnamed;

/** Accessibility node information, handed in by the caller. */
public interface NodeInfoWrapper {}
