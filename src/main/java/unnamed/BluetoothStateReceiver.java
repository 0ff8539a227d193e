package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.bririno.easy_bms.GatewayService;

/** Follows the Bluetooth adapter: off drops the connection, on reconnects at once. */
public final class BluetoothStateReceiver extends BroadcastReceiver {
    public final GatewayService service;

    public BluetoothStateReceiver(GatewayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                || "demo".equals(service.settings.optString("protocol"))) return;
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            service.runOnWorker(() -> {
                service.closeGatt();
                GatewayService.bleState = "bluetooth_off";
            });
        } else if (state == BluetoothAdapter.STATE_ON) {
            service.state.nextConnectAt = 0;
        }
    }
}
