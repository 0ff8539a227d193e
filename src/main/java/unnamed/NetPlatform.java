package unnamed;

import okhttp3.internal.platform.Platform;

/** The platform OkHttp runs on, for what leaks a call's response. */
public final class NetPlatform {
    public static final NetPlatform current = new NetPlatform();

    public Object closeStackTrace() {
        return Platform.Companion.get().getStackTraceForCloseable("response.body().close()");
    }
}
