package ru.zenbevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

/** Ski buddy (opt-in): a small group code; live fixes are posted to the
 *  group's host, which replies with the group's members. */
final class Group {

  static final String PREFS = "group";
  /**
   * 32 symbols, so 7 of them give 32^7 = 34,359,738,368 codes per country letter.
   */
  private static final String ABC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no 0/O/1/I

  private Group() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  static String code(Context c) { return prefs(c).getString("code", null); }

  static boolean sos(Context c) { return prefs(c).getBoolean("sos", false); }

  /** A group already carries the country it was created in — the code's
   *  first letter is that country's (R = RU). A buddy in another country
   *  would send to the other country's host and land in an empty group,
   *  so sends route by the code, not by this phone's own country. */
  static String host(String code) {
    // Only the first letter matters. Any code not starting with R goes to the global host.
    return code.startsWith("R") ? "https://app-ru.example" : "https://app-global.example";
  }

  /** «R» + 7 symbols for Russia, «C» + 7 elsewhere — the code carries
   *  the country so everyone in a group uses the same host. */
  static String newCode(Context c) {
    SecureRandom rnd = new SecureRandom();
    // The country is read once, when the code is made. Later moves of this phone do not change it.
    StringBuilder s = new StringBuilder(Collect.country(c).equals("RU") ? "R" : "C");
    for (int i = 0; i < 7; i++) s.append(ABC.charAt(rnd.nextInt(ABC.length())));
    return s.toString();
  }

  static void join(Context c, String code, String name) {
    // The member id survives a change of group. Only the members and SOS are reset on join.
    String id = prefs(c).getString("id", null);
    if (id == null) id = UUID.randomUUID().toString();
    prefs(c).edit().putString("code", code).putString("id", id).putString("name", name).remove("members").putBoolean("sos", false).apply();
  }

  /** POST the fix, apply the reply; returns the reply or null. */
  static JSONObject send(Context c, Double lat, Double lon, double alt,
                         float acc, float bat, long at, boolean leave) {
    String code = code(c), id = prefs(c).getString("id", null);
    // Nothing is sent while no group is joined.
    if (code == null || id == null) return null;
    HttpURLConnection conn = null;
    try {
      JSONObject b = new JSONObject()
          .put("group", code).put("id", id)
          .put("name", prefs(c).getString("name", ""))
          .put("at", at > 0 ? at : System.currentTimeMillis())
          .put("sos", sos(c));
      if (leave) b.put("leave", true);
      // A null lat means a message without a position, as when leaving. When lat is set, lon must
      // be too, because it is unboxed.
      if (lat != null) {
        b.put("lat", lat).put("lon", lon).put("alt", alt).put("acc", acc);
        // A negative battery level is left out.
        if (bat >= 0) b.put("battery", bat);
      }
      // a group is made in a country — its code carries it — so the
      // buddy must write to that country's host, not its own phone's.
      conn = (HttpURLConnection) new URL(host(code) + "/api/collect/group").openConnection();
      conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
      conn.setDoOutput(true); conn.setRequestMethod("POST");
      byte[] body = b.toString().getBytes(StandardCharsets.UTF_8);
      conn.setRequestProperty("content-type", "application/json");
      conn.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = conn.getOutputStream()) { out.write(body); }
      if (conn.getResponseCode() != 200) return null;
      ByteArrayOutputStream resp = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0 && resp.size() < 65536) resp.write(buf, 0, n);
      }
      JSONObject reply = new JSONObject(resp.toString("UTF-8"));
      // A leave reply does not overwrite the member list kept here.
      if (!leave)
        prefs(c).edit().putString("members", reply.optJSONArray("members") == null ? "[]" : reply.optJSONArray("members").toString()).putLong("membersAt", System.currentTimeMillis()).apply();
      return reply;
    } catch (Exception e) { return null; }
    finally { if (conn != null) conn.disconnect(); }
  }

  private static volatile long sentAt; // throttle: one live fix per 2 min

  /** Send a live fix from the track loop, no more often than the throttle. */
  static void onFix(Context c, double lat, double lon, double alt, float acc, float bat) {
    if (code(c) == null) return;
    long now = System.currentTimeMillis();
    if (now - sentAt < (sos(c) ? 20000 : 120000)) return; // SOS: ~20 s; else 2 min
    // Set before the send starts, so a failed send still waits the full interval.
    sentAt = now;
    Context app = c.getApplicationContext();
    new Thread(() -> send(app, lat, lon, alt, acc, bat, now, false), "group-send").start();
  }
}
