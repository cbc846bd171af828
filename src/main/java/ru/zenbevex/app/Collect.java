package ru.zenbevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.work.WorkManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consent-based statistics. A daily ping always carries install/device
 * facts plus a crash flag when there is one; events are queued and sent
 * only when statistics are on. forget() asks every server this install
 * ever spoke to to drop its identifier.
 */
final class Collect {

  static final String PREFS = "collect";

  private Collect() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static boolean asked(Context c) { return prefs(c).getBoolean("asked", false); }

  static boolean stats(Context c) { return prefs(c).getBoolean("stats", false); }

  static boolean days(Context c) { return prefs(c).getBoolean("days", false); }

  /** Install-scoped random id — our key on the server, never device data. */
  static synchronized String id(Context c) {
    // The id is created lazily and kept until forget() gets every host's agreement. Synchronized
    // so two first calls cannot mint different ids.
    String v = prefs(c).getString("id", null);
    if (v == null) {
      v = UUID.randomUUID().toString();
      prefs(c).edit().putString("id", v).apply();
    }
    return v;
  }

  /**
   * Marks the consent question as answered, whatever the choice.
   */
  static void set(Context c, boolean stats, boolean days) {
    prefs(c).edit().putBoolean("asked", true).putBoolean("stats", stats).putBoolean("days", days).apply();
  }

  /**
   * Country code: SIM country, then network country, then the default
   * locale's country; empty when none is known.
   */
  static String country(Context c) {
    try {
      TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
      // A source counts only if it gives exactly two letters. An empty or missing value falls
      // through to the next source.
      String sim = tm == null ? "" : tm.getSimCountryIso();
      if (sim == null || sim.length() != 2) sim = tm == null ? "" : tm.getNetworkCountryIso();
      if (sim != null && sim.length() == 2) return sim.toUpperCase(java.util.Locale.ROOT);
    } catch (RuntimeException ignored) { /* fall through to the locale */ }
    String fromLocale = java.util.Locale.getDefault().getCountry();
    return fromLocale.length() == 2 ? fromLocale.toUpperCase(java.util.Locale.ROOT) : "";
  }

  /** Russian installs go to the Russian server, the rest to the global one. */
  static String host(Context c) {
    // The country is read on every call, so a travelling install may switch hosts. used() records
    // each host so forget() reaches them all.
    return "RU".equals(country(c)) ? "https://app-ru.example" : "https://app-global.example";
  }

  /** Device and install facts — shared by the ping and the event batches. */
  static JSONObject phone(Context c) {
    JSONObject o = new JSONObject();
    // A failure part-way keeps the fields put so far. The result is never null.
    try {
      SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
      JSONObject sensors = new JSONObject();
      // Each sensor is reported only as present or absent.
      sensors.put("acc", sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
      sensors.put("gyr", sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
      sensors.put("baro", sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null);
      o.put("app", BuildConfig.APPLICATION_ID);
      o.put("version", BuildConfig.VERSION_NAME);
      o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
      o.put("android", Build.VERSION.RELEASE);
      o.put("country", country(c));
      o.put("lang", java.util.Locale.getDefault().getLanguage());
      o.put("sensors", sensors);
    } catch (Exception ignored) {
      // facts are best-effort — a failed probe must not stop the send
    }
    return o;
  }

  /** Returns the HTTP status; throws on network failure. */
  static int post(String url, byte[] body) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(20000);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("content-type", "application/json");
    // Sends body.length as Content-Length without buffering, so the whole body must be written.
    conn.setFixedLengthStreamingMode(body.length);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(body);
      // The status is read before the finally block disconnects.
      return conn.getResponseCode();
    } finally {
      conn.disconnect();
    }
  }

  /** Record the host this install has talked to, so forget() reaches it. */
  static void used(Context c, String host) {
    // This works on a copy, because the set SharedPreferences returns must not be changed in
    // place. add() returns false for a known host, so nothing is written then.
    Set<String> hosts = new HashSet<>(prefs(c).getStringSet("hosts", new HashSet<>()));
    if (hosts.add(host)) prefs(c).edit().putStringSet("hosts", hosts).apply();
  }

  /**
   * Daily ping, at most once a day. A crash noted since the last
   * successful ping rides along in the same request as a flag.
   */
  static void ping(Context context) {
    Context c = context.getApplicationContext();
    // The day boundary follows the device's default time zone. The stored string is only compared
    // for equality.
    String today = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
    if (today.equals(prefs(c).getString("pinged", ""))) return;
    new Thread(() -> {
      try {
        JSONObject o = phone(c);
        String crash = prefs(c).getString("crash", null);
        // The ping carries only a yes/no for the crash. The note itself becomes an event, and only
        // when statistics are on.
        o.put("crashed", crash != null);
        int code = post(host(c) + "/api/collect/ping", o.toString().getBytes(StandardCharsets.UTF_8));
        if (code == 200) {
          // Marked done only after a 200, so a failed ping is retried at the next start on the
          // same day.
          prefs(c).edit().putString("pinged", today).apply();
          if (crash != null) {
            if (stats(c)) event(c, "crash", new JSONObject().put("where", crash));
            // After a successful ping the note is dropped, whether or not it went out as an event.
            prefs(c).edit().remove("crash").apply();
          }
        }
        // Runs even when the ping failed, since flush() checks consent itself.
        flush(c);
      } catch (Exception ignored) {} // retried on a later start
    }, "collect-ping").start();
  }

