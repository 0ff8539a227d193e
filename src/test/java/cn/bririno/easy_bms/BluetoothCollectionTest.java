/*
 * Checks Bluetooth collection against BmsDeviceStandIn. Each test builds a binding, attaches the
 * device at its address, authorizes through the screen and starts GatewayService, then polls with
 * Harness.await while the service's threads run. Samples are read straight from the service's
 * SQLite queue table, lowest seq first, and compared field by field with the device's values.
 * Other tests feed a protocol adapter corrupted frames directly and run an unknown protocol.
 * Another switches Bluetooth off and on, silences the device and makes its characteristic
 * unwritable, checking the state and error strings the service publishes in static fields.
 */
package cn.bririno.easy_bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BmsDeviceStandIn;
import unnamed.ProtocolAdapters;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCollectionTest extends Harness {
  /**
   * The device must be attached before the service starts so a device exists at the binding's
   * address. The URL is HTTPS because the service refuses plain HTTP bindings.
   */
  private GatewayService start(String protocol, BmsDeviceStandIn device) throws Exception {
    var binding = Harness.binding(protocol, device.cellMv.length, "https://localhost:1");
    device.attach(binding.getString("address"));
    Harness.authorize(binding.toString());
    service = Harness.start();
    return service.get();
  }

  private static JSONObject firstQueued(GatewayService gateway) throws Exception {
    // Reads only the lowest-seq row. Callers must first wait for queueCount to be positive: on an
    // empty queue, moveToNext is false and getString would throw.
    try (var cursor = gateway.store.getReadableDatabase().rawQuery("SELECT payload FROM queue ORDER BY seq LIMIT 1", null)) {
      cursor.moveToNext();
      return new JSONObject(cursor.getString(0));
    }
  }

  private void assertCollects(String protocol, BmsDeviceStandIn device) throws Exception {
    // Charge MOS off and protection bits 0b101 (bits 0 and 2) give the sample switch and
    // protection fields that differ from the device's defaults.
    device.chargeMos = false;
    device.protectionBits = 0b101;
    var gateway = start(protocol, device);
    assertTrue(Harness.await(10_000, () -> gateway.store.queueCount() > 0));
    var sample = firstQueued(gateway);
    assertEquals("connected", GatewayService.bleState);
    assertEquals(device.packVoltageMv(), sample.getInt("pack_voltage_mv"));
    assertEquals(device.currentMa, sample.getInt("current_ma"));
    assertEquals(device.socPct, sample.getDouble("soc_pct"), 0);
    // A positive current_ma must map to charging and anything else to discharging; the Daly test
    // sets -3000 to take the discharging branch.
    assertEquals(device.currentMa > 0 ? "charging" : "discharging", sample.getString("state"));
    var cells = sample.getJSONArray("cells");
    assertEquals(device.cellMv.length, cells.length());
    for (int index = 0; index < cells.length(); index++)
      assertEquals(device.cellMv[index], cells.getJSONObject(index).getInt("voltage_mv"));
    var temperatures = sample.getJSONArray("temperatures");
    for (int index = 0; index < device.temperaturesC.length; index++)
      assertEquals(device.temperaturesC[index] * 100, temperatures.getJSONObject(index).getInt("value_centi_c"));
    assertEquals(false, sample.getJSONObject("switches").getBoolean("charge_mos"));
    assertEquals(true, sample.getJSONObject("switches").getBoolean("discharge_mos"));
    // The device keeps milliamp-hours and the sample amp-hours, so 1500 must arrive as 1.5.
    assertEquals(device.remainingMah / 1000.0, sample.getDouble("remaining_capacity_ah"), 0);
    assertEquals(gateway.profile.version(), sample.getString("adapter_version"));
  }

  @Test
  public void jbdSampleCarriesTheDeviceValues() throws Exception {
    assertCollects("jbd_dd_experimental", new BmsDeviceStandIn("jbd_dd_experimental", 4));
    var sample = firstQueued(service.get());
    // The 0b101 bits set in assertCollects come back as names for bits 0 and 2, in ascending
    // order.
    assertEquals("[\"protection_bit_0\",\"protection_bit_2\"]", sample.getJSONArray("protection_codes").toString());
    assertTrue(sample.getJSONObject("balance").getBoolean("active"));
  }

  @Test
  public void dalySampleCarriesTheDeviceValues() throws Exception {
    var device = new BmsDeviceStandIn("daly_a5_experimental", 8);
    device.currentMa = -3000;
    assertCollects("daly_a5_experimental", device);
  }

  @Test
  public void badFramesAreDroppedAndUnknownProtocolsOnlyCountFrames() throws Exception {
    var device = new BmsDeviceStandIn("jbd_dd_experimental", 4);
    var adapter = ProtocolAdapters.create("jbd_dd_experimental");
    // An unaltered answer to the adapter's own query is accepted with result 1.
    assertEquals(1, adapter.accept(device.answer(adapter.queryCommand())));
    var cells = device.answer(adapter.queryCommand());
    // Flipping the low bit of the second-to-last byte makes the frame invalid, so accept returns 0
    // and no sample is produced.
    cells[cells.length - 2] ^= 1;
    assertEquals(0, adapter.accept(cells));
    assertNull(adapter.takeSample());

    // For a protocol with no adapter, the service still connects and counts incoming frames but
    // never queries the device and never queues a sample.
    var gateway = start("other_bms", device);
    assertTrue(Harness.await(5_000, () -> "connected".equals(GatewayService.bleState)));
    // The device pushes a frame unprompted, so any frame counted comes from this push and not from
    // a query.
    device.send(device.answer(new byte[] {(byte) 0xDD, (byte) 0xA5, 0x03}));
    assertTrue(Harness.await(5_000, () -> GatewayService.frameCount > 0));
    assertEquals(0, device.queries.get());
    assertEquals(0, gateway.store.queueCount());
  }

  @Test
  public void recoversFromBluetoothOffSilenceAndAnUnwritableCharacteristic() throws Exception {
    var device = new BmsDeviceStandIn("jbd_dd_experimental", 4);
    start("jbd_dd_experimental", device);
    assertTrue(Harness.await(5_000, () -> device.queries.get() > 0));
    // Keeping the first GATT lets the test show that reconnecting opens a new connection after the
    // old one was closed.
    var first = device.gatt;
    var adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    // Both the adapter state and the state-change broadcast are changed, as the system does when
    // Bluetooth is switched off.
    shadowOf(adapter).setEnabled(false);
    bluetoothState(BluetoothAdapter.STATE_OFF);
    assertTrue(Harness.await(5_000, () -> "bluetooth_off".equals(GatewayService.bleState)));
    assertTrue(shadowOf(first).isClosed());
    shadowOf(adapter).setEnabled(true);
    bluetoothState(BluetoothAdapter.STATE_ON);
    assertTrue(Harness.await(5_000, () -> device.gatt != first && "connected".equals(GatewayService.bleState)));

    device.answering = false;
    // The 20-second waits leave room for the service's response and write checks to fail on the
    // advancing clock.
    assertTrue(Harness.await(20_000, () -> "No valid BMS response; reconnecting".equals(GatewayService.lastError)));
    device.writable = false;
    assertTrue(Harness.await(20_000,
        () -> "The selected characteristic does not support status queries".equals(GatewayService.lastError)));
  }

  /**
   * Broadcasts the Bluetooth state change and idles the main looper so registered receivers run
   * before the test goes on.
   */
  private static void bluetoothState(int state) {
    RuntimeEnvironment.getApplication()
        .sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
