package unnamed;

import java.util.Arrays;

public final class ByteArrays {
    private ByteArrays() {}

    /** The bytes from index from (inclusive) to index to (exclusive). */
    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