  /** Queue one event (at most 100 held) and try to send; offline events wait. */
  static void event(Context context, String name, JSONObject data) {
    // Checked before any work, so nothing is queued without consent. flush() checks again under
    // the lock.
    if (!stats(context)) return;
    Context c = context.getApplicationContext();
    synchronized (Collect.class) {
      try {
        JSONArray q = new JSONArray(prefs(c).getString("queue", "[]"));
        // A full queue drops the new event, not old ones. With 100 queued, the 101st is lost until
        // a send frees room.
        if (q.length() >= 100) return;
        q.put(new JSONObject()
            .put("at", System.currentTimeMillis())
            .put("name", name)
            .put("data", data == null ? new JSONObject() : data));
        prefs(c).edit().putString("queue", q.toString()).apply();
      } catch (Exception ignored) {
        return;
      }
    }
    new Thread(() -> flush(c), "collect-event").start();
  }

  private static final Object SENDING = new Object();

  /**
   * At most one batch in flight at a time. Only a 200 clears the sent
   * events from the queue.
   */
  static void flush(Context c) {
    // SENDING keeps batches one at a time. Collect.class guards only the short queue reads and
    // writes, so event() never waits on the network.
    synchronized (SENDING) {
    final JSONArray queue;
    final String id;
    synchronized (Collect.class) {
      if (!stats(c)) {
        // consent withdrawn — nothing may linger in the queue
        prefs(c).edit().remove("queue").apply();
        return;
      }
      try { queue = new JSONArray(prefs(c).getString("queue", "[]")); }
      catch (Exception e) { return; }
      if (queue.length() == 0) return;
      id = id(c);
    }
    try {
      JSONObject body = phone(c);
      body.put("id", id);
      body.put("events", queue);
      String host = host(c);
      // Recorded before the POST, so forget() still covers a host that got the batch even if its
      // reply was lost.
      used(c, host);
      if (post(host + "/api/collect/event", body.toString().getBytes(StandardCharsets.UTF_8)) != 200) return;
      synchronized (Collect.class) {
        // remove only what was sent — events logged meanwhile must not
        // be lost along with the ones that went out.
        JSONArray now = new JSONArray(prefs(c).getString("queue", "[]"));
        JSONArray keep = new JSONArray();
        // Events are only ever appended, so the first queue.length() entries are the ones sent.
        // Example: 5 sent, 7 now, so entries 5 and 6 are kept. A queue cleared meanwhile stays
        // empty.
        for (int i = queue.length(); i < now.length(); i++) keep.put(now.get(i));
        prefs(c).edit().putString("queue", keep.toString()).apply();
      }
    } catch (Exception ignored) {} // the queue keeps them for later
    }
  }

  /**
   * Turns statistics off, clears the queue, cancels the uploads and asks
   * every host this install has used to forget its id. The local id and
   * upload state are dropped only once every host has agreed.
   */
  static boolean forget(Context c) {
    String id;
    synchronized (Collect.class) {
      // Consent goes off in the same lock as the queue removal. A concurrent flush() then finds
      // statistics off and sends nothing more.
      prefs(c).edit().putBoolean("stats", false).putBoolean("days", false)
          .putBoolean("asked", true).remove("queue").apply();
      id = prefs(c).getString("id", null);
    }
    WorkManager.getInstance(c).cancelUniqueWork("upload");
    WorkManager.getInstance(c).cancelUniqueWork("upload-now");
    boolean ok = true;
    // With no id there is nothing to forget, so ok stays true and the local state is cleared.
    if (id != null) {
      // every host this install has talked to — usually one, but a
      // roaming install may have a row on both.
      for (String host : prefs(c).getStringSet("hosts", new HashSet<>())) {
        try {
          int code = post(host + "/api/collect/forget",
              ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
          // Any non-200 fails the whole call. The hosts stay recorded, so a retry reaches every
          // one of them again.
          ok &= code == 200;
        } catch (IOException e) {
          ok = false; // offline
        }
      }
    }
    if (ok) synchronized (Collect.class) {
      // the servers have let go of us: drop this install's id as well.
      prefs(c).edit().remove("id").remove("hosts").remove("uploaded").remove("rejected").apply();
    }
    return ok;
  }

  /**
   * A crash leaves a one-line note — the exception class and the top
   * three frames — written durably (commit, not apply) so it survives
   * the process dying. It rides the next daily ping as a single flag.
   */
  static void installCrashNote(Context context) {
    Context c = context.getApplicationContext();
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        // names only, top frames: a sanitised stack, one line.
        StringBuilder where = new StringBuilder(e.getClass().getName());
        StackTraceElement[] st = e.getStackTrace();
        // Frames past the third, and the exception message, are never stored.
        for (int i = 0; i < Math.min(3, st.length); i++)
          where.append(" < ").append(st[i].getClassName()).append('.').append(st[i].getMethodName());
        prefs(c).edit().putString("crash", where.toString()).commit();
      } catch (Throwable ignored) {} // never throw out of a crash handler
      // The previous handler still runs, so the platform's usual crash handling is unchanged.
      if (previous != null) previous.uncaughtException(t, e);
    });
  }
}
