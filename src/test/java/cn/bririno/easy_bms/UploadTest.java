/*
 * Runs demo collection against GatewayServerStandIn and checks the upload side. Config versions
 * must be acknowledged and persisted, and accepted samples must leave the local queue. Refused
 * samples are kept or dropped by reason, a revoked token stops collection, and a rate limit sets
 * the next retry time. Samples taken offline must wait and later be sent as backfill. Each test
 * gets a fresh server from Harness.server, whose token and gateway id match Harness.binding, and
 * closes it afterwards. Two tests call SampleStore pruning and HttpUtil.charsetAfterBom directly.
 */
package cn.bririno.easy_bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okio.Buffer;
import okio.ByteString;
import stubs.GatewayServerStandIn;
import unnamed.HttpUtil;
import unnamed.SampleStore;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends Harness {
  /**
   * Must match the service's networkWarning exactly, since the offline test compares with equals.
   */
  private static final String OFFLINE = "Network unavailable; Bluetooth collection continues in the local cache";
  private final Context app = RuntimeEnvironment.getApplication();
  private GatewayServerStandIn server;
  @Before
  public void startServer() throws Exception {
    server = Harness.server();
  }

  @After
  public void stopServer() {
    server.close();
  }

  private GatewayService start(JSONObject binding) {
    Harness.authorize(binding.toString());
    service = Harness.start();
    return service.get();
  }

  private GatewayService startDemo() throws Exception {
    return start(Harness.binding("demo", 4, server.url()));
  }

  /**
   * Counts telemetry batch posts by their request line, whatever the server answered.
   */
  private long telemetryPosts() {
    return server.requests.stream().filter(line -> line.startsWith("POST /v1/gateway/telemetry/batch")).count();
  }

  @Test
  public void demoRunUploadsAndFollowsTheConfigVersion() throws Exception {
    server.configVersion = 2;
    var gateway = startDemo();
    // The ack and heartbeat lists are read only after a synced sample arrives, so each holds at
    // least one entry by then.
    assertTrue(Harness.await(15_000, () -> server.samples.stream().anyMatch(s -> s.optString("clock_quality").equals("synced"))));
    assertEquals(2, server.acks.get(0).getInt("version"));
    assertTrue(server.heartbeats.get(0).has("queue_count"));
    assertNotNull(GatewayService.lastUpload);
    // Accepted samples leave the local queue.
    assertTrue(Harness.await(10_000, () -> {
      try (var cursor = gateway.store.getReadableDatabase().rawQuery("SELECT seq FROM queue ORDER BY seq LIMIT 1", null)) {
        // An empty queue counts as drained; otherwise the lowest remaining seq must be past the
        // first accepted sample's seq.
        return cursor.moveToNext() ? cursor.getLong(0) > server.samples.get(0).getLong("seq") : true;
      } catch (Exception error) {
        throw new AssertionError(error);
      }
    }));
    // Raising the version mid-run checks that later syncs follow it. Restarting the service then
    // shows that version 3 was saved with the settings.
    server.configVersion = 3;
    assertTrue(Harness.await(15_000, () -> server.acks.stream().anyMatch(ack -> ack.optInt("version") == 3)));
    service.destroy();
    service = Harness.start();
    assertEquals(3, service.get().settings.getJSONObject("config").getInt("version"));
  }

  @Test
  public void rejectedSamplesAreDroppedUnlessRetryable() throws Exception {
    // With capacity 0 the server takes no samples. The queue keeps them and nothing is counted as
    // dropped, so this refusal is retried.
    server.capacity = 0;
    var gateway = startDemo();
    assertTrue(Harness.await(15_000, () -> telemetryPosts() >= 2));
    assertTrue(gateway.store.queueCount() > 0);
    assertEquals(0, gateway.store.droppedCount().length());
    server.capacity = Integer.MAX_VALUE;
    // A changed gateway id makes each sample mismatch. That reason is not retried: the samples are
    // dropped, counted under gateway_mismatch, and never stored by the server.
    server.gatewayId = "gw-2";
    assertTrue(Harness.await(15_000, () -> "Some samples were rejected: gateway_mismatch".equals(GatewayService.lastError)));
    assertTrue(gateway.store.droppedCount().getInt("gateway_mismatch") > 0);
    assertTrue(server.samples.isEmpty());
  }

  @Test
  public void lostAuthorizationStopsCollection() throws Exception {
    // The token differs from the server's token-1.
    var gateway = start(Harness.binding("demo", 4, server.url()).put("gateway_token", "revoked"));
    assertTrue(Harness.await(10_000, () -> shadowOf(gateway).isStoppedBySelf()));
    assertEquals("Collection authorization expired. Authorize again.", GatewayService.lastError);
    // With a default of true, the check passes only if the flag was written as false, not merely
    // left absent.
    assertFalse(app.getSharedPreferences("collection_lifecycle", Context.MODE_PRIVATE).getBoolean("requested", true));
  }

  @Test
  public void retryAfterHoldsTheNextTick() throws Exception {
    // With one request per 5-second window, the next request is refused, and nextUploadRetryAt
    // must land exactly 5000 ms after the device clock.
    server.rateLimit = 1;
    server.rateWindowSeconds = 5;
    startDemo();
    // Polls in real time without advancing the device clock (at most 100 polls of 100 ms).
    // elapsedRealtime therefore still equals the time when the retry was set, and the difference
    // is exact.
    for (int waited = 0; waited < 100 && GatewayService.nextUploadRetryAt == 0; waited++) Thread.sleep(100);
    assertEquals(5_000, GatewayService.nextUploadRetryAt - SystemClock.elapsedRealtime());
  }

  @Test
  public void offlineKeepsSamplesAndSendsOldOnesAsBackfill() throws Exception {
    var connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
    connectivity.setDefaultNetworkActive(false);
    var gateway = startDemo();
    assertTrue(Harness.await(10_000, () -> OFFLINE.equals(GatewayService.networkWarning) && gateway.store.queueCount() > 0));
    // Sample times are wall-clock times, so the samples age in real time.
    Harness.run(31_000, 500);
    assertTrue(server.requests.isEmpty());
    connectivity.setDefaultNetworkActive(true);
    assertTrue(Harness.await(15_000, () -> server.samples.stream().anyMatch(s -> s.optLong("seq") == 0)));
    // Seq 0 was sampled while offline and aged past the live window, so it must be marked
    // backfill.
    for (var sample : server.samples) if (sample.getLong("seq") == 0) assertEquals("backfill", sample.getString("delivery_kind"));
  }

  @Test
  public void pruneDropsTheOldestSamplesOverTheCap() throws Exception {
    try (var store = new SampleStore(app)) {
      var db = store.getWritableDatabase();
      db.beginTransaction();
      // sampled_at falls as seq rises (1,000,000, 999,999, ...), so the highest seqs are the
      // oldest samples.
      var insert = db.compileStatement("INSERT INTO queue(session, seq, sampled_at, payload) VALUES('s', ?, ?, '{}')");
      for (long seq = 0; seq < SampleStore.MAX_ROWS + 3; seq++) {
        insert.bindLong(1, seq);
        insert.bindLong(2, 1_000_000 - seq);
        insert.executeInsert();
      }
      db.setTransactionSuccessful();
      db.endTransaction();
      // Pruning keeps MAX_ROWS rows by dropping the three oldest, seqs MAX_ROWS to MAX_ROWS+2.
      // That leaves MAX(seq) at MAX_ROWS-1 and counts 3 under queue_full.
      store.prune();
      assertEquals(SampleStore.MAX_ROWS, store.queueCount());
      assertEquals(3, store.droppedCount().getLong("queue_full"));
      try (var cursor = db.rawQuery("SELECT MAX(seq) FROM queue", null)) {
        cursor.moveToNext();
        assertEquals(SampleStore.MAX_ROWS - 1, cursor.getLong(0));
      }
    }
  }

  @Test
  public void responseCharsetFollowsTheByteOrderMark() throws Exception {
    // Each pair is a byte order mark in hex and the charset it selects; the empty mark falls back
    // to the ISO-8859-1 default passed in.
    String[][] marks = {{"efbbbf", "UTF-8"}, {"feff", "UTF-16BE"}, {"fffe", "UTF-16LE"}, {"0000feff", "UTF-32BE"},
        {"fffe0000", "UTF-32LE"}, {"", "ISO-8859-1"}};
    for (var mark : marks) {
      var charset = Charset.forName(mark[1]);
      var body = new Buffer().write(ByteString.decodeHex(mark[0])).writeString("{\"v\":\"é\"}", charset);
      assertEquals(charset, HttpUtil.charsetAfterBom(body, StandardCharsets.ISO_8859_1));
      // The body is read after the call, so charsetAfterBom must also consume the mark and leave
      // only the text.
      assertEquals("{\"v\":\"é\"}", body.readString(charset));
    }
  }
}
