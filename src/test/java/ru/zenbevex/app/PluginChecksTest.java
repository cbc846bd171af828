/*
 * Checks what the plugin refuses, through the bridge. It rejects malformed group codes, resort ids
 * and file names, update URLs other than the global host's apk, and a second map job while a
 * download runs. It also checks that location permission is asked for only once. The constructor
 * gives each test its own launched Phone.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the plugin refuses, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginChecksTest {
  private final Phone phone;

  public PluginChecksTest() throws Exception {
    phone = new Phone().launch();
  }

  private String refused(String method, String options) throws Exception {
    // The error message of a rejected call.
    return phone.call(method, options).getJSONObject("error").getString("message");
  }

  @Test
  public void badCodeIdAndName() throws Exception {
    // O is not in the code alphabet, X is neither R nor C, and nine characters are too many.
    assertEquals("bad code", refused("groupJoin", "{\"code\":\"RABC2O45\"}"));
    assertEquals("bad code", refused("groupJoin", "{\"code\":\"XABC2345\"}"));
    assertEquals("bad code", refused("groupJoin", "{\"code\":\"CABC23456\"}"));
    assertEquals("bad id", refused("fetchResort", "{\"id\":\"../elbrus\"}"));
    assertEquals("bad id", refused("weather", "{\"id\":\"elbrus.part\"}"));
    // Ids with a path, a dot or none at all are refused.
    assertEquals("bad id", refused("removeResort", "{}"));
    assertEquals("bad name", refused("remove", "{\"name\":\"../shared_prefs\"}"));
    assertEquals("bad name", refused("share", "{\"name\":\".hidden\"}"));
    // Names with a parent step, a leading dot or a slash are refused.
    assertEquals("bad name", refused("shareImage", "{\"data\":\"aGVsbG8=\",\"name\":\"a/b.png\"}"));
  }

  @Test
  public void asksForPermissionsOnce() throws Exception {
    // null means the call is waiting on the permission prompt.
    assertEquals(null, phone.call("start", "{}"));
    // refused, the day is recorded all the same, without GPS
    assertEquals(false, phone.answer(false).getJSONObject("data").getBoolean("located"));
    // Even with location refused, the recording runs.
    assertEquals(true, phone.resolve("status", "").getBoolean("running"));
    phone.resolve("stop", "");
    phone.waitSeconds(1);
    // The second start resolves at once with success; there is no second prompt.
    assertEquals(true, phone.call("start", "{}").getBoolean("success"));
  }

  @Test
  public void updateTakesOnlyOurApk() throws Exception {
    assertEquals("not ours", refused("update", "{\"url\":\"https://evil.example/app/zenbevex.apk\"}"));
    // Only the exact URL is taken, so a query string is refused, and so is the RU host.
    assertEquals("not ours", refused("update", "{\"url\":\"https://app-global.example/app/zenbevex.apk?v=2\"}"));
    assertEquals("not ours", refused("update", "{\"url\":\"https://app-ru.example/app/zenbevex.apk\"}"));
  }

  @Test
  public void oneDownloadOfAMapAtATime() throws Exception {
    // send returns a handle without waiting for the download.
    String first = phone.send("fetchResort", "{\"id\":\"elbrus\"}");
    assertEquals("busy", refused("fetchResort", "{\"id\":\"elbrus\"}"));
    assertEquals("busy", refused("removeResort", "{\"id\":\"elbrus\"}"));
    // The first download still completes, with 152 bytes.
    assertEquals(152, phone.reply(first).getJSONObject("data").getLong("size"));
  }
}
