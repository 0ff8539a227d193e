/*
 * Runs a foreground Android service that reads a battery management system over Bluetooth LE, or
 * generates readings when the protocol is "demo", and queues each sample in a local SQLite table
 * before uploading batches to an HTTPS API. onStartCommand decrypts the stored settings and starts
 * two single-thread schedulers: collect runs every 500 ms and drives connect, fail, closeGatt and
 * query writes, while networkTick runs every 3 s and calls control for clock sync, config sync,
 * heartbeats and uploads through signed. Status is published through static volatile fields. The
 * "requested" flag in collection_lifecycle preferences records whether collection should resume
 * after a system restart.
 */
package cn.bririno.easy_bms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BluetoothStateReceiver;
import unnamed.ByteArrays;
import unnamed.BytesRequestBody;
import unnamed.ContentTypes;
import unnamed.DeviceRecorder;
import unnamed.Failures;
import unnamed.ForegroundCompat;
import unnamed.GattCallback;
import unnamed.GenericAdapter;
import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpRequestBuilder;
import unnamed.HttpResponse;
import unnamed.HttpUrlBuilder;
import unnamed.HttpUtil;
import unnamed.LinkState;
import unnamed.Localized;
import unnamed.NetPlatform;
import unnamed.NetworkWatcher;
import unnamed.NumberParsing;
import unnamed.ProtocolAdapter;
import unnamed.ProtocolAdapters;
import unnamed.SampleStore;
import unnamed.ServiceTask;
import unnamed.SettingsKeys;
import unnamed.TextLimits;
import unnamed.WorkItem;
import unnamed.WorkRunner;

public final class GatewayService extends Service {
  /**
   * Static so other classes can read status without binding, because onBind returns null; each is
   * written from the worker or timer thread and read elsewhere.
   */
  public static volatile boolean running;
  public static volatile String bleState = "disconnected";
  public static volatile String lastError;
  public static volatile String bleError;
  public static volatile String networkWarning;
  public static volatile String lastSampleAt;
  public static volatile String lastUpload;
  public static volatile String lastBms;
  public static volatile int frameCount;
  public static volatile int connectAttempts;
  public static volatile long nextUploadRetryAt;
  /**
   * Decrypted settings JSON; syncConfig swaps in a whole new object rather than editing it, so
   * readers on the other thread never see a half-updated config.
   */
  public volatile JSONObject settings;
  /**
   * Shared by both threads; enqueueSample and control synchronize on this object around queue
   * reads and writes.
   */
  public SampleStore store;
  public BluetoothGatt gatt;
  public BluetoothGattCharacteristic notify, write;
  /**
   * worker serializes collect, GATT setup and teardown, while timer runs network work, so a slow
   * HTTP call never delays a BLE poll.
   */
  public final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(),
      timer = Executors.newSingleThreadScheduledExecutor();
  public final HttpClient client;
  public DeviceRecorder recorder;
  public ProtocolAdapter profile = new GenericAdapter();
  public final LinkState state = new LinkState();
  public final String sessionId = UUID.randomUUID().toString();
  /**
   * The negative seeds keep the first sample and the first heartbeat from being throttled even
   * when elapsedRealtime is still small; uploadBackoffMs doubles on each failure from 1 s.
   */
  public long seq, lastRaw = -10_000, lastHeartbeat = -60_000, uploadBackoffMs = 1_000;
  /**
   * scanStartedMs marks the last connect attempt for the 20 s setup timeout; clockDrift holds the
   * last wall-clock drift that was accepted.
   */
  public long scanStartedMs, lastFrameAt, clockCheckedAt, clockDrift;
  public String lastRawState;
  /**
   * Milliseconds to add to the local wall clock to match server time, set by control and applied
   * to sampled_at and to the backfill check.
   */
  public volatile long clockOffset;
  /**
   * Paired snapshot taken together; collect compares the current wall clock against unixAtBoot
   * plus elapsed time to detect clock jumps.
   */
  public final long unixAtBoot = System.currentTimeMillis(), bootMs = SystemClock.elapsedRealtime();
  /**
   * Lets the full startup in onStartCommand run only once per service instance; later start
   * commands only refresh the notification and wake lock.
   */
  public final AtomicBoolean started = new AtomicBoolean(false);
  public PowerManager.WakeLock wakeLock;
  public volatile boolean clockTrusted;
  public boolean configSynced, intentionalStop, networkRegistered, receiverRegistered;
  /**
   * elapsedRealtime before which networkTick does nothing; raised by success (+3 s), by failure
   * backoff, and by a 429 Retry-After.
   */
  public volatile long nextUploadAllowed;
  public final NetworkWatcher networkCallback = new NetworkWatcher(this);
  public final BluetoothStateReceiver bluetoothReceiver = new BluetoothStateReceiver(this);
  public final GattCallback gattCallback = new GattCallback(1, this);

