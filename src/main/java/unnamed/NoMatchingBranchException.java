package unnamed;

/** A switch reached a value it has no branch for. */
public final class NoMatchingBranchException extends RuntimeException {}
