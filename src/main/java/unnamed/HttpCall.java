package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okio.AsyncTimeout;

/** One request, executed once; its timeout cancels it after the client's call timeout. */
public final class HttpCall {
    public final HttpClient client;
    public final Request request;
    public final AtomicBoolean executed = new AtomicBoolean();
    public final AsyncTimeout timeout = new AsyncTimeout() {
        @Override
        protected void timedOut() {
            cancel();
        }
    };
    public Object callStackTrace;
    private volatile boolean canceled;
    private volatile Call call;

    public HttpCall(HttpClient client, Request request) {
        this.client = client;
        this.request = request;
        timeout.timeout(client.callTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public HttpResponse responseWithInterceptorChain() throws IOException {
        try {
            call = client.okHttp.newCall(request);
            if (canceled) call.cancel();
            return new HttpResponse(this, call.execute());
        } catch (IOException | RuntimeException error) {
            if (!timeout.exit()) throw error;
            var timedOut = new InterruptedIOException("timeout");
            timedOut.initCause(error);
            throw timedOut;
        }
    }

    public void cancel() {
        canceled = true;
        var current = call;
        if (current != null) current.cancel();
    }
}
