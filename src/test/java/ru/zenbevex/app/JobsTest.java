/*
 * Runs each app job end to end, starting it the way the app does. A launched Phone calls plugin
 * methods through the bridge with JSON options. Results are checked in what the stub stored on
 * disk, in WorkManager's unique work and in the intents and notifications that Phone recorded. The
 * static helpers here, for locating and reading stub files, making recordings, polling and
 * launching with permissions, are imported by the other test classes.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.webkit.RenderProcessGoneDetail;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** One test a job of ../shared/JOBS.md, started where the app starts it, with the stub serving. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * Host names the stub serves; everything it stores lands in one folder per host.
   */
  static final String GLOBAL = "app-global.example", RU = "app-ru.example";

  /** Where the stub keeps what a site stored. */
  static Path store(String host) {
    // The stub's storage root comes from the "stub.store" system property.
    return Path.of(System.getProperty("stub.store"), host);
  }

  static String stored(Path file) throws Exception {
    // A missing file reads as "", so contains checks simply fail instead of throwing.
    return Files.exists(file) ? Files.readString(file) : "";
  }

  /** A finished day of n bytes in the recordings folder. */
  static File day(Phone p, String name, int n) throws Exception {
    File f = new File(RecorderService.folder(p.app), name);
    // Only the size matters: the file holds n zero bytes in the folder RecorderService uses.
    Files.write(f.toPath(), new byte[n]);
    return f;
  }

  static void until(String what, java.util.function.BooleanSupplier done) throws Exception {
    // Up to 500 polls of 20 ms, about 10 s. Each poll idles the main looper so callbacks posted
    // there get to run.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
    // The final check carries the label, so a timeout names what never happened.
    assertTrue(what, done.getAsBoolean());
  }

  /** A phone whose user granted location and notifications before. */
  static Phone granted() throws Exception {
    Phone p = new Phone();
    // Pre-granting lets start go ahead without a permission prompt, unlike recordADay, which has
    // to answer one.
    shadowOf(p.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
    return p.launch();
  }

  static List<WorkInfo> work(Phone p, String name) throws Exception {
    // Blocks on WorkManager's future for the unique work of that name.
    return WorkManager.getInstance(p.app).getWorkInfosForUniqueWork(name).get();
  }

  @Test
  public void launch() throws Exception {
    // Consent is stored on the application before launch, so launching sees statistics off and day
    // uploads on.
    Collect.set(RuntimeEnvironment.getApplication(), false, true);
    Phone p = new Phone().launch();
    assertNotNull(p.activity.getBridge().getPlugin("Recorder"));
    assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    // The ROOT locale keeps the date in plain ASCII digits, which is the form the "pinged" key is
    // compared against.
    String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
    until("pinged", () -> today.equals(Collect.prefs(p.app).getString("pinged", "")));
    // The periodic upload is queued at launch, here with day uploads allowed.
    assertEquals(WorkInfo.State.ENQUEUED, work(p, "upload").get(0).getState());

    Configuration big = new Configuration(p.activity.getResources().getConfiguration());
    big.fontScale = 1.3f;
    p.screen.configurationChange(big);
    // A font scale of 1.3 turns into a text zoom of 130 percent.
    assertEquals(130, p.activity.getBridge().getWebView().getSettings().getTextZoom());

    MainActivity before = p.screen.get();
    // Returning true tells the WebView the app dealt with the renderer crash.
    assertTrue(shadowOf(before.getBridge().getWebView()).getWebViewClient()
        .onRenderProcessGone(before.getBridge().getWebView(), new RenderProcessGoneDetail() {
          public boolean didCrash() { return true; }
          public int rendererPriorityAtExit() { return 0; }
        }));
    ShadowLooper.idleMainLooper();
    // Once the main looper has run, a new activity instance has replaced the crashed one.
    assertNotSame(before, p.screen.get());
  }

  @Test
  public void recordADay() throws Exception {
    Collect.set(RuntimeEnvironment.getApplication(), false, true);
    Phone p = new Phone().launch();
    // call returns null while the permission prompt is open; answering it resolves the call.
    assertEquals(null, p.call("start", "{\"lang\":\"de\"}"));
    assertTrue(p.answer(true).getBoolean("success"));
    // The "lang" option selects the German notification text.
    assertTrue(p.seen().contains("notification zenbevex zeichnet auf: Sensoren laufen, der Bildschirm darf aus sein"));
    p.sensor(Sensor.TYPE_ACCELEROMETER, 0.1f, 0.2f, 9.8f);
    p.sensor(Sensor.TYPE_GYROSCOPE, 0.01f, 0.02f, 0.03f);
    p.sensor(Sensor.TYPE_PRESSURE, 795f);
    p.fix(43.26, 42.47, 2350, 6);
    // 61 s passes the 60 s mark, so a second battery row is written.
    p.waitSeconds(61);
    JSONObject s = p.resolve("status", "");
    // Each sensor and the fix were counted exactly once.
    for (String count : new String[] {"acc", "gyr", "baro", "gps"}) assertEquals(1, s.getInt(count));
    assertEquals(795f, (float) s.getDouble("pressure"), 0);
    String name = s.getString("file");
    p.resolve("stop", "");
    p.waitSeconds(1);
    // The stop must really end the service before the file size is read.
    assertTrue(p.seen().contains("service stopped RecorderService"));
    // three sensor rows, three for the fix, battery rows at 0 s and 60 s and the last one at stop
    assertEquals(9 * 24, new File(RecorderService.folder(p.app), name).length());
    // Stopping a recording queues the one-off upload.
    assertEquals(WorkInfo.State.ENQUEUED, work(p, "upload-now").get(0).getState());

    p.resolve("start", "{}");
    // A stop tapped in the notification ends the service from inside it.
    p.tapStop();
    p.waitSeconds(1);
    assertFalse(RecorderService.running);
    assertTrue(p.seen().contains("service stopped itself RecorderService"));
  }

  @Test
  public void recordings() throws Exception {
    Phone p = granted();
    day(p, "2026-01-01_09-00-00.sks", 48);
    // 48 bytes are two 24-byte rows.
    day(p, "2026-01-02_09-00-00.sks", 48);
    p.resolve("start", "{}");
    JSONArray files = p.resolve("list", "").getJSONArray("files");
    assertEquals(2, files.length());
    // The list puts the newest day first.
    assertEquals("2026-01-02_09-00-00.sks", files.getJSONObject(0).getString("name"));
    // The day being recorded, named by RecorderService.file, cannot be removed.
    assertEquals("recording", p.call("remove", "{\"name\":\"" + RecorderService.file + "\"}").getJSONObject("error").getString("message"));
    assertTrue(p.resolve("remove", "{\"name\":\"2026-01-01_09-00-00.sks\"}").getBoolean("removed"));
    p.resolve("share", "{\"name\":\"2026-01-02_09-00-00.sks\"}");
    // A shared day goes out through the FileProvider under "days".
    assertTrue(p.seen().contains("activity android.intent.action.SEND (chooser) type=application/octet-stream"
        + " stream=content://com.zenbevex.app.fileprovider/days/2026-01-02_09-00-00.sks"));
  }

  @Test
  public void statisticsConsent() throws Exception {
    Phone p = new Phone().launch();
    p.resolve("collectSet", "{\"stats\":true}");
    JSONObject state = p.resolve("collectState", "");
    // Only statistics were set, so day uploads stay off.
    assertTrue(state.getBoolean("asked") && state.getBoolean("stats") && !state.getBoolean("days"));
    p.resolve("collectEvent", "{\"name\":\"lift\",\"data\":{\"n\":3}}");
    p.resolve("collectEvent", "{\"name\":\"Lift2\"}");
    String id = Collect.id(p.app);
    Path events = store(GLOBAL).resolve(id).resolve("events.jsonl");
    // An empty queue means the stub accepted the batch.
    until("the batch arrived", () -> Collect.prefs(p.app).getString("queue", "[]").equals("[]"));
    assertTrue(stored(events).contains("\"name\":\"lift\""));
    // The first name is stored, but the second never reaches the stub.
    assertFalse(stored(events).contains("Lift2"));

    assertTrue(p.resolve("collectForget", "").getBoolean("ok"));
    // Forget deletes the phone's folder at the stub as well as the local id, and statistics read
    // as off again.
    assertFalse(Files.exists(store(GLOBAL).resolve(id)));
    assertFalse(Collect.prefs(p.app).contains("id"));
    assertFalse(Collect.stats(p.app));
  }

  @Test
  public void uploadDays() throws Exception {
    Phone p = new Phone().launch();
    // 2400 bytes is above the smallest size the upload takes.
    day(p, "2026-01-03_09-00-00.sks", 2400);
    p.resolve("collectSet", "{\"days\":true}");
    // 121 s passes before the stored file is checked.
    p.waitSeconds(121);
    Path stored = store(GLOBAL).resolve(Collect.id(p.app)).resolve("days").resolve("2026-01-03_09-00-00.sks");
    assertEquals(2400, Files.size(stored));
    // The state counts the one day sent.
    assertEquals(1, p.resolve("collectState", "").getInt("sent"));
  }

  @Test
  public void skiBuddyGroup() throws Exception {
    Phone p = granted();
    p.battery(64);
    p.resolve("start", "{}");
    p.fix(43.26, 42.47, 2350, 6);
    JSONObject g = p.resolve("groupJoin", "{\"code\":\"r abc-2345\",\"name\":\"Anna\"}");
    // The code is normalised: upper-cased, with the space and the hyphen dropped.
    assertEquals("RABC2345", g.getString("code"));
    // The first member is this phone, with the fix made above and battery 64.
    JSONObject me = new JSONArray(g.getString("members")).getJSONObject(0);
    assertEquals(43.26, me.getDouble("lat"), 1e-9);
    assertEquals(64, me.getInt("battery"));
    // An R code is stored by the RU host, in a file named after the id kept in Group's
    // preferences.
    Path member = store(RU).resolve("groups/RABC2345").resolve(Group.prefs(p.app).getString("id", "") + ".json");
    assertTrue(Files.exists(member));
    assertTrue(p.resolve("setSos", "{\"on\":true}").getBoolean("sos"));
    // Turning SOS on is pushed to the member file at once.
    assertTrue(stored(member).contains("\"sos\":true"));
    assertTrue(p.resolve("groupState", "").getBoolean("sos"));
    // Leaving resolves with a null code and deletes the member file.
    assertTrue(p.resolve("groupLeave", "").isNull("code"));
    assertFalse(Files.exists(member));
  }

  @Test
  public void whereAmI() throws Exception {
    Phone p = granted();
    // Before any fix the answer is an empty object.
    assertEquals(0, p.resolve("whereAmI", "").length());
    p.resolve("start", "{}");
    p.fix(43.26, 42.47, 2350, 6);
    // While recording, the live fix is returned.
    assertEquals(42.47, p.resolve("whereAmI", "").getDouble("lon"), 1e-9);
    p.resolve("stop", "");
    p.waitSeconds(1);
    // the system's last known fix, with the permission
    assertEquals(2350, p.resolve("whereAmI", "").getDouble("alt"), 1e-9);
  }

  @Test
  public void deviceFacts() throws Exception {
    JSONObject s = new Phone().launch().resolve("sensors", "");
    // All three sensors are reported present, and location is on.
    assertTrue(s.getBoolean("accelerometer") && s.getBoolean("gyroscope") && s.getBoolean("barometer"));
    assertEquals("android", s.getString("platform"));
    assertTrue(s.getBoolean("locationOn"));
  }

  @Test
  public void batteryExemption() throws Exception {
    Phone p = new Phone().launch();
    JSONObject s = p.resolve("batteryState", "");
    assertFalse(s.getBoolean("ignoring") || s.getBoolean("aggressive"));
    p.resolve("openBattery", "");
    // The request to ignore battery optimisation opens for this package.
    assertEquals(List.of("activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS data=package:com.zenbevex.app"), p.seen());
    // With activity checking on, an intent nothing handles fails, so the call is rejected with "no
    // settings page".
    shadowOf(p.app).checkActivities(true);
    assertEquals("no settings page", p.call("openBattery", "").getJSONObject("error").getString("message"));
  }

  @Test
  public void settingsPages() throws Exception {
    Phone p = new Phone().launch();
    p.resolve("openAppSettings", "");
    p.resolve("openLocationSettings", "");
    assertEquals(List.of("activity android.settings.APPLICATION_DETAILS_SETTINGS data=package:com.zenbevex.app",
        "activity android.settings.LOCATION_SOURCE_SETTINGS"), p.seen());
  }

  @Test
  public void barColours() throws Exception {
    Phone p = new Phone().launch();
    p.resolve("bars", "{\"dark\":true}");
    // The dark scheme sets this background colour and light status bar icons, so
    // isAppearanceLightStatusBars is false.
    assertEquals(0xFF101A23, ((ColorDrawable) p.activity.getWindow().getDecorView().getBackground()).getColor());
    assertFalse(androidx.core.view.WindowCompat.getInsetsController(p.activity.getWindow(),
        p.activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
    p.resolve("bars", "{\"dark\":false}");
    // The light scheme sets a different background colour.
    assertEquals(0xFFF6F8FA, ((ColorDrawable) p.activity.getWindow().getDecorView().getBackground()).getColor());
  }

  @Test
  public void selfUpdate() throws Exception {
    Phone p = new Phone().launch();
    assertEquals("https://app-global.example", p.resolve("site", "").getString("host"));
    JSONObject latest = p.resolve("latest", "");
    assertEquals("https://app-global.example", latest.getString("host"));
    // The stub's latest-version text is JSON with version code 41.
    assertEquals(41, new JSONObject(latest.getString("text")).getInt("code"));
    String url = "{\"url\":\"https://app-global.example/app/zenbevex.apk\"}";
    // While installs from this source are not allowed, update answers "allow" and opens that
    // settings page.
    assertEquals("allow", p.resolve("update", url).getString("state"));
    assertEquals(List.of("activity android.settings.MANAGE_UNKNOWN_APP_SOURCES data=package:com.zenbevex.app"), p.seen());
    p.allowInstalls(true);
    assertEquals("install", p.resolve("update", url).getString("state"));
    // After allowing, the download reports 100 percent to the listener and opens the installer on
    // the FileProvider copy.
    assertTrue(p.events().contains("addListener {\"pct\":100}"));
    assertEquals(List.of("activity android.intent.action.VIEW data=content://com.zenbevex.app.fileprovider/update/zenbevex.apk"
        + " type=application/vnd.android.package-archive"), p.seen());
  }

  @Test
  public void watchedResorts() throws Exception {
    Phone p = new Phone().launch();
    SnowWorkerTest.weather("{\"rows\":[[\"elbrus\",\"Elbrus\",12,0,0,0,0,0]]}",
        "{\"updated\":" + SnowWorkerTest.NOW + ",\"told\":{\"elbrus\":{\"state\":\"planned\",\"date\":\"2026-12-26\"}}}");
    // The call waits on the notification permission prompt until it is answered.
    assertEquals(null, p.call("watch", "{\"items\":[{\"id\":\"elbrus\",\"name\":\"Elbrus\"}],\"lang\":\"en\"}"));
    assertTrue(p.answer(true).getBoolean("success"));
    p.waitSeconds(1);
    // the periodic and the one-off check have both run: each notice went out once
    assertEquals(WorkInfo.State.SUCCEEDED, work(p, "snow-now").get(0).getState());
    assertEquals(List.of("activity android.content.pm.action.REQUEST_PERMISSIONS",
        "notification Elbrus: ≈12 cm of fresh snow at the top this weekend",
        "notification Elbrus: The season opens December 26"), p.seen());
    // The periodic check stays queued while resorts are watched, and an empty list cancels it.
    assertEquals(WorkInfo.State.ENQUEUED, work(p, "snow").get(0).getState());
    p.resolve("watch", "{\"items\":[]}");
    assertEquals(WorkInfo.State.CANCELLED, work(p, "snow").get(0).getState());
  }

  @Test
  public void offlineResortMaps() throws Exception {
    Phone p = new Phone().launch();
    // A leftover "half" folder under resorts must not be listed as a map.
    new File(p.app.getFilesDir(), "resorts/half").mkdirs();
    JSONObject got = p.resolve("fetchResort", "{\"id\":\"elbrus\"}");
    // The stub's map for elbrus is 152 bytes.
    assertEquals(152, got.getLong("size"));
    JSONArray all = p.resolve("resorts", "").getJSONArray("resorts");
    assertEquals(1, all.length());
    assertEquals("elbrus", all.getJSONObject(0).getString("id"));
    assertTrue(p.resolve("removeResort", "{\"id\":\"elbrus\"}").getBoolean("removed"));
    // After removal, no maps are listed.
    assertEquals(0, p.resolve("resorts", "").getJSONArray("resorts").length());
  }

  @Test
  public void resortWeather() throws Exception {
    String text = new Phone().launch().resolve("weather", "{\"id\":\"elbrus\"}").getString("text");
    // The first day of the forecast text carries the 12 cm.
    assertEquals(12, new JSONObject(text).getJSONArray("days").getJSONObject(0).getInt("snow"));
  }

  @Test
  public void shareAPicture() throws Exception {
    Phone p = new Phone().launch();
    p.resolve("shareImage", "{\"data\":\"aGVsbG8=\",\"name\":\"run.mp4\",\"type\":\"video/mp4\"}");
    // The data is decoded and written under cache/shared with the given name.
    assertEquals("hello", Files.readString(new File(p.app.getCacheDir(), "shared/run.mp4").toPath()));
    assertEquals(List.of("activity android.intent.action.SEND (chooser) type=video/mp4"
        + " stream=content://com.zenbevex.app.fileprovider/shared/run.mp4"), p.seen());
    // "a===" is not valid Base64, so the call fails with "picture failed".
    assertEquals("picture failed", p.call("shareImage", "{\"data\":\"a===\"}").getJSONObject("error").getString("message"));
  }
}
