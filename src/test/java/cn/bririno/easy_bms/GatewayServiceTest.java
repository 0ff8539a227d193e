/*
 * Runs demo collection, which needs no Bluetooth device. It checks that the service enters the
 * foreground with a Stop action and a held wake lock, and that it queues well-formed samples. The
 * settings are then broken for a while, to check that the error is published and that collection
 * resumes once they are restored.
 */
package cn.bririno.easy_bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest extends Harness {
  @Test
  public void demoCollectionQueuesSamplesInTheForeground() throws Exception {
    // The expected cell count of 4 and config version 1 below come from this binding.
    Harness.authorize(Harness.binding("demo", 4, "https://localhost:1").toString());
    service = Harness.start();
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("BMS collection running", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Stop collection", notification.actions[0].title.toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue(Harness.await(5_000, () -> service.get().store.queueCount() > 0));
    try (var cursor = service.get().store.getReadableDatabase().rawQuery("SELECT payload FROM queue ORDER BY seq", null)) {
      assertTrue(cursor.moveToNext());
      var sample = new JSONObject(cursor.getString(0));
      assertEquals(4, sample.getJSONArray("cells").length());
      assertEquals("demo", sample.getString("protocol_id"));
      assertEquals("charging", sample.getString("state"));
      assertEquals(service.get().sessionId, sample.getString("session_id"));
      // The first sample of a new session carries seq 0.
      assertEquals(0, sample.getLong("seq"));
      assertNotNull(java.time.Instant.parse(sample.getString("sampled_at")));
      assertEquals(1, sample.getInt("config_version"));
    }
    // A tick that throws, here on a settings field gone missing, shows its error and later ticks go on.
    // Settings are swapped whole, as syncConfig does, so the worker never reads a half-changed object.
    var settings = service.get().settings;
    // Copying through toString gives a separate object, so removing cell_count leaves the original
    // intact for restoring.
    var missing = new JSONObject(settings.toString());
    missing.remove("cell_count");
    service.get().settings = missing;
    assertTrue(Harness.await(5_000, () -> String.valueOf(GatewayService.lastError).contains("cell_count")));
    service.get().settings = settings;
    // The count is taken after restoring, so the wait proves that new samples are queued after the
    // error.
    var queued = service.get().store.queueCount();
    assertTrue(Harness.await(10_000, () -> service.get().store.queueCount() > queued));
  }
}
