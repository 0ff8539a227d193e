package unnamed;

/** Adapts sockets of an OpenSSLSocketImpl class. */
public final class OpenSslSocketAdapter implements TlsSocketAdapter {
    public final Class<?> socketClass;

    public OpenSslSocketAdapter(Class<?> socketClass) {
        this.socketClass = socketClass;
    }
}
