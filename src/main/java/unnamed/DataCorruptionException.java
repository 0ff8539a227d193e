package unnamed;

import java.io.IOException;

/** Stored preferences that cannot be read back. */
public final class DataCorruptionException extends IOException {
    public DataCorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
