/*
 * Plays a scripted session against the app on a simulated phone, one line at a time. Device lines
 * (webview, sensor, gps, battery, storage, metered) change the phone directly and never launch the
 * app. The first line of any other kind launches MainActivity. After that line it runs a
 * permission answer, an installs answer, a wait, the stop tap or a plugin call. Each step prints
 * the call's reply, then the plugin events, then the system effects that the phone recorded.
 */
package ru.zenbevex.app;

import android.hardware.Sensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity launched under Robolectric, then the lines of the file named by
 * -Dplay=FILE played one by one, with what came back printed after each (README: "Run it").
 * Lines before the first call, wait or answer set the phone up before the launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * The first word of a sensor line is one of these keys.
   */
  private static final Map<String, Integer> SENSORS = Map.of(
      "acc", Sensor.TYPE_ACCELEROMETER, "gyr", Sensor.TYPE_GYROSCOPE, "baro", Sensor.TYPE_PRESSURE);

  @Test
  public void play() throws Exception {
    Phone phone = new Phone();
    boolean launched = false;
    for (String line : Files.readAllLines(Path.of(System.getProperty("play", "start/example.play")), StandardCharsets.UTF_8)) {
      line = line.strip();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // Splits the line into the command word and the rest. The rest is parsed as JSON options for
      // a call, or split into arguments: "gps 46.1 7.2 1800 5" gives four numbers.
      String[] w = line.split("\\s+", 2);
      String rest = w.length > 1 ? w[1] : "";
      String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
      System.out.println("> " + line);
      String out = "";
      switch (w[0]) {
        case "webview": WebViewHost.install(rest); break;
        case "sensor": phone.sensor(SENSORS.get(a[0]), floats(a)); break;
        case "gps":
          phone.fix(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Float.parseFloat(a[3]));
          break;
        case "battery": phone.battery(Integer.parseInt(a[0])); break;
        // The value is read in MiB, so "storage 512" sets 512 << 20 free bytes.
        case "storage": phone.storage(Long.parseLong(a[0]) << 20); break;
        case "metered": phone.metered(a[0].equals("yes")); break;
        default:
          if (!launched) {
            phone.launch();
            launched = true;
          }
          switch (w[0]) {
            case "grant": case "deny":
              JSONObject answered = phone.answer(w[0].equals("grant"));
              out = answered == null ? "" : show(answered);
              break;
            case "installs": phone.allowInstalls(a[0].equals("allow")); break;
            case "wait": phone.waitSeconds(Long.parseLong(a[0])); break;
            case "tap": phone.tapStop(); break;
            // Any other word is taken as a Recorder method name, with the rest of the line as its
            // JSON options, or {} when empty.
            default: out = show(phone.call(w[0], rest));
          }
      }
      if (!out.isEmpty()) System.out.println("  " + out);
      for (String e : phone.events()) System.out.println("  event " + e);
      for (String s : phone.seen()) System.out.println("  " + s);
    }
  }

  /**
   * Skips a[0], the sensor key, so "sensor baro 1013.2" yields {1013.2}.
   */
  private static float[] floats(String[] a) {
    float[] v = new float[a.length - 1];
    for (int i = 1; i < a.length; i++) v[i - 1] = Float.parseFloat(a[i]);
    return v;
  }

  private static String show(JSONObject reply) throws Exception {
    // Phone returns null when the call is held by a permission prompt; its reply is printed later,
    // after grant or deny.
    if (reply == null) return "(waits for the user's answer)";
    if (!reply.getBoolean("success")) return "rejected: " + reply.getJSONObject("error").optString("message");
    return "resolved: " + (reply.has("data") ? reply.get("data") : "{}");
  }
}
