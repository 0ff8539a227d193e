package unnamed;

import java.io.Closeable;

import okhttp3.Response;
import okhttp3.ResponseBody;

/** A response whose closing also ends its call's timeout. */
public final class HttpResponse implements Closeable {
    public final int code;
    public final ResponseBody body;
    private final HttpCall call;
    private final Response response;

    public HttpResponse(HttpCall call, Response response) {
        this.call = call;
        this.response = response;
        code = response.code();
        body = response.body();
    }

    public static String header(HttpResponse response, String name) {
        return response.response.header(name);
    }

    @Override
    public void close() {
        try {
            response.close();
        } finally {
            call.timeout.exit();
        }
    }
}
