/*
 * Mutable holder of a response body; build() wraps it in a NetworkResponse.
 */
package unnamed;

import okhttp3.ResponseBody;

public final class NetworkResponseBuilder {
    public ResponseBody body;

    public NetworkResponse build() {
        return new NetworkResponse(body);
    }
}
