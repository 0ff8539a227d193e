package unnamed;

/** Configuration handed in by a codec's caller. */
public interface CodecConfig {}
