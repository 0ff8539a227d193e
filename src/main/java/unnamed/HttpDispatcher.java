package unnamed;

import java.util.ArrayDeque;

/** The calls in flight, guarded by this object's lock. */
public final class HttpDispatcher {
    public final ArrayDeque<HttpCall> readyAsyncCalls = new ArrayDeque<>(), runningAsyncCalls = new ArrayDeque<>(),
            runningSyncCalls = new ArrayDeque<>();

    public synchronized void finished(HttpCall call) {
        if (!runningSyncCalls.remove(call)) throw new AssertionError("Call wasn't in-flight!");
    }
}
