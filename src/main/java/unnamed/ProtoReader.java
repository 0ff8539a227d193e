/*
 * Walks a protobuf-encoded byte array in order. next() reads a tag into field and wireType, and
 * the caller then reads the value with the matching method or passes over it with skip(). Every
 * malformed or truncated input ends in InvalidProtoException, and fixed values are read
 * little-endian through the ByteBuffer.
 */
package unnamed;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Reads the fields of one protobuf message. */
final class ProtoReader {
    private final ByteBuffer input;
    /** The field number and wire type of the last tag read. */
    int field, wireType;

    ProtoReader(byte[] bytes) {
        input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads the next tag; false at the end of the message. */
    boolean next() throws InvalidProtoException {
        if (!input.hasRemaining()) return false;
        long tag = varint();
        field = (int) (tag >>> 3);
        wireType = (int) (tag & 7);
        // Field number 0 is not valid in protobuf, so such a tag marks corrupt input.
        if (field == 0) throw new InvalidProtoException("Field number 0", null);
        return true;
    }

    long varint() throws InvalidProtoException {
        try {
            long value = 0;
            // Reads at most ten bytes, with shifts 0 to 63; an eleventh continuation byte is
            // rejected as malformed.
            for (int shift = 0; shift < 64; shift += 7) {
                byte next = input.get();
                value |= (long) (next & 0x7F) << shift;
                // A signed byte is non-negative exactly when its continuation bit is clear.
                if (next >= 0) return value;
            }
        } catch (BufferUnderflowException end) {
            throw new InvalidProtoException("Truncated varint", end);
        }
        throw new InvalidProtoException("Malformed varint", null);
    }

    long fixed(int byteCount) throws InvalidProtoException {
        try {
            // A 4-byte value comes back sign-extended, and callers cast it to int.
            return byteCount == 8 ? input.getLong() : input.getInt();
        } catch (BufferUnderflowException end) {
            throw new InvalidProtoException("Truncated fixed value", end);
        }
    }

    byte[] bytes() throws InvalidProtoException {
        long length = varint();
        // A length beyond the remaining bytes, or one so large that its varint turns negative, is
        // rejected before any array is allocated.
        if (length < 0 || length > input.remaining()) throw new InvalidProtoException("Truncated length-delimited field", null);
        byte[] bytes = new byte[(int) length];
        input.get(bytes);
        return bytes;
    }

    String string() throws InvalidProtoException {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    /** Passes over the value of a field that is not known. */
    void skip() throws InvalidProtoException {
        switch (wireType) {
            case ProtoOutputStream.VARINT -> varint();
            case ProtoOutputStream.FIXED64 -> fixed(8);
            case ProtoOutputStream.LENGTH_DELIMITED -> bytes();
            case ProtoOutputStream.FIXED32 -> fixed(4);
            // Group wire types 3 and 4 and the unassigned types 6 and 7 cannot be skipped, so they
            // fail the parse.
            default -> throw new InvalidProtoException("Invalid wire type " + wireType, null);
        }
    }
}
