// Stand-in for the BMS device, which can't be had here: through Robolectric's Bluetooth shadows it
// offers one GATT service with a notify and a write characteristic, and answers each query written to
// it with the JBD or Daly response frames computed from its own state, as notifications of at most 20
// bytes.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

public final class BmsDeviceStandIn {
  static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
      NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
      WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
      CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  public final boolean daly;
  public final int[] cellMv;
  public int currentMa = 2500, socPct = 64, remainingMah = 64_000, fullMah = 100_000, protectionBits, balanceBits = 1;
  public int[] temperaturesC = {25, 27};
  public boolean chargeMos = true, dischargeMos = true;
  /** False makes the second characteristic take no writes. */
  public boolean writable = true;
  /** False leaves queries unanswered. */
  public volatile boolean answering = true;
  public final AtomicInteger queries = new AtomicInteger();
  public volatile BluetoothGatt gatt;
  private volatile BluetoothGattCallback app;
  private BluetoothGattCharacteristic notify;

  /** A device of protocol jbd_dd_experimental or daly_a5_experimental with cells around 3300 mV. */
  public BmsDeviceStandIn(String protocol, int cells) {
    daly = protocol.startsWith("daly");
    cellMv = new int[cells];
    for (int index = 0; index < cells; index++) cellMv[index] = 3300 + (index % 2 == 0 ? 10 : -10);
  }

  public int packVoltageMv() {
    return Arrays.stream(cellMv).sum();
  }

  /** Switches the adapter on and answers connections to address. */
  public BmsDeviceStandIn attach(String address) {
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> connected(gatt, address));
    return this;
  }

  private void connected(BluetoothGatt connection, String address) {
    var service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
    var write = new BluetoothGattCharacteristic(WRITE,
        writable ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_READ, 0);
    service.addCharacteristic(notify);
    service.addCharacteristic(write);
    var shadow = shadowOf(connection);
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(notify);
    app = shadow.getGattCallback();
    shadow.setGattCallback(new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
      @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
      @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
      @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(g, c, status);
        queries.incrementAndGet();
        if (answering) send(answer(c.getValue()));
      }
    });
    gatt = connection;
    shadow.notifyConnection(address);
  }

  /** Notifies bytes to the app in pieces of at most 20 bytes. */
  public void send(byte[] bytes) {
    for (int start = 0; start < bytes.length; start += 20)
      app.onCharacteristicChanged(gatt, notify, Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20)));
  }

  /** The response frames to one query. */
  public byte[] answer(byte[] query) {
    var frames = new ByteArrayOutputStream();
    // Only the command byte of the query is read: its start byte, address, length and checksum go
    // unchecked, and a query shorter than three bytes throws.
    int command = query[2] & 0xFF;
    if (!daly) {
      var data = new ByteArrayOutputStream();
      if (command == 0x03) {
        // Cycle count 12, production date 0 and the version byte 0x10 written below are fixed
        // values, not taken from the fields of this object.
        u16(data, packVoltageMv() / 10, currentMa / 10, remainingMah / 10, fullMah / 10, 12, 0,
            balanceBits & 0xFFFF, balanceBits >>> 16, protectionBits);
        data.write(0x10);
        data.write(socPct);
        data.write((chargeMos ? 1 : 0) | (dischargeMos ? 2 : 0));
        data.write(cellMv.length);
        data.write(temperaturesC.length);
        for (int celsius : temperaturesC) u16(data, celsius * 10 + 2731);
      } else {
        // Every command but 0x03, not only 0x04, is answered with the cell voltages in millivolts.
        u16(data, cellMv);
      }
      byte[] body = data.toByteArray();
      int sum = body.length;
      for (byte value : body) sum += value & 0xFF;
      frames.write(0xDD);
      frames.write(command);
      frames.write(0);
      frames.write(body.length);
      frames.writeBytes(body);
      u16(frames, (0x10000 - sum) & 0xFFFF);
      frames.write(0x77);
      return frames.toByteArray();
    }
    switch (command) {
      case 0x90 -> dalyFrame(frames, command, packVoltageMv() / 100, packVoltageMv() / 100, 30000 + currentMa / 100, socPct * 10);
      // The BMS life byte is fixed at 99.
      case 0x93 -> dalyFrame(frames, command, (currentMa > 0 ? 1 : currentMa < 0 ? 2 : 0) << 8 | (chargeMos ? 1 : 0),
          (dischargeMos ? 1 : 0) << 8 | 99, remainingMah >>> 16, remainingMah & 0xFFFF);
      // Only the cell and sensor counts are filled in; the other status bytes of this reply are
      // always zero.
      case 0x94 -> dalyFrame(frames, command, cellMv.length << 8 | temperaturesC.length, 0, 0, 0);
      case 0x95 -> {
        for (int frame = 0; frame * 3 < cellMv.length; frame++) {
          int[] three = Arrays.copyOfRange(cellMv, frame * 3, frame * 3 + 3);
          dalyFrame(frames, command, (frame + 1) << 8 | three[0] >>> 8, (three[0] & 0xFF) << 8 | three[1] >>> 8,
              (three[1] & 0xFF) << 8 | three[2] >>> 8, (three[2] & 0xFF) << 8);
        }
      }
      case 0x96 -> {
        for (int frame = 0; frame * 7 < temperaturesC.length; frame++) {
          int[] bytes = new int[8];
          bytes[0] = frame + 1;
          for (int slot = 0; slot < 7 && frame * 7 + slot < temperaturesC.length; slot++) bytes[1 + slot] = temperaturesC[frame * 7 + slot] + 40;
          dalyFrame(frames, command, bytes[0] << 8 | bytes[1], bytes[2] << 8 | bytes[3], bytes[4] << 8 | bytes[5], bytes[6] << 8 | bytes[7]);
        }
      }
      // Any other Daly command yields no frames, so send notifies nothing.
      default -> {}
    }
    return frames.toByteArray();
  }

  /** A Daly frame from the BMS (address 01) whose 8 data bytes are four big-endian words. */
  private static void dalyFrame(ByteArrayOutputStream frames, int command, int... words) {
    var frame = new ByteArrayOutputStream();
    frame.write(0xA5);
    frame.write(0x01);
    frame.write(command);
    frame.write(8);
    u16(frame, words);
    int sum = 0;
    for (byte value : frame.toByteArray()) sum += value & 0xFF;
    frame.write(sum);
    frames.writeBytes(frame.toByteArray());
  }

  private static void u16(ByteArrayOutputStream out, int... values) {
    for (int value : values) {
      out.write(value >>> 8);
      out.write(value);
    }
  }
}
