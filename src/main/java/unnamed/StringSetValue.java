/*
 * Holds a list of strings as repeated protobuf field 1. Each string is encoded as its own
 * length-delimited entry and parsed back in wire order. Duplicates are kept, since the list does
 * not remove them.
 */
package unnamed;

import java.io.IOException;

/** message StringSet { repeated string strings = 1; } */
public final class StringSetValue extends ProtoMessage {
    private final ProtoStringList strings = new ProtoStringList();

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new StringSetValue());
    }

    public static void addAllStrings(StringSetValue message, Iterable<?> values) {
        // Each element is cast to String, so a non-string element throws ClassCastException after
        // the earlier elements were already added.
        for (Object value : values) message.strings.add((String) value);
    }

    public ProtoStringList getStrings() {
        return strings;
    }

    @Override
    public void writeTo(ProtoOutputStream output) throws IOException {
        for (String text : strings) output.writeString(1, text);
    }

    @Override
    StringSetValue copy() {
        var copy = new StringSetValue();
        copy.strings.addAll(strings);
        return copy;
    }

    static StringSetValue parse(byte[] bytes) throws InvalidProtoException {
        var message = new StringSetValue();
        var reader = new ProtoReader(bytes);
        while (reader.next()) {
            // Other fields, and field 1 with a wrong wire type, are skipped.
            if (reader.field == 1 && reader.wireType == ProtoOutputStream.LENGTH_DELIMITED) message.strings.add(reader.string());
            else reader.skip();
        }
        return message;
    }
}
