/*
 * Encodes and decodes a map of preferences in protobuf form, each entry written as a nested
 * key-value message under field 1. writeTo() builds each entry in its own buffer before writing
 * it. parseFrom() reads entries back through ProtoReader and hands each value's bytes to
 * PreferenceValue.parse(). The LinkedHashMap keeps insertion order, so entries are written in the
 * order they were put.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** message PreferenceMap { map<string, Value> preferences = 1; } */
public final class PreferenceMapMessage extends ProtoMessage {
    private final Map<String, PreferenceValue> preferences = new LinkedHashMap<>();

    public static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new PreferenceMapMessage());
    }

    /**
     * Returns the live map, letting a builder change the message in place.
     */
    public static Map<String, PreferenceValue> mutablePreferences(PreferenceMapMessage message) {
        return message.preferences;
    }

    public Map<String, PreferenceValue> getPreferences() {
        return preferences;
    }

    /** Each map entry is a message { string key = 1; Value value = 2; }. */
    @Override
    public void writeTo(ProtoOutputStream output) throws IOException {
        for (var entry : preferences.entrySet()) {
            // The entry's length prefix must come before its bytes, so the entry is encoded fully
            // into its own buffer first.
            var bytes = new ByteArrayOutputStream();
            var item = new ProtoOutputStream(bytes, 256);
            item.writeString(1, entry.getKey());
            item.writeBytes(2, entry.getValue().toByteArray());
            // Without this flush, the bytes still held in the item's buffer would be missing from
            // the entry written below.
            item.flushBuffer();
            output.writeBytes(1, bytes.toByteArray());
        }
    }

    @Override
    PreferenceMapMessage copy() {
        var copy = new PreferenceMapMessage();
        copy.preferences.putAll(preferences);
        return copy;
    }

    public static PreferenceMapMessage parseFrom(InputStream input) throws IOException {
        var message = new PreferenceMapMessage();
        var reader = new ProtoReader(input.readAllBytes());
        while (reader.next()) {
            if (reader.field != 1 || reader.wireType != ProtoOutputStream.LENGTH_DELIMITED) {
                reader.skip();
                continue;
            }
            var entry = new ProtoReader(reader.bytes());
            // An entry lacking field 1 maps under the empty key, and one lacking field 2 keeps an
            // unset value with case 0.
            String key = "";
            var value = new PreferenceValue();
            while (entry.next()) {
                if (entry.wireType != ProtoOutputStream.LENGTH_DELIMITED) entry.skip();
                else if (entry.field == 1) key = entry.string();
                else if (entry.field == 2) value = PreferenceValue.parse(entry.bytes());
                else entry.skip();
            }
            // A repeated key replaces the earlier entry, so the last one on the wire wins.
            message.preferences.put(key, value);
        }
        return message;
    }
}
