package ru.zenbevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, under Robolectric, of a phone that runs the app: it starts the process as
 * Android does (the manifest's start-up provider, so WorkManager initialises itself), launches
 * MainActivity, delivers the page's calls to Capacitor's message handler as the page's JavaScript
 * does and reads the replies, and plays the device: sensors, GPS, battery, storage, network, the
 * user's answers, the clock. What Android does on the app's requests is done here too: services
 * started and stopped, and every service, activity and notification is written to {@link #seen()}.
 */
final class Phone {
  final Application app = RuntimeEnvironment.getApplication();
  private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
  MainActivity activity;
  org.robolectric.android.controller.ActivityController<MainActivity> screen;
  private Object bridge;
  private int callbacks;
  private ServiceController<RecorderService> service;
  private ShadowActivity.PermissionsRequest answered;
  private final Set<Notification> shown = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private final List<String> events = new ArrayList<>();
  private final java.util.Map<String, JSONObject> replies = new java.util.HashMap<>();
  private String waiting;
  /** The last prompt at the time each call was posted: only a later one makes the call wait. */
  private final java.util.Map<String, ShadowActivity.PermissionsRequest> promptBefore = new java.util.HashMap<>();

  /** The process starts: the device's parts as a ski phone has them, then the app's providers. */
  Phone() {
    awaitServers();
    freshProcess();
    Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
    WebViewHost.install("120.0.0.0");
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE})
      shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    battery(80);
    storage(8L << 30);
    metered(false);
  }

  private static boolean up;

  /**
   * Robolectric keeps one class loader for many tests, where a phone starts each process afresh:
   * what the app and its libraries hold in static fields from an earlier test is put back as a
   * new process has it.
   */
  private static void freshProcess() {
    for (Looper l : ShadowLooper.getAllLoopers())
      if (l != Looper.getMainLooper()) l.quitSafely();
    try {
      field(androidx.startup.AppInitializer.class, "sInstance").set(null, null);
      field(android.app.QueuedWork.class, "sHandler").set(null, null);   // its looper has just quit
      field(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance").set(null, null);
      field(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance").set(null, null);
      ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
      ((Set<?>) field(RecorderPlugin.class, "busy").get(null)).clear();
      field(RecorderPlugin.class, "updating").set(null, false);
      field(Group.class, "sentAt").set(null, 0L);
      field(RecorderService.class, "gnss").set(null, null);
      field(RecorderService.class, "satellites").set(null, 0);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    RecorderPlugin.dark = false;
    RecorderService.running = false;
    RecorderService.file = RecorderService.stopReason = null;
    RecorderService.started = RecorderService.lastFixAt = 0;
    RecorderService.gpsCount = RecorderService.baroCount = RecorderService.accCount = RecorderService.gyrCount = 0;
    RecorderService.lastLat = RecorderService.lastLon = 0;
    RecorderService.lastAccuracy = RecorderService.firstPressure = RecorderService.lastPressure = RecorderService.lastCn0 = 0;
    RecorderService.lastBattery = RecorderService.firstBattery = -1f;
  }

  /** A field that the app keeps to itself, made accessible to the host. */
  static java.lang.reflect.Field field(Class<?> owner, String name) throws ReflectiveOperationException {
    java.lang.reflect.Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** The stub for the app's servers may still be starting beside the build (pom.xml). */
  private static void awaitServers() {
    for (int i = 0; !up && i < 300; i++) {
      try (java.net.Socket s = new java.net.Socket("app-global.example", 443)) {
        up = true;
      } catch (java.io.IOException e) {
        try { Thread.sleep(100); } catch (InterruptedException stop) { return; }
      }
    }
  }

  /** Launches MainActivity, as the launcher does; the bridge's message handler is then at hand. */
  Phone launch() throws Exception {
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    activity = screen.get();
    bridge = ((ShadowWebView) shadowOf(activity.getBridge().getWebView())).getJavascriptInterface("androidBridge");
    // the page listens for the download's progress; the listener's call stays open
    post("listener", "addListener", new JSONObject().put("eventName", "updateProgress"));
    settle();
    return this;
  }

  private void post(String id, String method, JSONObject options) throws Exception {
    JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", "Recorder")
        .put("methodName", method).put("options", options);
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
  }

  /**
   * A call of the Recorder plugin, as the page makes it; returns Capacitor's reply
   * ({success, data} or {success: false, error: {message}}), waiting for calls that resolve on
   * their own threads, or null while the call waits for the user's answer to a permission prompt.
   */
  JSONObject call(String method, String options) throws Exception {
    return reply(send(method, options));
  }

  /** The call posted without waiting (a double tap); its reply comes with {@link #reply}. */
  String send(String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    promptBefore.put(id, shadowOf(activity).getLastRequestedPermission());
    post(id, method, new JSONObject(options.isEmpty() ? "{}" : options));
    return id;
  }

  JSONObject reply(String id) throws Exception {
    long until = System.currentTimeMillis() + 60_000, prompted = Long.MAX_VALUE;
    while (System.currentTimeMillis() < until) {
      ShadowLooper.idleMainLooper();
      for (String script; (script = WebViewHost.scripts.poll()) != null; ) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        JSONObject r = new JSONObject(script.substring(28, script.length() - 1));
        if (r.optBoolean("save")) events.add(r.getString("methodName") + " " + r.optJSONObject("data"));
        else replies.put(r.optString("callbackId"), r);
      }
      pump();
      if (replies.containsKey(id)) return replies.remove(id);
      // A prompt that came after the call makes it wait for the answer, unless the call resolves
      // right after it (a second request while the permission stays denied).
      ShadowActivity.PermissionsRequest asked = prompt();
      if (asked != null && asked != promptBefore.get(id)) prompted = Math.min(prompted, System.currentTimeMillis());
      if (System.currentTimeMillis() - prompted > 200) {
        waiting = id;
        return null;
      }
      Thread.sleep(5);
    }
    throw new IllegalStateException("no reply to call " + id);
  }

  /** What the plugin resolved, or throws with the rejection's message. */
  JSONObject resolve(String method, String options) throws Exception {
    JSONObject r = call(method, options);
    if (!r.getBoolean("success")) throw new IllegalStateException(r.getJSONObject("error").getString("message"));
    return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
  }

  /** The listener calls' results (updateProgress and the like) that came since the last look. */
  List<String> events() {
    List<String> e = new ArrayList<>(events);
    events.clear();
    return e;
  }

  private ShadowActivity.PermissionsRequest prompt() {
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    return asked == answered ? null : asked;
  }

  /**
   * The user's answer to the pending permission prompt; returns the reply of the call that waited
   * for it (null when none did).
   */
  JSONObject answer(boolean grant) throws Exception {
    ShadowActivity.PermissionsRequest asked = prompt();
    if (asked == null) throw new IllegalStateException("no permission prompt");
    answered = asked;
    int[] results = new int[asked.requestedPermissions.length];
    for (int i = 0; i < results.length; i++)
      results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
    else shadowOf(app).denyPermissions(asked.requestedPermissions);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    String id = waiting;
    waiting = null;
    return id == null ? null : reply(id);
  }

  /** The user's answer on the install-unknown-apps page. */
  void allowInstalls(boolean allow) {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allow);
  }

  /** A reading of a sensor, delivered on the thread that its listener registered with. */
  void sensor(int type, float... values) {
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor s = sm.getDefaultSensor(type);
    Runnable send = () -> shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(s).setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    android.os.Handler recorder = null;
    if (service != null) {
      try {
        recorder = (android.os.Handler) field(RecorderService.class, "handler").get(service.get());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    if (recorder != null) recorder.post(send);
    else send.run();
    settle();
  }

  /** A GPS fix through the location manager. */
  void fix(double lat, double lon, double alt, float accuracy) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAltitude(alt);
    l.setAccuracy(accuracy);
    l.setTime(System.currentTimeMillis());
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    settle();
  }

  /** The battery level in percent: the battery manager's property and the sticky broadcast. */
  void battery(int percent) {
    shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    app.sendBroadcast(new Intent(percent > 15 ? Intent.ACTION_BATTERY_OKAY : Intent.ACTION_BATTERY_LOW));
    settle();
  }

  /** Free bytes on the storage that holds the app's files. */
  void storage(long free) {
    int blocks = (int) (free / 4096);
    ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), Math.max(blocks, 1 << 24), blocks, blocks);
  }

  /** Whether the network (connected, validated) is metered: mobile data, else Wi-Fi. */
  void metered(boolean metered) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    int type = metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        type, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(metered ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    if (!metered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    settle();
  }

  /** The user taps the stop action of the recording notification. */
  void tapStop() throws Exception {
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    PendingIntent stop = n.actions[0].actionIntent;
    stop.send();
    settle();
  }

  /** Time goes by: the clock a second at a time, with what Android runs by then. */
  void waitSeconds(long seconds) {
    for (long i = 0; i < seconds; i++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      settle();
    }
  }

  /**
   * Lets the app's threads and WorkManager finish what is due now: until, for a tenth of a second,
   * no work runs and WorkManager has no task pending.
   */
  void settle() {
    try {
      androidx.work.impl.WorkManagerImpl wm = androidx.work.impl.WorkManagerImpl.getInstance(app);
      WorkQuery running = WorkQuery.fromStates(WorkInfo.State.RUNNING);
      long quiet = 0;
      for (long until = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < until; Thread.sleep(10)) {
        ShadowLooper.idleMainLooper();
        for (Looper l : ShadowLooper.getAllLoopers())
          if (l != Looper.getMainLooper() && l.getThread().isAlive())
            try {
              shadowOf(l).idle();
            } catch (IllegalStateException e) {
              if (!hasQuit(l)) throw e;
            }
        pump();
        if (!wm.getWorkInfos(running).get().isEmpty() || wm.getWorkTaskExecutor().getSerialTaskExecutor().hasPendingTasks()) quiet = 0;
        else if (quiet == 0) quiet = System.currentTimeMillis();
        else if (System.currentTimeMillis() - quiet > 100) return;
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether the looper has quit: Robolectric shuts it down at once, while its thread may still run. */
  private static boolean hasQuit(Looper l) throws ReflectiveOperationException {
    Object control = field(org.robolectric.shadows.ShadowPausedLooper.class, "looperControlService").get(shadowOf(l));
    return field(control.getClass(), "state").get(control).toString().equals("SHUTDOWN");
  }

  /** What Android does on the app's requests, each written to seen. */
  void pump() {
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      seen.add("service started " + i.getComponent().getShortClassName()
          + (i.getAction() == null ? "" : " " + i.getAction()));
      if (service == null) service = Robolectric.buildService(RecorderService.class, i).create();
      service.withIntent(i).startCommand(0, 1);
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopService("stopped");
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) stopService("stopped itself");
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      Intent shown = Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
      Parcelable stream = shown.getParcelableExtra(Intent.EXTRA_STREAM);
      seen.add("activity " + shown.getAction()
          + (Intent.ACTION_CHOOSER.equals(i.getAction()) ? " (chooser)" : "")
          + (shown.getData() == null ? "" : " data=" + shown.getData())
          + (shown.getType() == null ? "" : " type=" + shown.getType())
          + (stream == null ? "" : " stream=" + stream)
          + (shown.getComponent() == null ? "" : " component=" + shown.getComponent().flattenToShortString()));
    }
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = new ArrayList<>();
    if (service != null && shadowOf(service.get()).getLastForegroundNotification() != null)
      posted.add(shadowOf(service.get()).getLastForegroundNotification());
    for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) posted.add(s.getNotification());
    for (Notification n : posted) {
      if (shown.add(n))
        seen.add("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
            + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  private void stopService(String how) {
    if (service == null) return;
    seen.add("service " + how + " RecorderService");
    ServiceController<RecorderService> s = service;
    service = null;
    s.destroy();
  }

  /** The lines of seen that came since the last look. */
  List<String> seen() {
    synchronized (seen) {
      List<String> s = new ArrayList<>(seen);
      seen.clear();
      return s;
    }
  }
}
