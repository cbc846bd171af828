/*
 * Runs SnowWorker through WorkManager against weather files written into the stub's site folder,
 * and checks the notices it posts. Fresh snow is told once a week, a snowmaking window only near
 * its start, and openings and planned dates once each. A stale status is ignored, and missing
 * files lead to a retry. Each run writes the watch list into preferences and collects the notices
 * that Phone recorded.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SnowWorker's notices, run by WorkManager against the stub's weather files. */
@RunWith(RobolectricTestRunner.class)
public class SnowWorkerTest {
  /**
   * NOW is in epoch seconds, the unit of the timestamps in the weather files.
   */
  static final long NOW = System.currentTimeMillis() / 1000;

  /** The stub's weather summary and status (null: none). */
  static void weather(String summary, String status) throws Exception {
    // The stub serves its site from the folder named by the "stub.site" system property.
    Path dir = Path.of(System.getProperty("stub.site"), "weather");
    for (String[] f : new String[][] {{"summary.json", summary}, {"status.json", status}}) {
      // A null argument deletes the file, so the worker finds nothing there.
      if (f[1] == null) Files.deleteIfExists(dir.resolve(f[0]));
      else Files.writeString(dir.resolve(f[0]), f[1]);
    }
  }

  private final Phone phone = new Phone();

  /** One run of the worker for the watched ids; the notices it posted, sorted. */
  private List<String> run(String... ids) throws Exception {
    // Each name is the id in upper case, which is how notices show it, for example "A".
    String items = java.util.Arrays.stream(ids).map(id -> "{\"id\":\"" + id + "\",\"name\":\"" + id.toUpperCase() + "\"}")
        .collect(Collectors.joining(",", "[", "]"));
    phone.app.getSharedPreferences("watch", 0).edit().putString("items", items).putString("lang", "en").commit();
    // The get waits only for enqueueing; settle then lets the worker run.
    WorkManager.getInstance(phone.app).enqueue(OneTimeWorkRequest.from(SnowWorker.class)).getResult().get();
    phone.settle();
    // Sorting gives a stable order whatever order the notices were posted in.
    return phone.seen().stream().filter(s -> s.startsWith("notification ")).sorted().collect(Collectors.toList());
  }

  @Test
  public void freshSnowOnceAWeek() throws Exception {
    // Rows hold id, name and fresh snow in cm: 5 triggers a notice, 4.9 does not.
    weather("{\"rows\":[[\"a\",\"\",5],[\"b\",\"\",4.9]]}", null);
    assertEquals(List.of("notification A: ≈5 cm of fresh snow at the top this weekend"), run("a", "b"));
    // A second run in the same week tells nothing new.
    assertEquals(List.of(), run("a", "b"));
  }

  @Test
  @Config(instrumentedPackages = "ru.zenbevex.app.SnowWorker")
  public void freshSnowWeekAtTheTurnOfTheYear() throws Exception {
    // instrumented, the worker reads the time from SystemClock: 30 December 2025 lies in the first
    // week of 2026, not in that of 2 January 2025
    weather("{\"rows\":[[\"a\",\"\",5]]}", null);
    SystemClock.setCurrentTimeMillis(Instant.parse("2025-01-02T12:00:00Z").toEpochMilli());
    assertEquals(1, run("a").size());
    SystemClock.setCurrentTimeMillis(Instant.parse("2025-12-30T12:00:00Z").toEpochMilli());
    // A different week lets the notice through again.
    assertEquals(1, run("a").size());
  }

  @Test
  public void snowGunWindowBounds() throws Exception {
    // Row fields: id, name, two zeros, window start in seconds, length in hours, wet bulb
    // temperature, and a last number.
    String row = "[\"%s\",\"\",0,0,%d,%d,-2.6,10800]";
    weather("{\"rows\":[" + String.join(",",
        // the window starts within the next 24 h, or began less than an hour ago (a minute's margin)
        String.format(row, "soon", NOW + 86340, 4), String.format(row, "started", NOW - 3540, 6),
        String.format(row, "tomorrow", NOW + 86460, 4), String.format(row, "past", NOW - 3660, 4),
        String.format(row, "short", NOW + 600, 3)) + "]}", null);
    // soon starts in 86340 s (24 h less 60 s) and started began 3540 s (59 min) ago, so both
    // count. tomorrow at 24 h plus 60 s and past at 61 min ago do not, and short, at 3 h, is not
    // told although it starts soon.
    List<String> notes = run("soon", "started", "tomorrow", "past", "short");
    assertEquals(2, notes.size());
    assertEquals(true, notes.get(0).startsWith("notification SOON: Snowmaking window: "));
    // Sorted, SOON comes before STARTED; STARTED's -2.6 is shown as -3°.
    assertEquals(true, notes.get(1).endsWith(", 6 h, wet bulb down to -3°"));
    // Each window is told only once.
    assertEquals(List.of(), run("soon", "started"));
  }

  @Test
  public void openingAndPlannedDate() throws Exception {
    // Status rows hold id and an open flag; "told" adds states with their dates.
    weather("{\"rows\":[]}", "{\"updated\":" + NOW + ",\"rows\":[[\"o\",1],[\"c\",0]],"
        + "\"told\":{\"t\":{\"state\":\"open\",\"date\":\"2026-12-01\"},\"p\":{\"state\":\"planned\",\"date\":\"2027-01-10\"}}}");
    // o is open now, so its date is NOW's; c is closed and gets nothing; t and p come from "told".
    assertEquals(List.of("notification O: Skiing since " + SnowWorker.day(null, NOW, java.util.Locale.ENGLISH),
        "notification P: The season opens January 10", "notification T: Skiing since December 1"),
        run("o", "c", "t", "p"));
    // once a season, once a planned date
    assertEquals(List.of(), run("o", "c", "t", "p"));
  }

  @Test
  public void staleStatusIgnored() throws Exception {
    // Updated 6 h and 1 min ago, the status counts as stale, so even an open resort is not told.
    weather("{\"rows\":[]}", "{\"updated\":" + (NOW - 6 * 3600 - 60) + ",\"rows\":[[\"o\",1]]}");
    assertEquals(List.of(), run("o"));
  }

  @Test
  public void failedSummaryRetried() throws Exception {
    weather(null, null);
    // Both files are missing.
    run("a");
    WorkInfo w = WorkManager.getInstance(phone.app).getWorkInfosByTag(SnowWorker.class.getName()).get().get(0);
    assertEquals(WorkInfo.State.ENQUEUED, w.getState());
    // The run asked for a retry, so the work is queued again after one attempt.
    assertEquals(1, w.getRunAttemptCount());
  }
}
