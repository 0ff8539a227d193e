package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONObject;

import cn.bririno.easy_bms.GatewayService;

/** Drives the BMS link: discovery, subscription, and the decoding of notified frames. */
public final class GattCallback extends BluetoothGattCallback {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final int mode;
    public final GatewayService service;

    public GattCallback(int mode, GatewayService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        service.runOnWorker(() -> {
            if (gatt != service.gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                service.fail(Localized.text(service, "蓝牙连接已断开（" + status + "）", "Bluetooth disconnected (" + status + ")"));
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                GatewayService.bleState = "discovering";
                if (!gatt.discoverServices()) service.fail(Localized.text(service, "无法发现蓝牙服务", "Unable to discover Bluetooth services"));
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.runOnWorker(() -> {
            if (gatt != service.gatt) return;
            BluetoothGattCharacteristic notify = null, write = null;
            for (var gattService : gatt.getServices()) {
                for (var characteristic : gattService.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (notify == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) notify = characteristic;
                    if (write == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) write = characteristic;
                }
            }
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                service.fail(Localized.text(service, "未找到可订阅的 BMS 特征", "No BMS characteristic to subscribe to"));
                return;
            }
            // Without a writable characteristic the notifying one is kept, and collect reports
            // that it takes no status queries.
            service.notify = notify;
            service.write = write == null ? notify : write;
            var descriptor = notify.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
            GatewayService.bleState = "connected";
            service.state.lastResponseAt = SystemClock.elapsedRealtime();
        });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        byte[] bytes = value.clone();
        service.runOnWorker(() -> {
            if (gatt != service.gatt) return;
            int frames = service.profile.accept(bytes);
            if (frames > 0) {
                GatewayService.frameCount += frames;
                service.lastFrameAt = SystemClock.elapsedRealtime();
            }
            JSONObject sample = service.profile.takeSample();
            if (sample != null) service.enqueueSample(sample);
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.runOnWorker(() -> service.state.querying = false);
    }
}
