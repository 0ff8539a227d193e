package unnamed;

import okhttp3.ResponseBody;

/** An HTTP response; only its body is kept here. */
public final class NetworkResponse {
    public final ResponseBody body;

    public NetworkResponse(ResponseBody body) {
        this.body = body;
    }

    public NetworkResponseBuilder newBuilder() {
        NetworkResponseBuilder builder = new NetworkResponseBuilder();
        builder.body = body;
        return builder;
    }
}
