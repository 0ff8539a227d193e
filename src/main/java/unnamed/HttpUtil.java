package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;
import okio.ByteString;
import okio.Options;

public final class HttpUtil {
    /** Byte order marks; UTF-32LE's comes before UTF-16LE's, which begins it. */
    private static final Options BOMS = Options.of(ByteString.decodeHex("efbbbf"), ByteString.decodeHex("feff"),
            ByteString.decodeHex("fffe0000"), ByteString.decodeHex("fffe"), ByteString.decodeHex("0000feff"));
    private static final Charset[] BOM_CHARSETS = {StandardCharsets.UTF_8, StandardCharsets.UTF_16BE,
            Charset.forName("UTF-32LE"), StandardCharsets.UTF_16LE, Charset.forName("UTF-32BE")};

    private HttpUtil() {}

    /** Seconds as whole milliseconds for a timeout; more than Integer.MAX_VALUE ms is refused. */
    public static int timeoutFromSeconds(long seconds) {
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (seconds < 0 || millis > Integer.MAX_VALUE) throw new IllegalArgumentException("timeout out of range: " + seconds + " s");
        return (int) millis;
    }

    public static void checkRange(long arrayLength, long offset, long count) {
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count)
            throw new ArrayIndexOutOfBoundsException("length=" + arrayLength + ", offset=" + offset + ", count=" + count);
    }

    /** Consumes a byte order mark and returns its charset; without one, fallback. */
    public static Charset charsetAfterBom(BufferedSource source, Charset fallback) throws IOException {
        int index = source.select(BOMS);
        return index < 0 ? fallback : BOM_CHARSETS[index];
    }
}
