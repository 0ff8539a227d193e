package unnamed;

import java.util.LinkedHashMap;

/** A TLS cipher suite under its Java name. */
public final class TlsCipherSuite {
    /** Every suite known so far, by Java name. */
    public static final LinkedHashMap<String, TlsCipherSuite> byJavaName = new LinkedHashMap<>();
    public final String javaName;

    public TlsCipherSuite(String javaName) {
        this.javaName = javaName;
    }

    @Override
    public String toString() {
        return javaName;
    }
}
