package unnamed;

/** Timing of the Bluetooth link, all in elapsed-realtime milliseconds. */
public final class LinkState {
    public static final long RECONNECT_DELAY_MS = 5_000;
    public volatile long nextConnectAt, lastResponseAt, nextQueryAt;
    /** Null until the first query of the service. */
    public volatile Long lastQueryAt;
    public volatile boolean querying;

    public void scheduleReconnect(long now) {
        nextConnectAt = now + RECONNECT_DELAY_MS;
        querying = false;
    }
}
