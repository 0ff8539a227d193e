/*
 * Drives MainActivity and GatewayService the way a user and the system would. It checks the
 * persisted requested flag in the collection_lifecycle preferences. Start only queues a service
 * start, so startFromScreen builds the service from the queued intent. Tests cover refusing text
 * that is not JSON, refusing to start without a binding or over plain HTTP, and the restart path
 * where the system recreates the service with a null intent.
 */
package cn.bririno.easy_bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * The default of false makes an absent flag read as not requested.
   */
  private boolean requested() {
    return app.getSharedPreferences("collection_lifecycle", Context.MODE_PRIVATE).getBoolean("requested", false);
  }

  /** Taps Start collection and runs the service that it asked for. */
  private GatewayService startFromScreen(MainActivity activity) {
    Harness.tap(activity, R.id.start);
    service = Robolectric.buildService(GatewayService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
        .create().startCommand(0, 1);
    return service.get();
  }

  @Test
  public void authorizeRefusesTextThatIsNotJson() {
    var activity = Harness.authorize("not a binding").get();
    assertTrue(Harness.status(activity).startsWith("Invalid binding: "));
    // A rejected binding leaves no settings entry in gateway_private.
    assertNull(app.getSharedPreferences("gateway_private", Context.MODE_PRIVATE).getString("settings", null));
  }

  @Test
  public void startNeedsAnAuthorizedHttpsBinding() throws Exception {
    // This activity was never authorized, so the service finds no binding.
    var unauthorized = startFromScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
    assertTrue(shadowOf(unauthorized).isStoppedBySelf());
    assertEquals("Authorize local collection first", GatewayService.lastError);
    // Destroyed before the next start, because startFromScreen overwrites the service field that
    // the After hook destroys.
    service.destroy();
    var http = startFromScreen(Harness.authorize(Harness.binding("demo", 4, "http://localhost:1").toString()).get());
    assertTrue(shadowOf(http).isStoppedBySelf());
    assertEquals("Release collection requires HTTPS", GatewayService.lastError);
    // Neither refused start set the flag, so a later null-intent restart would not resume
    // collection.
    assertFalse(requested());
  }

  @Test
  public void stopActionEndsCollectionAndRestartFollowsTheRequest() throws Exception {
    var activity = Harness.authorize(Harness.binding("demo", 4, "https://localhost:1").toString()).get();
    startFromScreen(activity);
    // One second of device time, in two 500 ms steps with 60 ms of real time each, lets the screen
    // show the running state.
    Harness.run(1_000, 60);
    assertTrue(Harness.status(activity).contains("Running: true"));
    assertTrue(requested());
    service.destroy();
    // The system restarts a killed service with a null intent: it resumes while collection was requested.
    service = Robolectric.buildService(GatewayService.class).create();
    service.get().onStartCommand(null, 0, 2);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertNotNull(notification);
    assertTrue(GatewayService.running);
    // Delivers the notification's Stop action intent directly, as a tap on it would.
    service.get().onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 3);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(requested());
    service.destroy();
    service = Robolectric.buildService(GatewayService.class).create();
    // With the flag cleared by Stop, the same null-intent restart stops at once and does not
    // resume.
    service.get().onStartCommand(null, 0, 4);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(GatewayService.running);
  }
}
