/*
 * Resumes a suspended SuspendingTask. It stores the value in result, sets label's sign bit, and
 * then reruns outer.run with itself as the continuation.
 */
package unnamed;

public final class ResumeContinuation extends ContinuationBase {
    public Object result;
    public int label;
    public final SuspendingTask outer;

    public ResumeContinuation(SuspendingTask outer, ContinuationBase completion) {
        super(completion);
        this.outer = outer;
    }

    @Override
    public final Object resume(Object value) {
        result = value;
        label |= Integer.MIN_VALUE;

        return outer.run(null, this);
    }
}
