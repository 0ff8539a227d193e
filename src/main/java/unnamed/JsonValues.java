package unnamed;

import org.json.JSONObject;

public final class JsonValues {
    private JsonValues() {}

    /** org.json's wrapping: collections, maps and arrays become JSON; null becomes JSONObject.NULL. */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }
}
