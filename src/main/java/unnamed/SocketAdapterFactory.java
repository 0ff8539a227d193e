package unnamed;

import javax.net.ssl.SSLSocket;

/** Recognizes TLS sockets of one provider and makes an adapter for them. */
public interface SocketAdapterFactory {
    boolean matchesSocket(SSLSocket socket);

    TlsSocketAdapter createAdapter(SSLSocket socket) throws NoSuchMethodException;
}
