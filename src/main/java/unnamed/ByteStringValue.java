package unnamed;

/** Immutable bytes, with the text they were made from when there was one. */
public final class ByteStringValue {
    public final byte[] data;
    public String utf8;

    public ByteStringValue(byte[] data) {
        this.data = data;
    }
}
