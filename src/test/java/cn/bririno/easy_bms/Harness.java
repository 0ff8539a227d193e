package cn.bririno.easy_bms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AndroidKeyStoreStandIn;
import stubs.GatewayServerStandIn;

/**
 * Drives the app as a person and Android do: the screen, the service, and the clocks. Tests extend
 * it for a fresh host before each test and the service's end after it.
 */
abstract class Harness {
  protected ServiceController<GatewayService> service;

  @Before
  public void setUpHost() throws Exception {
    host();
  }

  @After
  public void destroyService() {
    if (service != null) service.destroy();
  }

  static JSONObject binding(String protocol, int cells, String url) throws Exception {
    return new JSONObject()
        .put("api_url", url)
        .put("gateway_token", "token-1")
        .put("gateway_id", "gw-1")
        .put("binding_generation", 1)
        .put("address", "00:11:22:33:44:55")
        .put("protocol", protocol)
        .put("cell_count", cells)
        .put("config", new JSONObject().put("version", 1));
  }

  static GatewayServerStandIn server() throws Exception {
    return new GatewayServerStandIn("token-1", "gw-1", 1, 1);
  }

  /** Registers a fresh keystore and trusts the server stand-in's certificate. */
  static void host() throws Exception {
    AndroidKeyStoreStandIn.install();
    GatewayServerStandIn.trustCertificate();
  }

  /** Opens the screen, types the binding and taps Authorize. */
  static ActivityController<MainActivity> authorize(String text) {
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    var activity = controller.get();
    ((EditText) activity.findViewById(R.id.binding)).setText(text);
    tap(activity, R.id.authorize);
    return controller;
  }

  static void tap(MainActivity activity, int id) {
    ((Button) activity.findViewById(id)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String status(MainActivity activity) {
    return ((TextView) activity.findViewById(R.id.status)).getText().toString();
  }

  /** Starts the service the way Android does for startForegroundService. */
  static ServiceController<GatewayService> start() {
    var intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GatewayService.class);
    return Robolectric.buildService(GatewayService.class, intent).create().startCommand(0, 1);
  }

  /** Moves the device clock by millis in 500 ms steps, each given realStepMs of real time for the service's threads. */
  static void run(long millis, long realStepMs) throws InterruptedException {
    for (long done = 0; done < millis; done += 500) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(500));
      Thread.sleep(realStepMs);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits up to realMillis of real time for the condition, moving the clock 500 ms each 100 ms. */
  static boolean await(long realMillis, java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (long waited = 0; waited < realMillis && !condition.getAsBoolean(); waited += 100) run(500, 100);
    return condition.getAsBoolean();
  }
}
