/*
 * Holds one preference value as a protobuf oneof: valueCase names the field number that is set,
 * and value holds the matching boxed object. The static setters and parse() write both together
 * through set(). writeTo() encodes the value with the wire type its field needs, and parse() reads
 * it back. A message with case 0 encodes to nothing.
 */
package unnamed;

import java.io.IOException;

/**
 * message Value { oneof value { bool boolean = 1; float float = 2; int32 integer = 3; int64 long = 4;
 * string string = 5; StringSet string_set = 6; double double = 7; bytes bytes = 8; } }
 */
public final class PreferenceValue extends ProtoMessage {
    /** The field number that is set, 0 for none. */
    private int valueCase;
    /**
     * Boxed according to valueCase: Boolean, Float, Integer, Long, String, StringSetValue, Double
     * or ProtoByteString for cases 1 to 8.
     */
    private Object value;

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new PreferenceValue());
    }

    private static void set(PreferenceValue message, int valueCase, Object value) {
        message.valueCase = valueCase;
        message.value = value;
    }

    public static void setBoolean(PreferenceValue message, boolean value) {
        set(message, 1, value);
    }

    public static void setFloat(PreferenceValue message, float value) {
        set(message, 2, value);
    }

    public static void setInteger(PreferenceValue message, int value) {
        set(message, 3, value);
    }

    public static void setLong(PreferenceValue message, long value) {
        set(message, 4, value);
    }

    public static void setString(PreferenceValue message, String value) {
        set(message, 5, value);
    }

    public static void setStringSet(PreferenceValue message, StringSetValue value) {
        set(message, 6, value);
    }

    public static void setDouble(PreferenceValue message, double value) {
        set(message, 7, value);
    }

    public static void setBytes(PreferenceValue message, ProtoByteString value) {
        set(message, 8, value);
    }

    public int getValueCase() {
        return valueCase;
    }

    /**
     * Each getter casts without checking the case, so reading the wrong kind throws
     * ClassCastException. Reading a primitive when nothing is set throws NullPointerException on
     * unboxing.
     */
    public boolean getBoolean() {
        return (Boolean) value;
    }

    public float getFloat() {
        return (Float) value;
    }

    public int getInteger() {
        return (Integer) value;
    }

    public long getLong() {
        return (Long) value;
    }

    public String getString() {
        return (String) value;
    }

    public StringSetValue getStringSet() {
        return (StringSetValue) value;
    }

    public double getDouble() {
        return (Double) value;
    }

    public ProtoByteString getBytes() {
        return (ProtoByteString) value;
    }

    @Override
    public void writeTo(ProtoOutputStream output) throws IOException {
        switch (valueCase) {
            case 1 -> {
                output.writeTag(1, ProtoOutputStream.VARINT);
                // A boolean goes out as varint 1 or 0; field 1 set to true gives the bytes 0x08
                // 0x01.
                output.writeVarint((Boolean) value ? 1 : 0);
            }
            case 2 -> output.writeFixed(2, Float.floatToIntBits((Float) value), 4);
            // Integer and Long share this branch through Number.longValue(). A negative int is
            // sign-extended, so -3 takes ten varint bytes, as an int64 would.
            case 3, 4 -> {
                output.writeTag(valueCase, ProtoOutputStream.VARINT);
                output.writeVarint(((Number) value).longValue());
            }
            case 5 -> output.writeString(5, (String) value);
            case 6 -> output.writeBytes(6, ((StringSetValue) value).toByteArray());
            case 7 -> output.writeFixed(7, Double.doubleToLongBits((Double) value), 8);
            case 8 -> {
                var bytes = (ProtoByteString) value;
                // The byte string exposes only size() and copyTo(), so its contents are copied
                // into a fresh array for writeBytes().
                var copy = new byte[bytes.size()];
                bytes.copyTo(copy, copy.length);
                output.writeBytes(8, copy);
            }
            default -> {}
        }
    }

    @Override
    PreferenceValue copy() {
        var copy = new PreferenceValue();
        set(copy, valueCase, value);
        return copy;
    }

    static PreferenceValue parse(byte[] bytes) throws InvalidProtoException {
        var message = new PreferenceValue();
        var reader = new ProtoReader(bytes);
        while (reader.next()) {
            // Maps each known field to the only wire type it accepts. Unknown fields get -1, which
            // no wire type equals, so they are skipped below.
            int expected = switch (reader.field) {
                case 1, 3, 4 -> ProtoOutputStream.VARINT;
                case 2 -> ProtoOutputStream.FIXED32;
                case 7 -> ProtoOutputStream.FIXED64;
                case 5, 6, 8 -> ProtoOutputStream.LENGTH_DELIMITED;
                default -> -1;
            };
            // A known field with the wrong wire type is skipped too, leaving any earlier value in
            // place.
            if (expected != reader.wireType) {
                reader.skip();
                continue;
            }
            // Each accepted field overwrites the case, so when several fields are set the last one
            // read wins, as for a oneof.
            switch (reader.field) {
                case 1 -> set(message, 1, reader.varint() != 0);
                case 2 -> set(message, 2, Float.intBitsToFloat((int) reader.fixed(4)));
                // The varint is truncated to its low 32 bits, so the ten-byte form of -1 reads
                // back as -1.
                case 3 -> set(message, 3, (int) reader.varint());
                case 4 -> set(message, 4, reader.varint());
                case 5 -> set(message, 5, reader.string());
                case 6 -> set(message, 6, StringSetValue.parse(reader.bytes()));
                case 7 -> set(message, 7, Double.longBitsToDouble(reader.fixed(8)));
                // Only field 8 reaches here, since the wire-type check above filtered out every
                // other unlisted field.
                default -> {
                    byte[] value = reader.bytes();
                    set(message, 8, ProtoByteString.copyFrom(value, 0, value.length));
                }
            }
        }
        return message;
    }
}
