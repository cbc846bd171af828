/*
 * Records the accelerometer, gyroscope, barometer, GPS fixes and battery level as fixed 24-byte
 * little-endian rows appended to one file, running as a foreground service with a partial wake
 * lock. onStartCommand either starts a new timestamped file or, when the system restarts it with a
 * null intent, resumes the file named in the preferences, trimming any torn last row first. Sensor
 * events arrive directly on the recorder thread, and fixes from the separate gps thread are posted
 * to it, so every row goes through the single shared row buffer on that one thread. A ten-second
 * tick flushes and syncs the file, logs the battery once a minute and stops the service when free
 * space drops below 200 MiB. Public static fields publish the live counters and the stop reason,
 * and onDestroy asks the sensors to flush, waits 600 ms, then closes the file on the recorder
 * thread.
 */
package ru.zenbevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Foreground service that writes accelerometer, gyroscope, barometer, GPS and battery
// rows of fixed size into the day file.
public class RecorderService extends Service implements SensorEventListener, LocationListener {

    private static final String CHANNEL = "recording";
    private static final int NOTE = 1;
    public static final String STOP = "ru.zenbevex.app.STOP";
    private static final long MIN_FREE_BYTES = 200L * 1024 * 1024; // stop recording before the storage is full
    private static final String PREFS = "recorder";
    private static final String TAG = "zenbevex";
    /**
     * Requested sampling period in microseconds: 10,000 us gives 100 samples per second.
     */
    private static final int PERIOD_US = 10_000;
    /**
     * Maximum report latency: the hardware may hold events for up to 5 s and deliver them as a
     * batch.
     */
    private static final int BATCH_US = 5_000_000;

    // Row layout: type byte at 0, timestamp at 4, payload at 12..23.
    private static final int RECORD = 24;
    /**
     * Row type codes; a GPS fix is split over the three codes 4, 5 and 6 because it does not fit
     * in one 12-byte payload.
     */
    private static final byte ACC = 1;
    private static final byte GYR = 2;
    private static final byte BARO = 3;
    private static final byte GPS_A = 4;
    private static final byte GPS_B = 5;
    private static final byte GPS_C = 6;
    private static final byte BATT = 7;

    /**
     * Set only after the file is open, and used by onStartCommand to ignore a second start.
     */
    public static volatile boolean running;
    /**
     * Wall-clock milliseconds of the last fix; 0 means no fix yet in this run.
     */
    public static volatile long lastFixAt;
    public static volatile String file;
    public static volatile long started;
    /**
     * firstPressure 0 means no barometer reading yet, and the battery fields at -1 mean no battery
     * reading yet.
     */
    public static volatile double lastLat, lastLon;
    public static volatile float lastAccuracy, firstPressure, lastPressure, lastBattery = -1f,
            firstBattery = -1f, lastCn0;
    public static volatile long gpsCount, baroCount, accCount, gyrCount;

    private static GnssStatus.Callback gnss;

    // Why the recording stopped. Kept in the preferences too, so it survives the process.
    public static volatile String stopReason;

    /**
     * Gates the sensor and location callbacks; it turns true only after the stream is open and
     * false on the recorder thread just before the stream closes.
     */
    private volatile boolean accepting = false;
    // Satellites used in the last fix.
    private static volatile int satellites;

    private SensorManager sensors;
    // One thread for everything that writes to the file.
    private HandlerThread thread;
    private Handler handler;

    // Location updates arrive on their own thread.
    private LocationManager locations;
    private HandlerThread gpsThread;
    private Handler gpsHandler;

    private FileOutputStream disk;
    private BufferedOutputStream out;
    private PowerManager.WakeLock wake;
    private File target;

