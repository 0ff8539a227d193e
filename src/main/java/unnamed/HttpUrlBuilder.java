package unnamed;

import java.util.Objects;

import okhttp3.HttpUrl;

public final class HttpUrlBuilder {
    private HttpUrl url;

    /** Reads input as an absolute URL, or as one relative to base when base is given. */
    public HttpUrlBuilder parse(HttpUrl base, String input) {
        url = base == null ? HttpUrl.get(input) : Objects.requireNonNull(base.resolve(input), input);
        return this;
    }

    public HttpUrl build() {
        return url;
    }
}
