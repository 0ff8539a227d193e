package unnamed;

/** Timeouts of an HttpClient, in milliseconds; 0 means none. */
public final class HttpClientBuilder {
    public int connectTimeoutMs = 10_000, readTimeoutMs = 10_000, callTimeoutMs;
}
