package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Sends requests through OkHttp with the builder's timeouts; the call timeout is each HttpCall's. */
public final class HttpClient {
    public final HttpDispatcher dispatcher = new HttpDispatcher();
    public final OkHttpClient okHttp;
    public final int callTimeoutMs;

    public HttpClient(HttpClientBuilder builder) {
        callTimeoutMs = builder.callTimeoutMs;
        okHttp = new OkHttpClient.Builder()
                .connectTimeout(builder.connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
