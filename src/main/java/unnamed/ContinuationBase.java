package unnamed;

/** A suspended computation, resumed with the value it waited for. */
public abstract class ContinuationBase {
    public final ContinuationBase completion;

    protected ContinuationBase(ContinuationBase completion) {
        this.completion = completion;
    }

    public abstract Object resume(Object value);
}
