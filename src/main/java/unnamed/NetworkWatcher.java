/*
 * Connectivity callback that writes the service's static warning text. It clears the text when a
 * network becomes available and sets a localized offline message when one is lost.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import cn.bririno.easy_bms.GatewayService;

/** Shows or clears the offline warning as the default network comes and goes. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final GatewayService service;

    public NetworkWatcher(GatewayService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        GatewayService.networkWarning = null;
    }

    @Override
    public void onLost(Network network) {
        // The service serves as the Context, so the text follows its first locale: Chinese for a
        // Chinese locale, English otherwise.
        GatewayService.networkWarning =
                Localized.text(
                        service,
                        "网络暂不可用，蓝牙采集继续并保存在本机",
                        "Network unavailable; Bluetooth collection continues in the local cache");
    }
}
