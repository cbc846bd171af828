/*
 * Checks the recorder's day file. Each row is 24 bytes: the type in the first byte, three zero
 * bytes, a long timestamp at 4, and values from byte 12. A restart after the process died cuts a
 * half-written row and goes on appending. Recording also stops by itself when free storage runs
 * low.
 */
package ru.zenbevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The day file's rows, a restart's repair of it, and the stop for storage. */
@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
  @Test
  public void rowLayout() throws Exception {
    Phone p = JobsTest.granted();
    p.resolve("start", "{}");
    p.sensor(Sensor.TYPE_GYROSCOPE, 1.5f, -2.5f, 3.5f);
    p.fix(43.2636, 42.4717, 2350.5, 6.5f);
    String name = RecorderService.file;
    p.resolve("stop", "");
    p.waitSeconds(1);
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(RecorderService.folder(p.app), name).toPath()))
        .order(ByteOrder.LITTLE_ENDIAN);
    // Six rows: battery at start, one gyroscope row, three fix rows, and battery at stop.
    assertEquals(6 * 24, b.capacity());
    // battery at the start: type, three zero bytes, time, level
    assertEquals(7, b.get(0));
    assertEquals(0, b.get(1) | b.get(2) | b.get(3));
    // The battery level is a float at offset 12, after the timestamp at 4 to 11.
    assertEquals(80f, b.getFloat(12), 0);
    // The gyroscope row is type 2, with its three axes at row offsets 12, 16 and 20.
    assertEquals(2, b.get(24));
    assertEquals(1.5f, b.getFloat(36), 0);
    assertEquals(-2.5f, b.getFloat(40), 0);
    assertEquals(3.5f, b.getFloat(44), 0);
    // a fix: three rows with one time
    assertEquals(4, b.get(48));
    // The latitude is a double at row offset 12, followed by the altitude as a float.
    assertEquals(43.2636, b.getDouble(60), 0);
    assertEquals(2350.5f, b.getFloat(68), 0);
    assertEquals(5, b.get(72));
    assertEquals(42.4717, b.getDouble(84), 0);
    assertEquals(6, b.get(96));
    // The type 6 row holds 6.5 as a float at offset 12 and an int 0 at offset 20.
    assertEquals(6.5f, b.getFloat(108), 0);
    assertEquals(0, b.getInt(116));
    // All three fix rows share one timestamp.
    assertEquals(b.getLong(52), b.getLong(100));
    assertEquals(7, b.get(120));
  }

  @Test
  public void restartCutsATornRowAndGoesOn() throws Exception {
    Phone p = new Phone();
    File f = new File(RecorderService.folder(p.app), "2026-01-01_09-00-00.sks");
    // 1000 bytes are 41 whole rows (984 bytes) plus 16 torn bytes.
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(1000); }
    p.app.getSharedPreferences("recorder", 0).edit().putString("file", f.getName()).putLong("started", 1234).commit();
    // the system restarts the sticky service after the process died: a null intent
    RecorderService s = Robolectric.buildService(RecorderService.class, (Intent) null).create().get();
    s.onStartCommand(null, 0, 1);
    p.settle();
    assertEquals(f.getName(), RecorderService.file);
    // Both the file name and the start time come back from the "recorder" preferences.
    assertEquals(1234, RecorderService.started);
    s.onDestroy();
    p.waitSeconds(1);
    // 41 whole rows kept, then the new battery rows
    assertEquals(984 + 2 * 24, f.length());
  }

  @Test
  public void stopsItselfWhenStorageRunsLow() throws Exception {
    Phone p = JobsTest.granted();
    p.resolve("start", "{}");
    // 199 MiB free is low enough that the service stops within 10 s and reports "storage".
    p.storage(199L << 20);
    p.waitSeconds(10);
    assertTrue(p.seen().contains("service stopped itself RecorderService"));
    assertEquals("storage", p.resolve("status", "").getString("stopReason"));
  }
}
