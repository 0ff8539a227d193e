package unnamed;

/** A task that can suspend and be re-entered with its continuation; handed in by the caller. */
public interface SuspendingTask {
    Object run(Object argument, ContinuationBase continuation);
}