  /**
   * The three timeouts are 8 s for connecting, 10 s for reading and 15 s for the whole call, so
   * one stalled request holds the timer thread for at most about 15 s.
   */
  public GatewayService() {
    var builder = new HttpClientBuilder();
    builder.connectTimeoutMs = HttpUtil.timeoutFromSeconds(8L);
    builder.readTimeoutMs = HttpUtil.timeoutFromSeconds(10L);
    builder.callTimeoutMs = HttpUtil.timeoutFromSeconds(15L);
    client = new HttpClient(builder);
  }

  /**
   * No binding is offered; clients observe the service only through its static status fields.
   */
  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    store = new SampleStore(this);
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // An explicit STOP clears "requested" before stopping, so a later system restart with a null
    // intent does not resume collection.
    if ("STOP".equals(intent == null ? null : intent.getAction())) {
      intentionalStop = true;
      getSharedPreferences("collection_lifecycle", MODE_PRIVATE).edit().putBoolean("requested", false).commit();
      stopSelf();
      return START_NOT_STICKY;
    }
    // 系统重启服务时，未请求采集则不启动。
    if (intent == null
        && !getSharedPreferences("collection_lifecycle", MODE_PRIVATE).getBoolean("requested", false)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Only the first start command gets past here. Repeat starts re-post the foreground
    // notification and reacquire the lock; the lock is not reference counted, so acquiring it
    // again does not stack.
    if (!started.compareAndSet(false, true)) {
      try {
        notifyRecording();
        if (wakeLock != null) wakeLock.acquire();
      } catch (Exception error) {
        lastError = error.getMessage();
      }
      return START_STICKY;
    }
    try {
      var secureSettings =
          getSharedPreferences("gateway_private", MODE_PRIVATE).getString("settings", null);
      JSONObject loaded;
      if (secureSettings == null) {
        loaded = null;
      } else {
        // The stored value is Base64 of a 12-byte GCM IV followed by the ciphertext and its
        // 128-bit tag, the same layout syncConfig writes.
        var bytes = Base64.decode(secureSettings, Base64.NO_WRAP);
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        var key = SettingsKeys.secretKey();
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ByteArrays.copyRange(bytes, 0, 12)));
        var plain = cipher.doFinal(ByteArrays.copyRange(bytes, 12, bytes.length));
        loaded = new JSONObject(new String(plain, StandardCharsets.UTF_8));
      }
      // Missing settings means collection was never authorized; the catch below records the
      // message, clears "requested" and stops.
      if (loaded == null)
        throw new IllegalStateException(Localized.text(this, "请先授权本机采集", "Authorize local collection first").toString());
      settings = loaded;
      if (!settings.getString("api_url").startsWith("https://"))
        throw new IllegalStateException(
            Localized.text(this, "正式采集只允许 HTTPS", "Release collection requires HTTPS").toString());
      recorder = new DeviceRecorder(this, settings.optString("address"));
      var id = settings.optString("protocol");
      // An unknown protocol id keeps the GenericAdapter default instead of failing the start.
      if (ProtocolAdapters.supported.contains(id)) profile = ProtocolAdapters.create(id);
      notifyRecording();
      var lock =
          ((PowerManager) getSystemService(POWER_SERVICE))
              .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BririNo:collection");
      // Not reference counted, so one release in onDestroy frees it no matter how many times it
      // was acquired.
      lock.setReferenceCounted(false);
      lock.acquire();
      wakeLock = lock;
      // Resets every published status field so screens do not show values from an earlier run.
      lastSampleAt = null;
      lastUpload = null;
      lastBms = null;
      frameCount = 0;
      connectAttempts = 0;
      running = true;
      lastError = null;
      bleError = null;
      networkWarning = null;
      nextUploadRetryAt = 0;
      // Set only after all earlier checks pass, so a failed start never asks the system to resume
      // collection.
      getSharedPreferences("collection_lifecycle", MODE_PRIVATE)
          .edit()
          .putBoolean("requested", true)
          .commit();
      if (Objects.equals(settings.optString("protocol"), "demo")) bleState = "simulation";
      // Both loops start with no delay; scheduleWithFixedDelay never overlaps runs of the same
      // task, and the executors are separate, so collect and networkTick can run at the same time.
      worker.scheduleWithFixedDelay(this::collect, 0, 500, TimeUnit.MILLISECONDS);
      timer.scheduleWithFixedDelay(this::networkTick, 0, 3, TimeUnit.SECONDS);
      ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
          .registerDefaultNetworkCallback(networkCallback);
      networkRegistered = true;
      var filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      // From API 33 (TIRAMISU) a receiver must declare whether it is exported; the system
      // Bluetooth state broadcast comes from outside the app.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(bluetoothReceiver, filter, RECEIVER_EXPORTED);
      else registerReceiver(bluetoothReceiver, filter);
      receiverRegistered = true;
    } catch (Exception error) {
      lastError = error.getMessage();
      getSharedPreferences("collection_lifecycle", MODE_PRIVATE).edit().putBoolean("requested", false).commit();
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_STICKY;
  }

  /**
   * Starts one GATT connection attempt to the configured address. It is called from collect once
   * gatt is null and nextConnectAt has passed; demo mode never connects.
   */
  public final void connect() {
    if (!running) return;
    var protocol = settings.optString("protocol");
    if ("demo".equals(protocol)) return;
    scanStartedMs = SystemClock.elapsedRealtime();
    try {
      var adapter = getSystemService(BluetoothManager.class).getAdapter();
      // With Bluetooth off or absent, only a reconnect is scheduled; no GATT object is created, so
      // collect tries again after the LinkState delay.
      if (adapter == null || !adapter.isEnabled()) {
        state.scheduleReconnect(scanStartedMs);
        bleState = "bluetooth_off";
        return;
      }
      bleState = "connecting";
      // Counted per real attempt, not per call, so the bluetooth_off path does not raise it.
      connectAttempts++;
      var device = adapter.getRemoteDevice(settings.getString("address"));
      // autoConnect is false, giving one direct attempt; if it stalls, the 20 s check in collect
      // calls fail.
      gatt =
          device.connectGatt(
              this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
      if (gatt == null)
        fail(Localized.text(this, "无法建立蓝牙连接，正在重试", "Unable to establish Bluetooth connection; retrying"));
    } catch (Exception error) {
      var message = error.getMessage();
      fail(message == null ? "BLE connection failed" : message);
    }
  }

  /**
   * Records the message for both error fields, tears down the connection and lets LinkState choose
   * the next connect time from now.
   */
  public final void fail(String message) {
    bleError = message;
    lastError = message;
    closeGatt();
    state.scheduleReconnect(SystemClock.elapsedRealtime());
  }

  /**
   * Clears gatt before disconnecting, so any collect that runs afterwards sees null and goes
   * through the reconnect path; disconnect and close are tried separately, so a failing disconnect
   * still closes.
   */
  public final void closeGatt() {
    var oldGatt = gatt;
    gatt = null;
    notify = null;
    if (oldGatt != null) {
      // 断开或关闭失败时忽略。
      try { oldGatt.disconnect(); } catch (Exception ignored) {}
      try { oldGatt.close(); } catch (Exception ignored) {}
    }
    // The protocol adapter's parse state is reset so bytes from the old link cannot mix with the
    // next session.
    profile.reset();
    write = null;
    bleState = "disconnected";
  }

  /**
   * Queues a task on the worker thread once running; after shutdown the task is dropped instead of
   * throwing.
   */
  public final void runOnWorker(WorkItem task) {
    if (!running) return;
    try { worker.execute(new WorkRunner(1, task, this)); } catch (RejectedExecutionException ignored) {}
  }

  /**
   * One polling step every 500 ms: it checks the wall clock, then either produces a demo sample or
   * watches BLE health, reconnects, and writes the next status query.
   */
  public final void collect() {
    try {
      if (!running) return;
      var now = SystemClock.elapsedRealtime();
      // Drift is the wall clock minus the wall time predicted from boot. Example: when the user
      // moves the clock ahead by 60 s, drift changes by about 60 000, more than 5 000, so
      // clockTrusted drops and control resyncs on its next run.
      var drift = System.currentTimeMillis() - (unixAtBoot + now - bootMs);
      if (Math.abs(drift - clockDrift) > 5_000) {
        clockTrusted = false;
        clockDrift = drift;
      }
      // Demo mode builds a synthetic sample each run; enqueueSample's throttle decides which are
      // stored.
      if ("demo".equals(settings.optString("protocol"))) {
        var cells = new JSONArray();
        var cellCount = settings.getInt("cell_count");
        var total = 0;
        for (var index = 0; index < cellCount; index++) {
          // Each cell oscillates between 3288 and 3312 mV with a period of about 75 s, offset by
          // its index, so with four cells the total stays within 13152 to 13248 mV.
          var mv = 3300 + (int) (12 * Math.sin(now / 12_000.0 + index));
          total += mv;
          cells.put(
              new JSONObject().put("index", index + 1).put("voltage_mv", mv).put("valid", true));
        }
        enqueueSample(
            new JSONObject()
                .put("protocol_id", "demo")
                .put("pack_voltage_mv", total)
                .put("current_ma", 8_500)
                .put("soc_pct", 73)
                .put("soh_pct", JSONObject.NULL)
                .put("state", "charging")
                .put("charging_flag", true)
                .put("cells", cells)
                .put("temperatures", new JSONArray()
                    .put(new JSONObject().put("sensor_id", "battery_1").put("kind", "cell_probe")
                        .put("value_centi_c", 2850).put("valid", true))
                    .put(new JSONObject().put("sensor_id", "mos_1").put("kind", "mos")
                        .put("value_centi_c", 3650).put("valid", true)))
                .put("protection_codes", new JSONArray())
                .put("balance", new JSONObject().put("active", true))
                .put("switches", new JSONObject().put("charge_mos", true).put("discharge_mos", true))
                .put("quality", new JSONObject().put("frame_valid", true).put("cells_complete", true)));
        return;
      }
      // A connection still not "connected" 20 s after connect started is torn down and retried.
      if (gatt != null && !"connected".equals(bleState) && now - scanStartedMs >= 20_000)
        fail(Localized.text(this, "蓝牙连接准备超时，正在恢复", "Bluetooth setup timed out; recovering"));
      // With a connected link and a supported protocol, 15 s without a frame or a response counts
      // as a dead link.
      if (gatt != null
          && "connected".equals(bleState)
          && ProtocolAdapters.supported.contains(settings.optString("protocol"))
          && now - Math.max(lastFrameAt, state.lastResponseAt) >= 15_000) {
        fail(
            Localized.text(
                this, "未收到有效 BMS 响应，正在重新连接", "No valid BMS response; reconnecting"));
      }
      if (gatt == null && now >= state.nextConnectAt) connect();
      // These two adapters are polled only by their own nextQueryAt; every other adapter also has
      // at least 5 s between queries.
      var scheduledPoll =
          Objects.equals(profile.getId(), "jbd_dd_experimental")
              || Objects.equals(profile.getId(), "daly_a5_experimental");
      if ("connected".equals(bleState)
          && ProtocolAdapters.supported.contains(settings.optString("protocol"))
          && !state.querying
          && now >= state.nextQueryAt) {
        if (!scheduledPoll) {
          Long lastQuery = state.lastQueryAt;
          if (lastQuery != null && now - lastQuery < 5_000) return;
        }
        // Copied into locals because fail or closeGatt can null these fields between the checks
        // and the write.
        var currentGatt = gatt;
        if (currentGatt == null) return;
        var command = write;
        if (command == null) return;
        // Prefers an acknowledged write when the characteristic allows both; with neither property
        // the link cannot be polled, so it is reset.
        var withResponse =
            (command.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        var withoutResponse =
            (command.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (!withResponse && !withoutResponse) {
          fail(
              Localized.text(
                  this,
                  "选定特征不支持状态查询写入",
                  "The selected characteristic does not support status queries"));
          return;
        }
        var writeType =
            withResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        var query = profile.queryCommand();
        boolean submitted;
        // API 33 and later take the value and write type in the call and return a status code;
        // older APIs need the value set on the characteristic first and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          submitted =
              currentGatt.writeCharacteristic(command, query, writeType)
                  == BluetoothStatusCodes.SUCCESS;
        } else {
          command.setWriteType(writeType);
          command.setValue(query);
          submitted = currentGatt.writeCharacteristic(command);
        }
        // The interval is held to at least 500 ms: an adapter asking for 200 ms gets nextQueryAt =
        // now + 500, matching the collect period.
        if (submitted) {
          var interval = profile.queryIntervalMs();
          state.lastQueryAt = now;
          state.nextQueryAt = now + (interval < 500 ? 500 : interval);
          // querying is set only for acknowledged writes; after a no-response write it stays
          // false, so the next poll waits only on nextQueryAt.
          state.querying = withResponse;
          return;
        }
        fail(
            Localized.text(
                this, "蓝牙查询未成功提交，正在恢复", "Bluetooth query submission failed; recovering"));
      }
    } catch (Exception error) {
      // An exception is shown and kept from the scheduled task, so later runs of collect go on.
      lastError = error.getMessage() == null ? error.toString() : error.getMessage();
    }
  }

  /**
   * Validates a parsed sample, throttles it, adds the upload envelope and stores it in the queue
   * table; errors are rethrown unchecked.
   */
  public final void enqueueSample(JSONObject raw) {
    try {
      var current = settings;
      // A sample whose cell count differs from the configured count is dropped and only reported
      // through lastError.
      if (raw.getJSONArray("cells").length() != current.getInt("cell_count")) {
        lastError = Localized.text(this, "串数与电池配置不匹配，暂停上报", "Cell count differs from the battery profile; upload paused");
        return;
      }
      // Uses the server-corrected clock, and this value becomes sampled_at, so queued timestamps
      // follow the server time.
      lastSampleAt = Instant.ofEpochMilli(System.currentTimeMillis() + clockOffset).toString();
      lastBms = raw.toString();
      // Throttle: the sample is skipped when the previous stored one is under 5 s old while
      // charging (10 s otherwise) and the state string is the same. Example: "charging" at t=0 and
      // t=3 s stores only the first, but a change to "idle" at t=3 s is stored at once.
      var interval = raw.optBoolean("charging_flag", false) ? 5_000L : 10_000L;
      var now = SystemClock.elapsedRealtime();
      if (now - lastRaw < interval && Objects.equals(lastRawState, raw.optString("state"))) return;
      lastRaw = now;
      lastRawState = raw.optString("state");
      // seq only advances for samples that pass the throttle, so session_id plus seq uniquely
      // names each stored row.
      raw.put("schema_version", 1)
          .put("gateway_id", current.getString("gateway_id"))
          .put("binding_generation", current.getInt("binding_generation"))
          .put("session_id", sessionId)
          .put("seq", seq++)
          .put("sampled_at", lastSampleAt)
          .put("elapsed_realtime_ms", now)
          .put("clock_quality", clockTrusted ? "synced" : "unsynced")
          .put("delivery_kind", "live")
          .put(
              "adapter_version",
              Objects.equals(raw.optString("protocol_id"), profile.getId())
                  ? profile.version()
                  : "1.0")
          .put("config_version", current.getJSONObject("config").getInt("version"));
      // Locked against control, which reads the same queue on the timer thread.
      synchronized (store) {
        var values = new ContentValues();
        values.put("session", raw.getString("session_id"));
        values.put("seq", raw.getLong("seq"));
        values.put("sampled_at", Instant.parse(raw.getString("sampled_at")).toEpochMilli());
        values.put("payload", raw.toString());
        // CONFLICT_IGNORE leaves any existing row with the same key in place; a negative row id is
        // treated as a failed write and raised to the caller.
        if (store.getWritableDatabase()
                .insertWithOnConflict("queue", null, values, SQLiteDatabase.CONFLICT_IGNORE) < 0)
          throw new IllegalStateException(
              Localized.text(
                  store.context,
                  "本地缓存写入失败，请检查可用空间",
                  "Unable to write the local cache. Check available storage."));
        store.insertsSincePrune++;
        var insertedAt = SystemClock.elapsedRealtime();
        // Prunes at most once a minute unless 100 inserts build up first, which limits the pruning
        // cost at a high sample rate.
        if (insertedAt - store.lastPruneAt >= 60_000 || store.insertsSincePrune >= 100) {
          store.prune();
          store.lastPruneAt = insertedAt;
          store.insertsSincePrune = 0;
        }
      }
    } catch (Throwable error) {
      // Rethrows checked exceptions without wrapping, so callers see the original type.
      throw sneakyThrow(error);
    }
  }

  /**
   * Runs every 3 s on the timer thread, but does real work only once nextUploadAllowed has passed
   * and a network exists.
   */
  public final void networkTick() {
    if (!running || SystemClock.elapsedRealtime() < nextUploadAllowed) return;
    // Without an active network, samples keep piling up in the local queue and no backoff grows.
    if (getSystemService(ConnectivityManager.class).getActiveNetwork() == null) {
      networkWarning =
          Localized.text(
              this,
              "网络暂不可用，蓝牙采集继续并保存在本机",
              "Network unavailable; Bluetooth collection continues in the local cache");
      lastError = networkWarning;
      return;
    }
    try {
      // control returns early once a lost authorization has stopped collection; its message stays.
      control();
      // control returns early once a lost authorization has stopped collection; its message stays.
      if (!running) return;
      networkWarning = null;
      lastError = bleError;
      // Success resets the backoff and allows the next upload round 3 s later.
      uploadBackoffMs = 1_000;
      nextUploadAllowed = SystemClock.elapsedRealtime() + 3_000;
      nextUploadRetryAt = 0;
    } catch (Exception error) {
      if (!running) return;
      networkWarning = error.getMessage();
      lastError = error.getMessage();
      // Backoff goes 1, 2, 4, 8 s and then stays at 15 s; max keeps a longer Retry-After delay
      // that signed already set from a 429.
      nextUploadAllowed = Math.max(nextUploadAllowed, SystemClock.elapsedRealtime() + uploadBackoffMs);
      nextUploadRetryAt = nextUploadAllowed;
      uploadBackoffMs = Math.min(uploadBackoffMs * 2, 15_000);
    }
  }

  /**
   * One network round in a fixed order: clock check, config sync, heartbeat, then upload of up to
   * 50 queued samples. A failure in one step does not skip the later ones; the last failure is
   * thrown at the end.
   */
  public final void control() {
    try {
      Exception failure = null;
      // Resyncs when the clock is untrusted or the last check is over 10 minutes old.
      if (!clockTrusted || SystemClock.elapsedRealtime() - clockCheckedAt > 600_000) {
        try {
          var beforeMs = System.currentTimeMillis();
          var time = signed("/v1/time", null, false);
          var afterMs = System.currentTimeMillis();
          // Offset against the midpoint of the request. Example: before 1 000, after 1 400 and
          // server 2 000 give an offset of 2 000 - 1 200 = 800 ms.
          clockOffset = time.getLong("epoch_ms") - (beforeMs + afterMs) / 2;
          // A round trip of 10 s or more leaves the clock untrusted, so the next round retries the
          // sync.
          clockTrusted = afterMs - beforeMs < 10_000;
          clockCheckedAt = SystemClock.elapsedRealtime();
        } catch (Exception error) {
          failure = error;
        }
      }
      // Config is fetched once per service run; later changes arrive through the heartbeat version
      // check.
      if (!configSynced) {
        try {
          syncConfig();
          configSynced = true;
        } catch (Exception error) {
          failure = error;
        }
      }
      // signed may have stopped collection on a 401 or 403; going on would use a revoked token.
      if (!running) return;
      if (SystemClock.elapsedRealtime() - lastHeartbeat >= 30_000) {
        try {
          // Reading the sticky battery broadcast with a null receiver registers nothing; it only
          // returns the last battery intent.
          var battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          var level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          var scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
          var quality =
              new JSONObject()
                  .put("service_state", "running")
                  .put("protocol_id", settings.optString("protocol"))
                  .put("ble_state", bleState)
                  .put(
                      "phone_battery_pct",
                      level < 0 || scale <= 0 ? JSONObject.NULL : level * 100.0 / scale)
                  .put("is_charging", (battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) != 0)
                  .put("queue_count", store.queueCount())
                  .put(
                      "queue_dropped",
                      store.droppedCount())
                  .put("last_error", bleError == null ? networkWarning == null ? JSONObject.NULL : networkWarning : bleError)
                  .put("network", "connected");
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            quality.put(
                "thermal_status",
                ((PowerManager) getSystemService(POWER_SERVICE)).getCurrentThermalStatus());
          // lastHeartbeat is only updated after a successful post, so a failed heartbeat is
          // retried on the next round.
          var response = signed("/v1/gateway/heartbeat", quality, true);
          lastHeartbeat = SystemClock.elapsedRealtime();
          // A server config version that differs from the local one triggers an immediate sync.
          if (response.optInt("config_version", 0)
              != settings.getJSONObject("config").getInt("version")) syncConfig();
        } catch (Exception error) {
          failure = error;
        }
      }
      if (!running) return;
      ArrayList<JSONObject> samples;
      synchronized (store) {
        samples = new ArrayList<>();
        // Samples sampled in the last 15 s go first, then older ones, each group oldest first; at
        // most 50 per batch, so fresh data is not stuck behind a long backlog.
        try (var cursor =
            store.getReadableDatabase()
                .rawQuery(
                    "SELECT payload FROM queue ORDER BY CASE WHEN sampled_at>? THEN 0 ELSE 1 END, sampled_at,id LIMIT ?",
                    new String[] {String.valueOf(System.currentTimeMillis() - 15_000), String.valueOf(50)})) {
          while (cursor.moveToNext()) samples.add(new JSONObject(cursor.getString(0)));
        }
      }
      if (!samples.isEmpty()) {
        var array = new JSONArray();
        for (var sample : samples) {
          // Samples more than 30 s old by the server-corrected clock are labelled backfill; the
          // label is only in the sent copy, the stored payload stays live.
          if (System.currentTimeMillis() + clockOffset - Instant.parse(sample.getString("sampled_at")).toEpochMilli()
              > 30_000) sample.put("delivery_kind", "backfill");
          array.put(sample);
        }
        var response = signed("/v1/gateway/telemetry/batch", new JSONObject().put("samples", array), true);
        var accepted = response.getJSONArray("accepted");
        // Accepted items are removed by session and seq; any sample the server neither accepts nor
        // rejects stays queued for the next batch.
        for (var index = 0; index < accepted.length(); index++) {
          var item = accepted.getJSONObject(index);
          store.remove(item.getString("session_id"), item.getLong("seq"));
        }
        var rejected = response.getJSONArray("rejected");
        for (var index = 0; index < rejected.length(); index++) {
          var item = rejected.getJSONObject(index);
          // Retryable rejections stay queued. Others are deleted, counted as dropped under their
          // code, and raised as a failure so networkTick backs off.
          if (item.optBoolean("retryable", false)) continue;
          // index is the position in this batch, so it indexes the samples list in the order it
          // was sent.
          var sample = samples.get(item.getInt("index"));
          synchronized (store) {
            store.remove(sample.getString("session_id"), sample.getLong("seq"));
            store.recordDropped(item.optString("code"), 1);
          }
          failure =
              new IllegalStateException(
                  Localized.text(this, "部分样本被拒绝：" + item.optString("code"), "Some samples were rejected: " + item.optString("code")));
        }
        if (accepted.length() > 0) lastUpload = Instant.now().toString();
      }
      // Only the last recorded failure is thrown, after the uploads have already been tried.
      if (failure != null) throw failure;
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Sends a synchronous request to the API base plus path: a GET without a body, otherwise a JSON
   * POST. It returns the parsed response object, maps auth and rate-limit codes to service state,
   * and throws on any non-2xx status.
   */
  public final JSONObject signed(String path, JSONObject body, boolean authenticated) {
    try {
      var request = new HttpRequestBuilder();
      // Trailing slashes are trimmed so joining with a path that starts with "/" never gives "//";
      // ws and wss schemes are mapped to http and https.
      var url = settings.getString("api_url").replaceAll("/+\\z", "") + path;
      if (url.regionMatches(true, 0, "ws:", 0, 3)) {
        url = "http:" + url.substring(3);
      } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
        url = "https:" + url.substring(4);
      }
      var urlBuilder = new HttpUrlBuilder();
      urlBuilder.parse(null, url);
      request.url = urlBuilder.build();
      // The server is asked for Chinese only when the device's first locale language is "zh";
      // every other locale gets English.
      request.header(
          "Accept-Language",
          Objects.equals(
                  getResources()
                      .getConfiguration()
                      .getLocales()
                      .get(0)
                      .getLanguage(),
                  "zh")
              ? "zh"
              : "en");
      if (authenticated)
        request.header("Authorization", "Bearer " + settings.getString("gateway_token"));
      // When the content type declares no charset, "; charset=utf-8" is appended and the body is
      // encoded as UTF-8.
      if (body != null) {
        var text = body.toString();
        var contentType = ContentTypes.parse("application/json");
        Charset charset = StandardCharsets.UTF_8;
        var declared = contentType.charset(null);
        if (declared == null) {
          var withCharset = contentType + "; charset=utf-8";
          contentType = null;
          try {
            contentType = ContentTypes.parse(withCharset);
          } catch (IllegalArgumentException ignored) {
          }
        } else {
          charset = declared;
        }
        var bytes = text.getBytes(charset);
        HttpUtil.checkRange(bytes.length, 0L, bytes.length);
        request.method("POST", new BytesRequestBody(contentType, bytes.length, bytes, 0));
      }
      // Runs the call on the calling thread. The dispatcher records it as a running sync call, so
      // onDestroy can cancel it, and finished is called on both the success and the failure path.
      var call = new HttpCall(client, request.build());
      if (!call.executed.compareAndSet(false, true)) {
        Failures.illegalState("Already Executed");
        return null;
      }
      call.timeout.enter();
      call.callStackTrace = NetPlatform.current.closeStackTrace();
      HttpResponse response;
      try {
        var dispatcher = client.dispatcher;
        synchronized (dispatcher) {
          dispatcher.runningSyncCalls.add(call);
        }
        response = call.responseWithInterceptorChain();
      } catch (Throwable error) {
        call.client.dispatcher.finished(call);
        throw error;
      }
      client.dispatcher.finished(call);
      try (response) {
        String text;
        var content = response.body;
        if (content == null) {
          text = "{}";
        } else {
          try (var source = content.source()) {
            var contentType = content.contentType();
            Charset charset;
            // Response text is decoded with the declared charset, else UTF-8, and a byte-order
            // mark is honoured.
            if (contentType == null || (charset = contentType.charset(StandardCharsets.UTF_8)) == null)
              charset = StandardCharsets.UTF_8;
            text = source.readString(HttpUtil.charsetAfterBom(source, charset));
          }
        }
        JSONObject responseBody;
        // Empty or non-JSON bodies become an empty object, so the error message below is simply
        // blank.
        try {
          responseBody = new JSONObject(text);
        } catch (Exception ignored) {
          responseBody = new JSONObject();
        }
        // On a rejected token, collection stops for good: "requested" is cleared and running is
        // dropped before the throw, so callers can tell this apart from a temporary error.
        if (authenticated && (response.code == 401 || response.code == 403)) {
          lastError =
              Localized.text(
                  this,
                  "采集授权已失效，请重新授权",
                  "Collection authorization expired. Authorize again.");
          getSharedPreferences("collection_lifecycle", MODE_PRIVATE).edit().putBoolean("requested", false).commit();
          running = false;
          stopSelf();
          throw new IllegalStateException(lastError);
        }
        // Example: Retry-After "600" waits 300 s, "0" waits 1 s, a missing or non-numeric value
        // waits 60 s; the call still throws below because 429 is not 2xx.
        if (response.code == 429) {
          var now = SystemClock.elapsedRealtime();
          var header = HttpResponse.header(response, "Retry-After");
          // Retry-After 限制在 1 到 300 秒之间，缺失或无法解析时按 60 秒。
          Long parsed;
          long retryAfterSeconds =
              header != null && (parsed = NumberParsing.toLongOrNull(header)) != null ? parsed : 60L;
          retryAfterSeconds = Math.min(300, Math.max(1, retryAfterSeconds));
          nextUploadAllowed = now + retryAfterSeconds * 1_000L;
        }
        var code = response.code;
        // The server message is cut to 200 characters in the error text.
        if (code < 200 || code >= 300)
          throw new IllegalStateException(
              Localized.text(
                  this,
                  "上传失败 " + code + "：" + TextLimits.take(responseBody.optString("message"), 200),
                  "Upload failed (" + response.code + "): " + TextLimits.take(responseBody.optString("message"), 200)));
        return responseBody;
      }
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Fetches the remote config, installs it in a copy of the settings, saves the result encrypted,
   * and acknowledges the version only after the save.
   */
  public final void syncConfig() {
    try {
      var remote = signed("/v1/gateway/config", null, true).getJSONObject("config");
      // Copied through its JSON text so the live settings object is never modified while the other
      // thread reads it.
      var updated = new JSONObject(settings.toString()).put("config", remote);
      settings = updated;
      var preferences = getSharedPreferences("gateway_private", MODE_PRIVATE);
      var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Without an explicit IV, the cipher makes a fresh one for each encryption; it is stored in
      // front of the ciphertext for onStartCommand to read back.
      cipher.init(Cipher.ENCRYPT_MODE, SettingsKeys.secretKey());
      var iv = cipher.getIV();
      var encrypted = cipher.doFinal(updated.toString().getBytes(StandardCharsets.UTF_8));
      var secureSettings = Base64.encodeToString(ByteArrays.concat(iv, encrypted), Base64.NO_WRAP);
      preferences.edit().putString("settings", secureSettings).commit();
      // If the ack fails, the exception escapes before control sets configSynced, so the whole
      // sync repeats on the next round.
      signed("/v1/gateway/config-ack", new JSONObject().put("version", remote.getInt("version")), true);
    } catch (Throwable error) {
      throw sneakyThrow(error);
    }
  }

  /**
   * Posts the ongoing notification and promotes the service to the foreground; safe to repeat,
   * since each call reuses the same channel id.
   */
  public final void notifyRecording() {
    var manager = getSystemService(NotificationManager.class);
    var title = Localized.text(this, "BMS 数据采集", "BMS data collection");
    manager.createNotificationChannel(
        new NotificationChannel("bms_collection", title, NotificationManager.IMPORTANCE_LOW));
    // Distinct request codes 0 and 1 keep the open-app and stop intents from replacing each other.
    var open =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The Stop action sends a STOP intent back to onStartCommand, which clears "requested" before
    // stopping.
    var stop =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, GatewayService.class).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    var notification =
        new NotificationCompat.Builder(this, "bms_collection")
            .setContentTitle(Localized.text(this, "BMS 数据采集运行中", "BMS collection running"))
            .setContentText(
                Localized.text(
                    this,
                    "蓝牙持续采集，断连自动恢复；点击查看",
                    "Continuous Bluetooth collection with automatic recovery. Tap to view."))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(0, Localized.text(this, "停止采集", "Stop collection"), stop)
            .build();
    // From API 29 (Q) foreground start goes through ForegroundCompat; older versions use id 1001
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      ForegroundCompat.start(this, notification);
    else startForeground(1001, notification);
  }

  @Override
  public final void onDestroy() {
    // Cleared first so collect, networkTick and runOnWorker stop doing work before the resources
    // below are released.
    running = false;
    if (networkRegistered) {
      try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
    }
    if (receiverRegistered) {
      try { unregisterReceiver(bluetoothReceiver); } catch (Exception ignored) {}
    }
    // closeGatt is queued behind any running collect, so teardown never races a query write;
    // shutdown still lets that queued task run.
    try { worker.execute(this::closeGatt); } catch (RejectedExecutionException ignored) {}
    worker.shutdown();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    var dispatcher = client.dispatcher;
    // Cancelling running sync calls ends an in-flight signed on the timer thread early.
    synchronized (dispatcher) {
      // 本服务只发起同步请求，异步队列应为空。
      if (!dispatcher.readyAsyncCalls.isEmpty()) throw new ClassCastException();
      if (!dispatcher.runningAsyncCalls.isEmpty()) throw new ClassCastException();
      for (var call : dispatcher.runningSyncCalls) call.cancel();
    }
    try { timer.execute(new ServiceTask(this, 3)); } catch (RejectedExecutionException ignored) {}
    timer.shutdown();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Casting to the unchecked type variable lets any throwable, checked or not, escape a method
   * with no throws clause; callers write "throw sneakyThrow(e)" only to satisfy the compiler,
   * since the method itself always throws.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
