/*
 * Callback that receives one method call and reports its outcome through result.
 */
package unnamed;

public interface MethodCallListener {
    void onMethodCall(Holder call, CallResult result);
}
