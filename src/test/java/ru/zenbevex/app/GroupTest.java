/*
 * Checks Group's codes and send throttle. A code starts with R for a Russian SIM and with C
 * otherwise, and that first letter picks the host. onFix sends at most every two minutes, or every
 * twenty seconds while SOS is on. The tests read and rewind Group's static sentAt field to control
 * how long ago the last send started.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenbevex.app.JobsTest.until;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ski-buddy group's codes, hosts and send throttle. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
  private final Phone phone = new Phone();

  private void country(String iso) {
    // The SIM country is set through Robolectric's shadow of the telephony service; newCode is
    // expected to follow it.
    shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
  }

  @Test
  public void codeCarriesTheCountryAndPicksTheHost() {
    country("ru");
    String ru = Group.newCode(phone.app);
    // Seven characters follow the letter, taken from an alphabet without I, O, 0 and 1.
    assertTrue(ru, ru.matches("R[A-HJ-NP-Z2-9]{7}"));
    country("at");
    String other = Group.newCode(phone.app);
    assertTrue(other, other.matches("C[A-HJ-NP-Z2-9]{7}"));
    // Two codes made for the same country still differ.
    assertNotEquals(other, Group.newCode(phone.app));
    assertEquals("https://app-ru.example", Group.host(ru));
    assertEquals("https://app-global.example", Group.host(other));
  }

  private long sentAt() throws Exception {
    // sentAt is static, so the reflective read passes null as the target.
    return Phone.field(Group.class, "sentAt").getLong(null);
  }

  /** The last send started this long ago. */
  private void sentAgo(long ms) throws Exception {
    Phone.field(Group.class, "sentAt").setLong(null, System.currentTimeMillis() - ms);
  }

  private boolean sends() throws Exception {
    long before = sentAt();
    Group.onFix(phone.app, 43.26, 42.47, 2350, 6, 70);
    // A send is detected only by sentAt changing; the fix reports battery 70, which later shows up
    // in the members reply.
    return sentAt() != before;
  }

  @Test
  public void fixesEveryTwoMinutesOrTwentySecondsInSos() throws Exception {
    // Without joining a group there is nothing to send to.
    assertEquals(false, sends());
    Group.join(phone.app, "CABC2345", "Anna");
    assertTrue(sends());
    // Waiting for the reply makes sure the join's own send has finished before the throttle is
    // measured.
    until("the group's reply", () -> Group.prefs(phone.app).getString("members", "").contains("\"battery\":70"));
    assertEquals(false, sends());
    sentAgo(21_000);
    // 21 s is well under the normal two minutes.
    assertEquals(false, sends());
    Group.prefs(phone.app).edit().putBoolean("sos", true).commit();
    // In SOS the twenty-second rule applies, and 21 s ago is past it.
    assertTrue(sends());
    sentAgo(19_000);
    // 19 s is just under twenty seconds.
    assertEquals(false, sends());
    Group.prefs(phone.app).edit().putBoolean("sos", false).commit();
    // With SOS off again, 121 s is just past two minutes.
    sentAgo(121_000);
    assertTrue(sends());
  }
}
