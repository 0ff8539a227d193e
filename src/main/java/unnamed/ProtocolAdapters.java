/*
 * Maps a protocol id to a new adapter instance; supported lists exactly the ids that create()
 * accepts.
 */
package unnamed;

import java.util.Set;

public final class ProtocolAdapters {
    public static final Set<String> supported = Set.of("jbd_dd_experimental", "daly_a5_experimental");

    private ProtocolAdapters() {}

    public static ProtocolAdapter create(String id) {
        switch (id) {
            case "jbd_dd_experimental":
                return new JbdAdapter();
            case "daly_a5_experimental":
                return new DalyAdapter();
            default:
                // Any other id fails here, and a null id throws NullPointerException from the
                // string switch.
                throw new IllegalArgumentException("Unsupported protocol: " + id);
        }
    }
}
