package unnamed;

/** Receives the answer to a method call; handed in by the caller. */
public interface CallResult {
    void success(Object result);
}
