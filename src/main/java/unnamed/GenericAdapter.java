package unnamed;

import org.json.JSONObject;

/** For protocol ids without an adapter: each notification counts as a frame, no sample is decoded. */
public class GenericAdapter implements ProtocolAdapter {
    @Override
    public String getId() {
        return "generic";
    }

    @Override
    public byte[] queryCommand() {
        return new byte[0];
    }

    @Override
    public long queryIntervalMs() {
        return 5_000;
    }

    @Override
    public String version() {
        return "1.0";
    }

    @Override
    public void reset() {}

    @Override
    public int accept(byte[] bytes) {
        return bytes.length > 0 ? 1 : 0;
    }

    @Override
    public JSONObject takeSample() {
        return null;
    }
}
