package unnamed;

/** Provider-specific handling of a TLS socket. */
public interface TlsSocketAdapter {}
