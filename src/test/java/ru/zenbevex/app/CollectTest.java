/*
 * Checks Collect's statistics rules against the stub. A queued batch leaves the queue only when
 * the stub accepts it, and the queue is capped. Events logged from many threads each arrive
 * exactly once. Refusing statistics drops the queue, and forgetting needs every stored host to
 * answer. A crash leaves a note that the next ping carries. The tests read and seed Collect's
 * preferences directly, so keys such as "queue", "id", "hosts" and "crash" are part of what is
 * checked.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenbevex.app.JobsTest.GLOBAL;
import static ru.zenbevex.app.JobsTest.store;
import static ru.zenbevex.app.JobsTest.stored;
import static ru.zenbevex.app.JobsTest.until;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The statistics rules that the consent job rests on, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
  /**
   * JUnit makes a new instance for each test method, so every test starts from its own Phone.
   */
  private final Phone phone = new Phone();

  private String queue() {
    // The pending batch as JSON text, or "[]" when the key is absent.
    return Collect.prefs(phone.app).getString("queue", "[]");
  }

  @Test
  public void onlyA200ClearsTheSentEvents() throws Exception {
    Collect.set(phone.app, true, false);
    JSONArray one = new JSONArray().put(new JSONObject().put("name", "lift"));
    // the stub refuses an id that is not one (400): the batch stays queued
    Collect.prefs(phone.app).edit().putString("id", "not an id").putString("queue", one.toString()).commit();
    Collect.flush(phone.app);
    // The text must match exactly: a refused flush neither trims nor rewrites the batch.
    assertEquals(one.toString(), queue());
    // at most 100 wait; the newest is dropped
    for (int i = 0; i < 99; i++) one.put(new JSONObject().put("name", "run"));
    Collect.prefs(phone.app).edit().putString("queue", one.toString()).commit();
    Collect.event(phone.app, "late", null);
    // The queue is seeded with 1 + 99 = 100 events, which fills the cap, so logging "late" still
    // leaves exactly 100.
    assertEquals(100, new JSONArray(queue()).length());
    // Dropping the bad id and the full queue lets the part below start empty and send under
    // whatever id Collect.id hands out next.
    Collect.prefs(phone.app).edit().remove("id").remove("queue").commit();

    // events logged while a batch is in flight are neither lost nor sent twice
    String[] names = "abcdefghijklmnopqrstuvwxyz".split("");
    Thread[] threads = new Thread[names.length];
    for (int i = 0; i < names.length; i++) {
      String name = "ev" + names[i];
      (threads[i] = new Thread(() -> Collect.event(phone.app, name, null))).start();
    }
    // After every join, each event call has returned, so anything still missing later was lost in
    // the send path, not in logging.
    for (Thread t : threads) t.join();
    Path events = store(GLOBAL).resolve(Collect.id(phone.app)).resolve("events.jsonl");
    until("all sent", () -> {
      try {
        // Splitting on the shared prefix gives one more piece than there are occurrences: 26
        // delivered events give 27 pieces.
        return queue().equals("[]") && stored(events).split("\"name\":\"ev").length == names.length + 1;
      } catch (Exception e) {
        // Reading can fail while the stub is still writing the file; that counts as not done yet,
        // so until keeps polling.
        return false;
      }
    });
    // A name that occurs once splits the file into exactly 2 pieces; a duplicate would give 3.
    for (String n : names) assertEquals(2, stored(events).split("\"name\":\"ev" + n + "\"").length);
  }

  @Test
  public void consentOffEmptiesTheQueue() throws Exception {
    Collect.prefs(phone.app).edit().putString("queue", "[{\"name\":\"lift\"}]").commit();
    // The second argument false refuses event statistics.
    Collect.set(phone.app, false, true);
    Collect.flush(phone.app);
    // The key is removed outright rather than left as "[]".
    assertFalse(Collect.prefs(phone.app).contains("queue"));
  }

  @Test
  public void forgetKeepsTheIdWhileAHostRefuses() throws Exception {
    String id = Collect.id(phone.app);
    // a host that cannot be reached now
    Set<String> hosts = Set.of("https://" + GLOBAL, "https://" + GLOBAL + ":9");
    Collect.prefs(phone.app).edit().putStringSet("hosts", hosts).commit();
    assertFalse(Collect.forget(phone.app));
    assertEquals(id, Collect.prefs(phone.app).getString("id", null));
    assertEquals(hosts, Collect.prefs(phone.app).getStringSet("hosts", null));
    // The failed forget keeps the id and hosts for a later try, yet both consents already read as
    // off.
    assertFalse(Collect.stats(phone.app) || Collect.days(phone.app));
    Collect.prefs(phone.app).edit().putStringSet("hosts", Set.of("https://" + GLOBAL)).commit();
    // Once only the reachable host is left, forget succeeds and both keys go.
    assertTrue(Collect.forget(phone.app));
    assertFalse(Collect.prefs(phone.app).contains("id") || Collect.prefs(phone.app).contains("hosts"));
  }

  @Test
  public void crashNoteRidesTheNextPing() throws Exception {
    Collect.set(phone.app, true, false);
    Collect.installCrashNote(phone.app);
    // Calling the installed default handler directly simulates an uncaught exception without
    // ending the test thread.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("secret"));
    String note = Collect.prefs(phone.app).getString("crash", "");
    // The note is the exception's class, " < ", then the method that threw, here this test method.
    assertTrue(note, note.startsWith("java.lang.IllegalStateException < ru.zenbevex.app.CollectTest.crashNoteRidesTheNextPing"));
    assertFalse(note.contains("secret"));
    Collect.ping(phone.app);
    // The crash key disappearing is the sign that the ping took the note.
    until("pinged", () -> !Collect.prefs(phone.app).contains("crash"));
    String[] pings = stored(store(GLOBAL).resolve("pings.jsonl")).split("\n");
    // The newest line in the stub's pings.jsonl must carry the crash flag.
    assertTrue(pings[pings.length - 1].contains("\"crashed\":true"));
    Path events = store(GLOBAL).resolve(Collect.id(phone.app)).resolve("events.jsonl");
    until("the note sent", () -> Files.exists(events));
    // The same note also arrives as a "crash" event whose "where" starts like the stored note.
    assertTrue(stored(events).contains("\"name\":\"crash\",\"data\":{\"where\":\"java.lang.IllegalStateException < "));
  }
}
