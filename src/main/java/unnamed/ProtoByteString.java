package unnamed;

import java.util.Arrays;

/** Immutable bytes of a protobuf bytes field. */
public final class ProtoByteString {
    private final byte[] bytes;

    private ProtoByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ProtoByteString copyFrom(byte[] bytes, int offset, int size) {
        return new ProtoByteString(Arrays.copyOfRange(bytes, offset, offset + size));
    }

    public int size() {
        return bytes.length;
    }

    /** Copies the first count bytes into target. */
    public void copyTo(byte[] target, int count) {
        System.arraycopy(bytes, 0, target, 0, count);
    }
}
