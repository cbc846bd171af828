/*
 * Runs UploadWorker through WorkManager and checks how it answers each of the stub's codes. On 200
 * it uploads up to three days a run, on 400 and 413 it marks the day rejected, on 507 it ends the
 * run, and on other codes it retries. It also skips small files, the day named as current, and
 * everything while recording runs. Outcomes are read from the "uploaded" and "rejected" sets in
 * Collect's preferences and from the stub's folder for this id.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.zenbevex.app.JobsTest.GLOBAL;
import static ru.zenbevex.app.JobsTest.day;
import static ru.zenbevex.app.JobsTest.store;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UploadWorker's answers to the stub's codes, run by WorkManager. The tests' stub takes days up
 * to 256 KiB and holds 128 KiB of them (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
  private final Phone phone = new Phone();
  private final String id;

  public UploadWorkerTest() {
    // Statistics off, day uploads on; the id fixes the stub path that days are stored under.
    Collect.set(phone.app, false, true);
    id = Collect.id(phone.app);
  }

  private WorkInfo run() throws Exception {
    OneTimeWorkRequest r = OneTimeWorkRequest.from(UploadWorker.class);
    WorkManager.getInstance(phone.app).enqueue(r).getResult().get();
    phone.settle();
    // The state is read after settle, so it is the run's final outcome.
    return WorkManager.getInstance(phone.app).getWorkInfoById(r.getId()).get();
  }

  private Set<String> set(String name) {
    // An empty set when the key is absent.
    return Collect.prefs(phone.app).getStringSet(name, Set.of());
  }

  private Path stored(String name) {
    // Where the stub keeps a day stored for this phone's id.
    return store(GLOBAL).resolve(id).resolve("days").resolve(name);
  }

  @Test
  public void uploadsThreeARunOn200() throws Exception {
    // Four days of 1024, 2048, 3072 and 4096 bytes.
    for (int d = 1; d <= 4; d++) day(phone, "2026-01-0" + d + "_09-00-00.sks", 1024 * d);
    assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
    // The first run takes the three oldest and leaves the fourth.
    assertEquals(Set.of("2026-01-01_09-00-00.sks", "2026-01-02_09-00-00.sks", "2026-01-03_09-00-00.sks"), set("uploaded"));
    assertEquals(3072, Files.size(stored("2026-01-03_09-00-00.sks")));
    run();
    // The next run picks up the fourth.
    assertEquals(4, set("uploaded").size());
  }

  @Test
  public void rejectedOn400And413() throws Exception {
    day(phone, "bad name.sks", 2048);
    // The space in the name draws a 400, and 300 KiB is over the 256 KiB limit, so it draws a 413.
    day(phone, "2026-01-05_09-00-00.sks", 300 * 1024);
    assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
    // Both are marked rejected, and the run still succeeds.
    assertEquals(Set.of("bad name.sks", "2026-01-05_09-00-00.sks"), set("rejected"));
    assertFalse(Files.exists(stored("2026-01-05_09-00-00.sks")));
  }

  @Test
  public void waitsOn507() throws Exception {
    // 200 KiB fits under the size limit but not under the 128 KiB the stub holds, so it draws a
    // 507.
    day(phone, "2026-01-06_09-00-00.sks", 200 * 1024);
    day(phone, "2026-01-07_09-00-00.sks", 2048);
    // Even a 507 ends the work as succeeded.
    assertEquals(WorkInfo.State.SUCCEEDED, run().getState());
    // the run ends there: neither marked, the next file not tried
    assertEquals(Set.of(), set("uploaded"));
    assertEquals(Set.of(), set("rejected"));
  }

  @Test
  public void retriesOnOtherCodes() throws Exception {
    day(phone, "2026-01-08_09-00-00.sks", 2048);
    // the stub cannot store under this id (a file stands where its folder goes): 500
    Files.createDirectories(store(GLOBAL));
    Files.writeString(store(GLOBAL).resolve(id), "");
    WorkInfo w = run();
    // A 500 makes the work retry, so it is queued again after one attempt.
    assertEquals(WorkInfo.State.ENQUEUED, w.getState());
    assertEquals(1, w.getRunAttemptCount());
    assertEquals(Set.of(), set("uploaded"));
  }

  @Test
  public void skipsSmallAndActiveFilesAndRecording() throws Exception {
    // 1023 bytes is one byte under the 1024 that the first test uploads.
    day(phone, "2026-01-09_09-00-00.sks", 1023);
    day(phone, "2026-01-10_09-00-00.sks", 4096);
    // The day named in the recorder's preferences is skipped.
    phone.app.getSharedPreferences("recorder", 0).edit().putString("file", "2026-01-10_09-00-00.sks").commit();
    run();
    RecorderService.running = true;
    day(phone, "2026-01-11_09-00-00.sks", 4096);
    // While the recorder runs, nothing is uploaded at all, so not even this phone's folder exists
    // at the stub.
    run();
    assertFalse(Files.exists(store(GLOBAL).resolve(id)));
    RecorderService.running = false;
    run();
    // Only the new day goes: the small one is still too small, and the named one is still current.
    assertEquals(Set.of("2026-01-11_09-00-00.sks"), set("uploaded"));
  }
}
