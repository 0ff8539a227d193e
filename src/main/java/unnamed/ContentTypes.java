package unnamed;

import okhttp3.MediaType;

public final class ContentTypes {
    private ContentTypes() {}

    /** Parses a Content-Type value; a malformed one throws IllegalArgumentException. */
    public static MediaType parse(String value) {
        return MediaType.get(value);
    }
}
