package unnamed;

import org.json.JSONObject;

/** Speaks one BMS protocol: the queries to write and the decoding of the notified bytes. */
public interface ProtocolAdapter {
    String getId();

    /** The bytes of the next query. */
    byte[] queryCommand();

    long queryIntervalMs();

    String version();

    /** Drops any partly received frame. */
    void reset();

    /** Takes notified bytes and returns how many valid frames they completed. */
    int accept(byte[] bytes);

    /** The sample completed by the frames so far, once; null while none is complete. */
    JSONObject takeSample();
}
