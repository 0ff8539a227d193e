/*
 * A shared zero-length byte array constant for empty byte values.
 */
package unnamed;

public final class ProtoConstants {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private ProtoConstants() {}
}
