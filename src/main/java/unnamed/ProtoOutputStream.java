/*
 * Encodes protobuf tags, varints, fixed-width values and length-prefixed bytes into a byte buffer,
 * and flushes to the underlying stream whenever the buffer fills. Callers must call flushBuffer()
 * after the last write, or the tail stays in the buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes protobuf wire data to a stream through a buffer; flushBuffer() pushes what it holds. */
public final class ProtoOutputStream {
    static final int VARINT = 0, FIXED64 = 1, LENGTH_DELIMITED = 2, FIXED32 = 5;
    private final OutputStream output;
    private final byte[] buffer;
    /** The bytes held in the buffer. */
    public int position;

    public ProtoOutputStream(OutputStream output, int bufferSize) {
        this.output = output;
        // The buffer holds at least one byte, so writeByte() always has room after a flush.
        buffer = new byte[Math.max(bufferSize, 1)];
    }

    public void flushBuffer() throws IOException {
        output.write(buffer, 0, position);
        position = 0;
    }

    void writeByte(int value) throws IOException {
        if (position == buffer.length) flushBuffer();
        buffer[position++] = (byte) value;
    }

    void writeVarint(long value) throws IOException {
        // Emits seven bits per byte, low group first, with the high bit marking that more bytes
        // follow: 300 becomes 0xAC 0x02. The unsigned shift lets a negative value end after ten
        // bytes.
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    void writeTag(int field, int wireType) throws IOException {
        // Field 2 with wire type 2 gives tag 2 << 3 | 2 = 18.
        writeVarint(field << 3 | wireType);
    }

    void writeFixed(int field, long value, int byteCount) throws IOException {
        writeTag(field, byteCount == 8 ? FIXED64 : FIXED32);
        // Little-endian: the lowest byte is written first.
        for (int index = 0; index < byteCount; index++) writeByte((int) (value >>> (8 * index)));
    }

    void writeBytes(int field, byte[] bytes) throws IOException {
        writeTag(field, LENGTH_DELIMITED);
        writeVarint(bytes.length);
        for (byte value : bytes) writeByte(value);
    }

    void writeString(int field, String text) throws IOException {
        writeBytes(field, text.getBytes(StandardCharsets.UTF_8));
    }
}
