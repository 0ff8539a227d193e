package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** A protobuf message in the wire format. */
public abstract class ProtoMessage {
    public abstract void writeTo(ProtoOutputStream output) throws IOException;

    /** A copy that a builder can change without touching this message. */
    abstract ProtoMessage copy();

    /** The size of the encoded message; the schema argument is not read. */
    public int getSerializedSize(Object schema) {
        return toByteArray().length;
    }

    public byte[] toByteArray() {
        try {
            var bytes = new ByteArrayOutputStream();
            var output = new ProtoOutputStream(bytes, 256);
            writeTo(output);
            output.flushBuffer();
            return bytes.toByteArray();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