    /**
     * Reused for every row by put, fix and battery, which all run on the recorder thread, so rows
     * cannot interleave; bytes 1 to 3 are never written and stay zero from allocation.
     */
    private final ByteBuffer row = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN);

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // The notification's stop button sends this action.
        if (intent != null && STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (running) {
            return START_STICKY;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String name = prefs.getString("file", null);
        // A null intent means the system restarted the sticky service; it resumes only if the
        // preferences still hold a file name, which onDestroy removes.
        boolean revive = intent == null && name != null;

        // Name pattern: year-month-day_hour-minute-second, then "_trainer" when the caller set
        // that extra, then ".sks".
        String fresh = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)
                .format(new Date()) + (intent != null && intent.getBooleanExtra("trainer", false)
                ? "_trainer" : "") + ".sks";
        name = revive ? name : fresh;
        // Restarted by the system without a day to resume.
        if (intent == null && !revive) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The start time is kept in the preferences so a restarted service keeps it.
        long start = System.currentTimeMillis();
        // On a restart the saved start time is reused, so the notification's chronometer keeps
        // counting from the first start.
        if (intent == null) {
            start = prefs.getLong("started", start);
        }
        // The language passed by the caller is remembered for restarts.
        if (intent != null && intent.getStringExtra("lang") != null) {
            prefs.edit().putString("lang", intent.getStringExtra("lang")).apply();
        }
        // Falls back to the device language when no caller ever passed one.
        String lang = prefs.getString("lang", Locale.getDefault().getLanguage());

        try {
            // The notification is posted before the file is opened, so a failure in either ends in
            // the same catch block.
            promote(start, lang);
            target = new File(folder(this), name);
            // Cut a torn last row before appending, or every row after it would be shifted.
            if (target.length() % RECORD != 0) {
                try (RandomAccessFile tail = new RandomAccessFile(target, "rw")) {
                    tail.setLength(target.length() - target.length() % RECORD);
                }
            }
            // Append mode keeps the rows of a resumed file.
            disk = new FileOutputStream(target, true);
            // Rows reach the disk when this 256 KiB buffer fills or when the tick flushes it.
            out = new BufferedOutputStream(disk, 256 * 1024);
        } catch (IOException | RuntimeException e) {
            // RuntimeException too: startForeground may throw when started from the background.
            Log.e(TAG, "start failed", e);
            stopped("start");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clearing stopReason stops lastStop from reporting the previous run's reason.
        prefs.edit().putString("file", name).putLong("started", start).remove("stopReason").apply();

        file = name;
        started = start;
        stopReason = null;
        // On a resume the saved starting pressure is kept; 0 makes onSensorChanged capture it from
        // the first reading.
        firstPressure = revive ? prefs.getFloat("pressureStart", 0) : 0;
        gpsCount = baroCount = gyrCount = accCount = 0;
        lastBattery = firstBattery = -1f;
        lastFixAt = 0;
        running = true;
        accepting = true;

        // 14 hour cap.
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zenbevex:recording");
        // 14 * 3,600,000 = 50,400,000 ms, after which the lock is released by itself even if
        // recording goes on.
        wake.acquire(14L * 3600_000);

        thread = new HandlerThread("recorder");
        thread.start();
        handler = new Handler(thread.getLooper());

        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        listen(Sensor.TYPE_ACCELEROMETER, PERIOD_US);
        listen(Sensor.TYPE_GYROSCOPE, PERIOD_US);
        // The barometer at a lower rate.
        listen(Sensor.TYPE_PRESSURE, 40_000);

        gpsThread = new HandlerThread("gps");
        gpsThread.start();
        gpsHandler = new Handler(gpsThread.getLooper());
        // Location setup runs on the gps thread, whose looper also receives the updates.
        gpsHandler.post(this::startLocation);

        // The first tick runs at once with ticks at 0, so a battery row is written at the start.
        handler.post(tick);
        return START_STICKY;
    }

    /**
     * Registers on the recorder handler, so callbacks run on the thread that owns the stream; a
     * missing sensor is only logged and the others keep recording.
     */
    private void listen(int type, int period) {
        Sensor s = sensors.getDefaultSensor(type);
        if (s != null) {
            sensors.registerListener(this, s, period, BATCH_US, handler);
        } else {
            Log.w(TAG, "no sensor " + type);
        }
    }

    // Notification texts per language: channel name, title, text, stop action.
    private static final java.util.Map<String, String[]> WORDS = new java.util.HashMap<>();

    static {
        WORDS.put("ru", new String[]{"Запись дня", "zenbevex пишет день",
                "Датчики работают, экран можно выключить", "Закончить день"});
        WORDS.put("en", new String[]{"Day recording", "zenbevex is recording",
                "Sensors on, the screen can stay off", "End the day"});
        WORDS.put("de", new String[]{"Tagesaufzeichnung", "zenbevex zeichnet auf",
                "Sensoren laufen, der Bildschirm darf aus sein", "Tag beenden"});
        WORDS.put("fr", new String[]{"Enregistrement de la journée", "zenbevex enregistre",
                "Capteurs actifs, l'écran peut rester éteint", "Terminer la journée"});
        WORDS.put("es", new String[]{"Grabación del día", "zenbevex está grabando",
                "Sensores activos, la pantalla puede apagarse", "Terminar el día"});
        WORDS.put("zh", new String[]{"当天记录", "zenbevex 正在记录",
                "传感器运行中，可以关闭屏幕", "结束今天"});
        WORDS.put("ar", new String[]{"تسجيل اليوم", "zenbevex يسجل",
                "المستشعرات تعمل، يمكن إطفاء الشاشة", "إنهاء اليوم"});
    }

    private void promote(long start, String lang) {
        // An unknown language falls back to the English texts.
        String[] w = WORDS.containsKey(lang) ? WORDS.get(lang) : WORDS.get("en");

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    w[0], NotificationManager.IMPORTANCE_LOW));
        }

        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the open and stop pending intents distinct.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, RecorderService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);

        Notification note = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(w[1])
                .setContentText(w[2])
                .setSmallIcon(R.drawable.ic_stat_zenbevex)
                .setOngoing(true)
                .setContentIntent(tap)
                .setWhen(start)
                .setUsesChronometer(true)   // a growing number on the lock screen = recording works
                .setShowWhen(true)
                .addAction(0, w[3], stop)
                .build();

        // The location service type is only claimed when fine location is granted.
        boolean located = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 the health type is always declared, and location is added only when
            // permitted.
            int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    | (located ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
            try {
                startForeground(NOTE, note, types);
            } catch (SecurityException e) {
                // The location type was refused; record without it.
                startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            }
        } else if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 to 33 the type is 0 when location is not granted.
            startForeground(NOTE, note, located
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    : 0);
        } else {
            startForeground(NOTE, note);
        }
    }

    /**
     * Without the permission it returns quietly: no GPS rows are written, but the sensors keep
     * recording.
     */
    private void startLocation() {
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            locations = (LocationManager) getSystemService(LOCATION_SERVICE);
            // At most one update a second, with no minimum distance.
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000, 0, this, gpsThread.getLooper());
            // One GNSS status callback per process: a new service instance does not register another.
            if (gnss == null) {
                HandlerThread t = new HandlerThread("gnss");
                t.start();
                GnssStatus.Callback cb = new GnssStatus.Callback() {
                    // Without onStopped the satellite count would survive the provider being switched off.
                    @Override
                    public void onStopped() {
                        satellites = 0;
                        lastCn0 = 0;
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Averages C/N0 over the satellites used in the fix, e.g. three used at
                        // 30, 35 and 40 dB-Hz give 35.
                        int used = 0;
                        float sum = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) {
                                used++;
                                sum += status.getCn0DbHz(i);   // signal strength in dB-Hz
                            }
                        }
                        satellites = used;
                        lastCn0 = used > 0 ? sum / used : 0;
                    }
                };
                // The gnss thread stays alive for the process when registration succeeds.
                if (locations.registerGnssStatusCallback(cb, new Handler(t.getLooper()))) {
                    gnss = cb;   // only once it is actually registered, so the next start retries otherwise
                } else {
                    t.quit();    // otherwise an idle thread hangs around for the whole life of the process
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no gps", e);
        }
    }

    /**
     * Layout: type at byte 0, timestamp at 4 to 11, and three floats at 12, 16 and 20; unused axes
     * are written as 0.
     */
    private void put(byte type, long ns, float x, float y, float z) {
        row.clear();
        row.put(0, type).putLong(4, ns).putFloat(12, x).putFloat(16, y).putFloat(20, z);
        write();
    }

    /**
     * A write error records the reason and stops the service; the stream is then closed by
     * onDestroy.
     */
    private void write() {
        try {
            out.write(row.array(), 0, RECORD);
        } catch (IOException e) {
            Log.e(TAG, "write failed", e);
            stopped("write");
            stopSelf();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (!accepting) {
            return;
        }

        int type = e.sensor.getType();
        if (type == Sensor.TYPE_ACCELEROMETER) {
            put(ACC, e.timestamp, e.values[0], e.values[1], e.values[2]);
            accCount++;
        } else if (type == Sensor.TYPE_GYROSCOPE) {
            put(GYR, e.timestamp, e.values[0], e.values[1], e.values[2]);
            gyrCount++;
        } else if (type == Sensor.TYPE_PRESSURE) {
            put(BARO, e.timestamp, e.values[0], 0, 0);
            // 0 doubles as "not yet captured", so only the first reading of a run, or of a resumed
            // file, is saved.
            if (firstPressure == 0) {
                firstPressure = e.values[0];
                // Saved at once, so a restarted service keeps the same starting pressure.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putFloat("pressureStart", firstPressure).apply();
            }
            lastPressure = e.values[0];
            baroCount++;
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Written on the recorder thread, like the sensor rows.
        if (accepting) {
            // Posting moves the write to the recorder thread, so the row buffer and stream are
            // only used from one thread.
            handler.post(() -> fix(loc));
        }
    }

    private void fix(Location loc) {
        // A fix posted just before accepting turned false is dropped here.
        if (!accepting) {   // may have been queued before onDestroy
            return;
        }
        // All three rows share this elapsed-realtime timestamp, so a reader can pair them.
        long ns = loc.getElapsedRealtimeNanos();

        // A fix takes three rows with the same timestamp.
        row.clear();
        // Latitude is a double at bytes 12 to 19, and altitude is a float at 20 to 23.
        row.put(0, GPS_A).putLong(4, ns)
                .putDouble(12, loc.getLatitude()).putFloat(20, (float) loc.getAltitude());
        write();
        row.clear();
        // Same layout with longitude and speed.
        row.put(0, GPS_B).putLong(4, ns)
                .putDouble(12, loc.getLongitude()).putFloat(20, loc.getSpeed());
        write();
        // Mock locations are flagged with bit 8 of the satellite field.
        boolean mock = Build.VERSION.SDK_INT >= 31 ? loc.isMock() : loc.isFromMockProvider();
        row.clear();
        row.put(0, GPS_C).putLong(4, ns)
                .putFloat(12, loc.getAccuracy()).putFloat(16, lastCn0)
                .putInt(20, satellites | (mock ? 256 : 0));
        write();

        gpsCount++;
        lastLat = loc.getLatitude();
        lastLon = loc.getLongitude();
        lastAccuracy = loc.getAccuracy();
        lastFixAt = System.currentTimeMillis();

        // lastBattery is -1 here until the first battery reading.
        Group.onFix(this, loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(), lastBattery);
    }

    private static final long PERIOD_MS = 10_000;

    /**
     * Touched only from the recorder thread, where tick runs.
     */
    private int ticks = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ticks are 10 s apart, so every sixth tick, 0, 6, 12 and so on, is 60 s.
            if (ticks++ % 6 == 0) {   // once a minute
                battery();
            }
            flush();
            // Stop when free storage runs low.
            if (target != null && new StatFs(target.getParent()).getAvailableBytes() < MIN_FREE_BYTES) {
                stopped("storage");
                stopSelf();
                return;
            }
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    private void battery() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // Charge percent, stored as a float in the row's first payload slot.
        float level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (firstBattery < 0) {
            firstBattery = level;
        }
        lastBattery = level;
        // Stamped with the elapsed-realtime clock, the same clock used for the fix rows.
        put(BATT, SystemClock.elapsedRealtimeNanos(), level, 0, 0);
    }

    @Override
    public void onProviderDisabled(String p) {
    }

    @Override
    public void onProviderEnabled(String p) {
    }

    @Override
    public void onStatusChanged(String p, int s, Bundle e) {
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    /**
     * Runs on the gps thread, just before that thread quits.
     */
    private void releaseGps() {
        if (locations != null) {
            try {
                locations.removeUpdates(this);
            } catch (RuntimeException ignored) {
                // a revoked permission must not break the shutdown
            }
        }
    }

    /**
     * Flushes the buffer and then syncs the descriptor so the rows survive a crash; unlike write,
     * a failure here is only logged.
     */
    private void flush() {
        try {
            if (out != null) {
                out.flush();
                disk.getFD().sync();
            }
        } catch (IOException e) {
            Log.e(TAG, "flush failed", e);
        }
    }

    // The reason is kept in the preferences too.
    private void stopped(String reason) {
        stopReason = reason;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("stopReason", reason).apply();
    }

    /**
     * Prefers the in-memory reason and falls back to the preferences after the process has been
     * restarted.
     */
    public static String lastStop(Context context) {
        return stopReason != null ? stopReason
                : context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("stopReason", null);
    }

    @Override
    public void onDestroy() {
        // running is only true if onStartCommand got past opening the file, so this decides
        // between the full and the short shutdown.
        boolean was = running;
        running = false;
        file = null;

        if (handler != null && was) {
            handler.removeCallbacks(tick);
            gpsHandler.post(() -> {
                releaseGps();
                gpsThread.quitSafely();
            });
            if (sensors != null) {
                // Asks the sensors to deliver their batched events now; they arrive on the
                // recorder thread while accepting is still true.
                sensors.flush(this);
            }
            // Give the flushed sensor events time to arrive before the file is closed.
            handler.postDelayed(() -> {
                // Cleared first, so any callback that comes later skips the closed stream.
                accepting = false;

                if (sensors != null) {
                    sensors.unregisterListener(this);
                }

                // A final battery row is written before the last flush.
                battery();
                flush();

                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }

                if (wake != null && wake.isHeld()) {
                    wake.release();
                }
                // quitSafely lets messages that are already due run, then stops the thread.
                thread.quitSafely();
            }, 600);
        } else {
            // Recording never started or the start failed.
            if (sensors != null) {
                // Start failed or never happened: nothing was written, so only the listeners, GPS
                // and lock are released.
                sensors.unregisterListener(this);
            }
            if (gpsHandler != null) {
                gpsHandler.post(() -> {
                    releaseGps();
                    gpsThread.quitSafely();
                });
            }
            if (wake != null && wake.isHeld()) {
                wake.release();
            }
        }

        // With the name gone, a later null-intent restart stops itself instead of resuming this
        // file.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("file").apply();
        file = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns the "days" folder under the app's private files dir; if it cannot be created, this
     * is only logged and the path is still returned.
     */
    public static File folder(Context context) {
        File dir = new File(context.getFilesDir(), "days");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return dir;
    }
}
