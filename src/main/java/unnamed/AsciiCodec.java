package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Text in direct byte buffers, as UTF-8. */
public final class AsciiCodec {
    private AsciiCodec() {}

    public static ByteBuffer encode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }

    /** Reads the buffer's remaining bytes. */
    public static String decode(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
