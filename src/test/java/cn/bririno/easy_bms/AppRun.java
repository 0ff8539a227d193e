/*
 * Runs the whole app end to end. It prepares the host, reads a binding file and starts
 * GatewayServerStandIn with the binding's token, id, generation and config version. For protocols
 * other than demo, it attaches a BmsDeviceStandIn at the binding's address before authorizing. The
 * Start tap only queues a service start, so the test builds the service from that queued intent
 * and lets the clocks run. It then prints the screen status and server counts, saves
 * target/app-run.png, and feeds the Stop tap's queued intent back to the service.
 */
package cn.bririno.easy_bms;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.BmsDeviceStandIn;
import stubs.GatewayServerStandIn;

/**
 * The start command: the host's part of running the app, then the app as a person uses it.
 * mvn -q test -Dtest=AppRun -Dbinding=FILE [-Dseconds=20] [-DrateLimit=N -DrateWindowSeconds=S]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
  @Test
  public void run() throws Exception {
    Harness.host();
    var binding = new JSONObject(Files.readString(Path.of(System.getProperty("binding", "stubs/binding-demo.json"))));
    var protocol = binding.getString("protocol");
    var app = shadowOf(RuntimeEnvironment.getApplication());
    try (var server = new GatewayServerStandIn(binding.getString("gateway_token"), binding.getString("gateway_id"),
        binding.getInt("binding_generation"), binding.getJSONObject("config").getInt("version"))) {
      // Integer.getInteger falls back to the server's current value, so these system properties
      // override the rate limit only when they are set.
      server.rateLimit = Integer.getInteger("rateLimit", server.rateLimit);
      server.rateWindowSeconds = Integer.getInteger("rateWindowSeconds", server.rateWindowSeconds);
      // This has to come before the binding is turned into text for the screen, or the service
      // would post to the binding file's own URL.
      binding.put("api_url", server.url());
      if (!protocol.equals("demo"))
        new BmsDeviceStandIn(protocol, binding.getInt("cell_count")).attach(binding.getString("address"));
      app.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
      var activity = Harness.authorize(binding.toString(2)).get();
      Harness.tap(activity, R.id.start);
      var service = Robolectric.buildService(GatewayService.class, app.getNextStartedService()).create().startCommand(0, 1);
      // With the default of 20 seconds, Harness.run moves the device clock in 40 steps of 500 ms
      // and sleeps 500 ms of real time after each.
      Harness.run(Long.getLong("seconds", 20) * 1_000, 500);
      System.out.println("Screen status:\n" + Harness.status(activity));
      System.out.println("Gateway server stand-in holds " + server.samples.size() + " samples, "
          + server.heartbeats.size() + " heartbeats, config acks " + server.acks);
      for (var sample : server.samples) System.out.println("  sample " + sample);
      var view = activity.getWindow().getDecorView();
      // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero width or
      // height.
      var bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      try (var out = new FileOutputStream("target/app-run.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      Harness.tap(activity, R.id.stop);
      // The Stop tap queues another start command; delivering it with start id 2 lets the service
      // act on it, after which the shadow reports whether it stopped itself.
      service.withIntent(app.getNextStartedService()).startCommand(0, 2);
      var stopped = shadowOf(service.get()).isStoppedBySelf();
      service.destroy();
      System.out.println("After Stop collection: stopped itself=" + stopped + ", running=" + GatewayService.running);
    }
  }
}
