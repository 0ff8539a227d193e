package unnamed;

import org.json.JSONObject;

/**
 * Reassembles a protocol's frames across notifications. A frame that fails its check is dropped
 * one byte at a time until the next header byte.
 */
public abstract class FramedAdapter implements ProtocolAdapter {
    private byte[] buffer = new byte[0];
    /** The sample completed by the last frames, until taken. */
    protected JSONObject sample;

    /** The first byte of every frame. */
    protected abstract byte header();

    /** The whole length of the frame at start, or -1 while too few bytes are here to tell. */
    protected abstract int frameLength(byte[] bytes, int start);

    protected abstract boolean valid(byte[] frame);

    /** Takes in one valid frame. */
    protected abstract void decode(byte[] frame) throws Exception;

    @Override
    public void reset() {
        buffer = new byte[0];
    }

    @Override
    public int accept(byte[] bytes) {
        try {
            buffer = ByteArrays.concat(buffer, bytes);
            int start = 0, frames = 0;
            while (start < buffer.length) {
                if (buffer[start] != header()) {
                    start++;
                    continue;
                }
                int length = frameLength(buffer, start);
                if (length < 0 || start + length > buffer.length) break;
                byte[] frame = ByteArrays.copyRange(buffer, start, start + length);
                if (!valid(frame)) {
                    start++;
                    continue;
                }
                decode(frame);
                frames++;
                start += length;
            }
            buffer = ByteArrays.copyRange(buffer, start, buffer.length);
            return frames;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public JSONObject takeSample() {
        JSONObject taken = sample;
        sample = null;
        return taken;
    }

    /** The big-endian unsigned 16-bit value at index. */
    protected static int u16(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) << 8 | bytes[index + 1] & 0xFF;
    }
}
