/*
 * Bridges the web page to native recording, group location sharing, opt-in data collection, app
 * self-update, offline resort maps and file sharing, exposing each feature as a Capacitor plugin
 * method that resolves or rejects the call it is given. Recording status is never kept here; it is
 * read from static fields of RecorderService, so every reply reflects whatever that service last
 * wrote. Anything that touches the network or walks files in bulk is moved onto its own
 * short-lived thread, which resolves the call when done. Background jobs are only scheduled here
 * through UploadWorker or WorkManager, and permission prompts return through the annotated
 * callbacks afterPermissions and afterWatch.
 */
package ru.zenbevex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.IOException;

/**
 * The aliases declared here, "location" and "notifications", are the keys that getPermissionState,
 * requestAllPermissions and requestPermissionForAlias use below.
 */
@CapacitorPlugin(
    name = "Recorder",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class RecorderPlugin extends Plugin {

    @PluginMethod
    public void sensors(PluginCall call) {
        // Each sensor flag is true only when the system reports a default sensor of that type, so
        // a missing sensor gives false rather than an error.
        SensorManager sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        JSObject r = new JSObject();
        r.put("accelerometer", sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
        r.put("gyroscope", sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
        r.put("barometer", sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null);
        r.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("platform", "android");
        android.location.LocationManager lm = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device locating by network alone still reports
        // locationOn as false.
        r.put("locationOn", lm != null && lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
        call.resolve(r);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // A second start while recording sends no new intent and just returns the current state,
        // so repeated taps cannot restart the service.
        if (RecorderService.running) { call.resolve(state()); return; }
        android.content.SharedPreferences p = getContext().getSharedPreferences("recorder", Context.MODE_PRIVATE);
        // The notification permission only counts from API 33 up, because older systems grant
        // posting notifications without a runtime prompt.
        boolean need = getPermissionState("location") != PermissionState.GRANTED
            || (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED);
        // The "asked" flag in the "recorder" preferences limits the system prompt to once; every
        // later start goes straight to launch whatever the permission state is.
        if (need && !p.getBoolean("asked", false)) {
            p.edit().putBoolean("asked", true).apply();
            // afterPermissions runs launch whatever the user answered, so a denial still starts
            // the service.
            requestAllPermissions(call, "afterPermissions");
            return;
        }
        launch(call);
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void afterPermissions(PluginCall call) { launch(call); }

    // A missing lang falls back to "ru"; Boolean.TRUE.equals turns a missing or null trainer value
    // into false.
    private void launch(PluginCall call) {
        Intent i = new Intent(getContext(), RecorderService.class)
            .putExtra("lang", call.getString("lang", "ru"))
            .putExtra("trainer", Boolean.TRUE.equals(call.getBoolean("trainer", false)));
        // ContextCompat uses startForegroundService on API 26 and up and a plain startService
        // before that.
        ContextCompat.startForegroundService(getContext(), i);
        call.resolve(state());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), RecorderService.class));
        // Stopping a recording schedules an upload, so the finished file can be picked up without
        // another call from the page.
        UploadWorker.schedule(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void collectState(PluginCall call) {
        JSObject r = new JSObject();
        r.put("asked", Collect.asked(getContext()));
        r.put("stats", Collect.stats(getContext()));
        r.put("days", Collect.days(getContext()));
        // The sent count is the size of the "uploaded" string set, and 0 when that set was never
        // written.
        r.put("sent", Collect.prefs(getContext()).getStringSet("uploaded", new java.util.HashSet<>()).size());
        call.resolve(r);
    }

    @PluginMethod
    public void collectSet(PluginCall call) {
        // A missing or null flag counts as false, so a call with no arguments switches both kinds
        // of collection off.
        Collect.set(getContext(), Boolean.TRUE.equals(call.getBoolean("stats", false)),
            Boolean.TRUE.equals(call.getBoolean("days", false)));
        UploadWorker.schedule(getContext());
        call.resolve();
    }

    @PluginMethod
    public void collectEvent(PluginCall call) {
        String name = call.getString("name", "");
        // Only names of 1 to 20 lowercase ASCII letters are recorded; for example "start" passes
        // while "Start" or "run2" is dropped, and the call resolves either way.
        if (name.matches("[a-z]{1,20}"))
            Collect.event(getContext(), name, call.getObject("data", new JSObject()));
        call.resolve();
    }

    /** Battery exemption state and whether the maker is on the aggressive list. */
    @PluginMethod
    public void batteryState(PluginCall call) {
        // ignoring is false when the power service is absent, so the page then offers the
        // exemption.
        android.os.PowerManager pm = (android.os.PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        String maker = Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        JSObject r = new JSObject();
        r.put("ignoring", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        // The manufacturer is lowercased with Locale.ROOT and matched by substring against each
        // KILLERS entry, so a value that merely contains an entry also counts as aggressive.
        r.put("aggressive", java.util.Arrays.stream(KILLERS).anyMatch(maker::contains));
        r.put("maker", Build.MANUFACTURER);
        call.resolve(r);
    }

    // makers whose own battery managers kill background apps
    private static final String[] KILLERS = {
        "xiaomi", "redmi", "poco", "huawei", "honor", "oppo", "vivo", "realme", "oneplus" };

    @PluginMethod
    public void openBattery(PluginCall call) {
        Context c = getContext();
        android.os.PowerManager pm = (android.os.PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // The two exemption pages are queued only when the app is not yet exempt; vendor pages and
        // the app details page are always queued.
        boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
        java.util.List<Intent> tries = new java.util.ArrayList<>();
        if (!ignoring)
            tries.add(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + c.getPackageName())));
        if (!ignoring)
            tries.add(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        // vendor autostart pages
        String[][] vendor = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}
        };
        // These components exist only on some makers' systems; elsewhere starting them throws and
        // the loop below moves on to the next page.
        for (String[] v : vendor)
            tries.add(new Intent().setComponent(new android.content.ComponentName(v[0], v[1])));
        // The app details page is the last fallback, since it is present on every device.
        tries.add(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + c.getPackageName())));
        // first page that opens wins
        for (Intent in : tries)
            try { getActivity().startActivity(in); call.resolve(); return; } catch (Exception ignore) {}
        // Reached only when every queued page threw on start.
        call.reject("no settings page");
    }

    // Snapshot for the page: members stays a raw JSON string, defaulting to "[]", and membersAt is
    // 0 until members have ever been stored.
    private JSObject groupState() {
        android.content.SharedPreferences p = Group.prefs(getContext());
        JSObject r = new JSObject();
        r.put("code", Group.code(getContext()));
        r.put("name", p.getString("name", ""));
        r.put("sos", Group.sos(getContext()));
        r.put("members", p.getString("members", "[]"));
        r.put("membersAt", p.getLong("membersAt", 0));
        return r;
    }

    @PluginMethod
    public void groupState(PluginCall call) { call.resolve(groupState()); }

    @PluginMethod
    public void groupCreate(PluginCall call) {
        // A fresh code from Group.newCode is joined, then groupRefresh sends our position and
        // resolves the call from its own thread.
        Group.join(getContext(), Group.newCode(getContext()), call.getString("name", ""));
        groupRefresh(call);
    }

    @PluginMethod
    public void groupJoin(PluginCall call) {
        // Input is uppercased and stripped of everything but letters and digits, so "r abc-2345"
        // becomes "RABC2345".
        String code = call.getString("code", "").toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        // A valid code is R or C followed by seven characters that leave out I, O, 0 and 1;
        // "RABC2345" passes and "RABC2O45" is rejected.
        if (!code.matches("[RC][A-HJ-NP-Z2-9]{7}")) { call.reject("bad code"); return; }
        Group.join(getContext(), code, call.getString("name", ""));
        groupRefresh(call);
    }

    @PluginMethod
    public void groupLeave(PluginCall call) {
        // Runs off the plugin thread because Group.send goes to the network.
        new Thread(() -> {
            // tell the group we left, then forget it
            Group.send(getContext(), null, null, 0, 0, -1, 0, true);
            // Clearing the preferences forgets the code, name, SOS flag and members, so the
            // groupState that resolves the call reflects no group.
            Group.prefs(getContext()).edit().clear().apply();
            call.resolve(groupState());
        }, "group-leave").start();
    }

    @PluginMethod
    public void groupRefresh(PluginCall call) {
        // network work runs off the plugin thread
        new Thread(() -> {
            Location loc = here();
            // A fix older than 15 minutes is dropped and the send carries null coordinates; a fix
            // taken 20 minutes ago is therefore not shared.
            if (loc != null && System.currentTimeMillis() - loc.getTime() > 15 * 60_000) loc = null;
            // Battery level always comes from RecorderService.lastBattery, even when no position
            // is sent.
            Group.send(getContext(), loc == null ? null : loc.getLatitude(),
                loc == null ? null : loc.getLongitude(),
                loc == null ? 0 : loc.getAltitude(), loc == null ? 0 : loc.getAccuracy(),
                RecorderService.lastBattery, loc == null ? 0 : loc.getTime(), false);
            call.resolve(groupState());
        }, "group-refresh").start();
    }

    @PluginMethod
    public void setSos(PluginCall call) {
        // The SOS flag is written before groupRefresh, whose send and reply then run with the new
        // value in place.
        Group.prefs(getContext()).edit().putBoolean("sos", Boolean.TRUE.equals(call.getBoolean("on", false))).apply();
        groupRefresh(call);
    }

    @PluginMethod
    public void whereAmI(PluginCall call) {
        // When no location is known the call resolves with an empty object rather than rejecting.
        Location loc = here();
        JSObject r = new JSObject();
        if (loc != null) {
            r.put("lat", loc.getLatitude());
            r.put("lon", loc.getLongitude());
            r.put("alt", loc.getAltitude());
            r.put("acc", loc.getAccuracy());
            r.put("at", loc.getTime());
        }
        call.resolve(r);
    }

    // Our own fix while the recorder has a fresh one, the system cache otherwise.
    private Location here() {
        // The recorder's own fix is preferred while the service runs and the fix is under 5
        // minutes old; it carries no altitude, so getAltitude on it returns 0.
        if (RecorderService.running && RecorderService.lastFixAt > 0
            && System.currentTimeMillis() - RecorderService.lastFixAt < 5 * 60_000) {
            Location loc = new Location("recorder");
            loc.setLatitude(RecorderService.lastLat);
            loc.setLongitude(RecorderService.lastLon);
            loc.setAccuracy(RecorderService.lastAccuracy);
            loc.setTime(RecorderService.lastFixAt);
            return loc;
        }
        // Without the location permission there is no fallback and null is returned.
        if (getPermissionState("location") != PermissionState.GRANTED) return null;
        android.location.LocationManager lm = (android.location.LocationManager)
            getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Last known fixes from every enabled provider are compared and the newest timestamp
            // wins, with no age limit here; groupRefresh applies its own 15 minute cut.
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException ignore) {}
        return best;
    }

    @PluginMethod
    public void collectForget(PluginCall call) {
        new Thread(() -> {
            boolean ok = Collect.forget(getContext());
            // An upload is scheduled after forgetting so the change can be reported through the
            // same job path.
            UploadWorker.schedule(getContext());
            JSObject r = new JSObject();
            r.put("ok", ok);
            call.resolve(r);
        }, "collect-forget").start();
    }

    @PluginMethod
    public void status(PluginCall call) { call.resolve(state()); }

    // A snapshot of the service's static fields plus two live checks: locationOn is whether GPS is
    // switched on, located whether the permission is granted.
    private JSObject state() {
        JSObject r = new JSObject();
        r.put("running", RecorderService.running);
        r.put("file", RecorderService.file);
        r.put("started", RecorderService.started);
        r.put("acc", RecorderService.accCount);
        r.put("gyr", RecorderService.gyrCount);
        r.put("baro", RecorderService.baroCount);
        r.put("gps", RecorderService.gpsCount);
        r.put("pressure", RecorderService.lastPressure);
        r.put("pressureStart", RecorderService.firstPressure);
        r.put("battery", RecorderService.lastBattery);
        r.put("batteryStart", RecorderService.firstBattery);
        r.put("lat", RecorderService.lastLat);
        r.put("lon", RecorderService.lastLon);
        r.put("accuracy", RecorderService.lastAccuracy);
        r.put("fixAt", RecorderService.lastFixAt);
        r.put("cn0", RecorderService.lastCn0);
        r.put("stopReason", RecorderService.lastStop(getContext()));
        android.location.LocationManager lm = (android.location.LocationManager)
            getContext().getSystemService(Context.LOCATION_SERVICE);
        r.put("locationOn", lm != null && lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
        r.put("located", getPermissionState("location") == PermissionState.GRANTED);
        return r;
    }

    // The first character cannot be a dot and no slash is allowed, so ".." and hidden names fail
    // and the file always lies directly in the recordings folder; on failure the call is already
    // rejected and callers must return without resolving.
    private java.io.File named(PluginCall call) {
        String name = call.getString("name", "");
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*")) { call.reject("bad name"); return null; }
        return new java.io.File(RecorderService.folder(getContext()), name);
    }

    @PluginMethod
    public void list(PluginCall call) {
        java.io.File[] files = RecorderService.folder(getContext()).listFiles();
        JSArray arr = new JSArray();
        if (files != null) {
            // Names are sorted in reverse lexicographic order before listing.
            java.util.Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            for (java.io.File f : files) {
                // The file currently being written is hidden while the service runs.
                if (RecorderService.running && f.getName().equals(RecorderService.file)) continue;
                JSObject o = new JSObject();
                o.put("name", f.getName());
                o.put("size", f.length());
                o.put("path", f.getAbsolutePath());
                arr.put(o);
            }
        }
        JSObject r = new JSObject();
        r.put("files", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void remove(PluginCall call) {
        java.io.File f = named(call);
        if (f == null) return;
        // The current recording's name is refused even when the service is not running, as long as
        // RecorderService.file still holds it.
        if (f.getName().equals(RecorderService.file)) { call.reject("recording"); return; }
        JSObject r = new JSObject();
        // removed is false when the file was missing or could not be deleted.
        r.put("removed", f.delete());
        call.resolve(r);
    }

    // colour the window and system bars to match the page
    static boolean dark = false;

    @PluginMethod
    public void bars(PluginCall call) {
        // dark is static, so paint can read it from any activity instance and keep the last value.
        dark = call.getBoolean("dark", false);
        // Window and inset changes must run on the UI thread, and the call resolves only after
        // they are applied.
        getActivity().runOnUiThread(() -> {
            paint(getActivity());
            call.resolve();
        });
    }

    static void paint(android.app.Activity a) {
        android.view.Window w = a.getWindow();
        // On the light background the bar icons are switched to their dark style, and the reverse
        // for dark.
        int bg = dark ? 0xFF101A23 : 0xFFF6F8FA;
        w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(bg));
        androidx.core.view.WindowInsetsControllerCompat ic =
            androidx.core.view.WindowCompat.getInsetsController(w, w.getDecorView());
        ic.setAppearanceLightStatusBars(!dark);
        ic.setAppearanceLightNavigationBars(!dark);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Uri.fromParts builds the "package:" URI that the app details page expects.
        getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)));
        call.resolve();
    }

    @PluginMethod
    public void site(PluginCall call) {
        JSObject r = new JSObject();
        // The build's values telling the page which host to use and whether self-update is on.
        r.put("host", BuildConfig.SITE);
        r.put("selfUpdate", BuildConfig.SELF_UPDATE);
        call.resolve(r);
    }

    @PluginMethod
    public void latest(PluginCall call) {
        new Thread(() -> {
            try {
                // Net.textAt returns the host that answered in at[0] and the response text in
                // at[1]; any failure rejects with its message.
                String[] at = Net.textAt("/app/version.json", 4096);
                JSObject r = new JSObject();
                r.put("host", at[0]);
                r.put("text", at[1]);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("no version: " + e.getMessage());
            }
        }, "app-version").start();
    }

    // One update at a time: the flag is set before the worker thread starts and cleared in its
    // finally block.
    private static volatile boolean updating = false;

    @PluginMethod
    public void update(PluginCall call) {
        // only the APK on one of our own hosts is accepted
        String url = call.getString("url", "");
        // The URL must equal one of the Net hosts followed by "/app/zenbevex.apk" exactly; |= keeps
        // ours true once any host matches.
        boolean ours = false;
        for (String h : Net.hosts()) ours |= url.equals(h + "/app/zenbevex.apk");
        if (!ours) { call.reject("not ours"); return; }

        Context ctx = getContext();
        // Without permission to install packages the settings page is opened and the call resolves
        // with "allow", so the page must call update again after the user grants it.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls()) {
            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName())));
            JSObject r = new JSObject();
            r.put("state", "allow");
            call.resolve(r);
            return;
        }
        if (updating) { call.reject("busy"); return; }
        updating = true;
        new Thread(() -> {
            java.io.File dir = new java.io.File(ctx.getCacheDir(), "update");
            java.io.File apk = new java.io.File(dir, "zenbevex.apk");
            try {
                // a previous download that still names a newer build is installed as is
                if (apk.isFile()) {
                    // A cached APK is reused without downloading only if it parses, names this
                    // package and has a higher version code than the installed build.
                    PackageInfo cached = ctx.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                    long have = PackageInfoCompat.getLongVersionCode(
                        ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0));
                    if (cached != null && ctx.getPackageName().equals(cached.packageName)
                        && PackageInfoCompat.getLongVersionCode(cached) > have) {
                        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        JSObject r = new JSObject(); r.put("state", "install"); call.resolve(r);
                        return;
                    }
                }

                // wipe removes the folder itself along with its contents, so mkdirs has to run
                // again afterwards to leave an empty folder for the download.
                dir.mkdirs();
                wipe(dir);
                dir.mkdirs();

                java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                con.setConnectTimeout(15000); con.setReadTimeout(30000);
                try {
                    int code = con.getResponseCode();
                    // Any status but 200 fails the update, and the catch below deletes the file.
                    if (code != 200) throw new IOException("http " + code);
                    // The length is -1 when the server does not send one, which switches progress
                    // reporting to a single -1 event.
                    long size = con.getContentLengthLong();
                    long read = 0;
                    int pct = -1;
                    try (java.io.InputStream in = con.getInputStream();
                         java.io.OutputStream out = new java.io.FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            read += n;
                            // For a 2,000,000 byte file after 650,000 bytes this gives 32; the
                            // product is a long, so it cannot overflow.
                            int p = size > 0 ? (int) (read * 100 / size) : -1;
                            if (p != pct) { // report only when the percentage changes
                                JSObject ev = new JSObject();
                                ev.put("pct", p);
                                notifyListeners("updateProgress", ev);
                                pct = p;
                            }
                        }
                    }
                    // A body that ended before the declared length counts as a failed download.
                    if (size > 0 && read != size) throw new IOException("short");
                } finally {
                    con.disconnect();
                }

                // The downloaded archive must parse, carry this package name and have a strictly
                // higher version code, or it is thrown away.
                PackageInfo pkg = ctx.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                PackageInfo cur = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                if (pkg == null || !ctx.getPackageName().equals(pkg.packageName)
                    || PackageInfoCompat.getLongVersionCode(pkg) <= PackageInfoCompat.getLongVersionCode(cur))
                    throw new IOException("not a newer zenbevex");

                // The APK is handed to the installer through a content URI with read permission
                // granted to the receiving activity.
                Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
                ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                JSObject r = new JSObject();
                r.put("state", "install");
                call.resolve(r);
            } catch (Exception e) {
                // Every failure, including a valid download that is not newer, deletes the APK so
                // the cache check above cannot reuse it.
                apk.delete(); // drop a bad or half file
                call.reject("update failed: " + e.getMessage());
            } finally {
                // Cleared on every outcome so the next update call is not refused as busy.
                updating = false;
            }
        }, "app-update").start();
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        call.resolve();
    }

    // ---- watched resorts: hand the list to WorkManager, nothing runs here ----
    @PluginMethod
    public void watch(PluginCall call) {
        // The list is stored as a JSON string together with lang in the "watch" preferences.
        JSArray items = call.getArray("items", new JSArray());
        getContext().getSharedPreferences("watch", Context.MODE_PRIVATE).edit()
            .putString("items", items.toString())
            .putString("lang", call.getString("lang", "ru")).apply();
        androidx.work.WorkManager wm = androidx.work.WorkManager.getInstance(getContext());
        // An empty list cancels the periodic "snow" work and resolves without touching
        // notifications.
        if (items.length() == 0) {
            wm.cancelUniqueWork("snow");
            call.resolve();
            return;
        }
        androidx.work.Constraints net = new androidx.work.Constraints.Builder()
            .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build();
        // periodic check every 3 hours
        wm.enqueueUniquePeriodicWork("snow", androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            new androidx.work.PeriodicWorkRequest.Builder(SnowWorker.class, 3, java.util.concurrent.TimeUnit.HOURS)
                .setConstraints(net).build());
        // and one check right away
        wm.enqueueUniqueWork("snow-now", androidx.work.ExistingWorkPolicy.REPLACE,
            new androidx.work.OneTimeWorkRequest.Builder(SnowWorker.class).setConstraints(net).build());

        // Notification permission is asked only after the work is queued; afterWatch resolves
        // whatever the user answers.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterWatch");
            return;
        }
        call.resolve();
    }

    @com.getcapacitor.annotation.PermissionCallback
    private void afterWatch(PluginCall call) { call.resolve(); }

    // ---- downloaded resort maps ----
    //
    // Atomic by folder: a map counts only when all its parts are present.
    private static final String[] PARTS = { "model.json", "model.webp" };
    // Ids whose download is in progress; the set is synchronized because download threads add and
    // remove entries while plugin calls read it.
    private static final java.util.Set<String> busy = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    // The maps folder is created on demand at every call.
    private java.io.File maps() {
        java.io.File d = new java.io.File(getContext().getFilesDir(), "resorts");
        d.mkdirs();
        return d;
    }

    // Returns the total bytes of all parts, or -1 when any part is missing or empty; parts of 120
    // and 800 bytes give 920.
    private static long complete(java.io.File d) {
        long n = 0;
        for (String p : PARTS) {
            java.io.File f = new java.io.File(d, p);
            if (!f.isFile() || f.length() == 0) return -1;
            n += f.length();
        }
        return n;
    }

    // Depth-first delete: a plain file has no listing and is just deleted, and a missing path does
    // nothing.
    private static void wipe(java.io.File d) {
        java.io.File[] all = d.listFiles();
        if (all != null) for (java.io.File f : all) wipe(f);
        d.delete();
    }

    private String resortId(PluginCall call) {
        String id = call.getString("id", "");
        // Ids cannot contain dots or slashes, so they never end in ".part" and never leave the
        // maps folder.
        if (!id.matches("[A-Za-z0-9-]{1,64}")) { call.reject("bad id"); return null; }
        return id;
    }

    @PluginMethod
    public void resorts(PluginCall call) {
        JSArray arr = new JSArray();
        java.io.File[] all = maps().listFiles();
        if (all != null) for (java.io.File d : all) {
            // Temporary ".part" folders and stray files are skipped.
            if (!d.isDirectory() || d.getName().endsWith(".part")) continue;
            long n = complete(d);
            if (n < 0) continue; // an incomplete folder is not reported
            JSObject o = new JSObject();
            o.put("id", d.getName());
            o.put("size", n);
            o.put("path", d.getAbsolutePath());
            arr.put(o);
        }
        JSObject r = new JSObject();
        r.put("resorts", arr);
        call.resolve(r);
    }

    @PluginMethod
    public void fetchResort(PluginCall call) {
        String id = resortId(call);
        if (id == null) return;
        // add returns false when the id is already in the set, so one id never has two downloads
        // at once.
        if (!busy.add(id)) { call.reject("busy"); return; }
        new Thread(() -> {
            java.io.File tmp = new java.io.File(maps(), id + ".part");
            java.io.File dst = new java.io.File(maps(), id);
            try {
                // Any temporary folder left by an earlier failed attempt is cleared first.
                wipe(tmp);
                if (!tmp.mkdirs()) throw new IOException("no folder");
                for (String part : PARTS) {
                    // Each part is streamed into the temporary folder; a failure on any part
                    // aborts the whole map.
                    Net.get("/models/" + id + "/" + part, 15000, 30000, in -> {
                        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(tmp, part))) {
                            byte[] buf = new byte[65536];
                            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        }
                    });
                }
                // The old map is deleted and the finished temporary folder renamed in its place,
                // so the listing only ever sees complete folders.
                wipe(dst);
                if (!tmp.renameTo(dst)) throw new IOException("rename");
                JSObject r = new JSObject();
                r.put("id", id);
                r.put("size", complete(dst));
                r.put("path", dst.getAbsolutePath());
                call.resolve(r);
            } catch (Exception e) {
                // On failure the temporary folder is removed.
                wipe(tmp); // no half map is left behind
                call.reject("download failed: " + e.getMessage());
            } finally {
                // The id is freed in finally, so a failure never leaves it marked busy.
                busy.remove(id);
            }
        }, "resort-map").start();
    }

    @PluginMethod
    public void weather(PluginCall call) {
        String id = resortId(call);
        if (id == null) return;
        new Thread(() -> {
            try {
                JSObject r = new JSObject();
                // Runs off the plugin thread because Net.text goes to the network.
                r.put("text", Net.text("/weather/" + id + ".json", 1048576));
                call.resolve(r);
            } catch (Exception e) {
                call.reject("weather failed: " + e.getMessage());
            }
        }, "resort-weather").start();
    }

    @PluginMethod
    public void removeResort(PluginCall call) {
        String id = resortId(call);
        if (id == null) return;
        // Refused while the same id is downloading, since that thread still writes the folder.
        if (busy.contains(id)) { call.reject("busy"); return; }  // still downloading
        wipe(new java.io.File(maps(), id));
        JSObject r = new JSObject();
        r.put("removed", true);
        call.resolve(r);
    }

    // ---- sharing a picture we made ourselves ----
    // Content the webview hands over as base64 is written to the cache and shared
    // through the FileProvider.
    @PluginMethod
    public void shareImage(PluginCall call) {
        String data = call.getString("data", "");
        String name = call.getString("name", "zenbevex.png");
        String kind = call.getString("type", "image/png");
        // The name must be 1 to 64 letters, digits, dots, underscores or dashes, which keeps it
        // inside the "shared" folder.
        if (!name.matches("[A-Za-z0-9_.-]{1,64}")) { call.reject("bad name"); return; }
        try {
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "shared");
            if (!dir.exists() && !dir.mkdirs()) { call.reject("no folder"); return; }
            java.io.File f = new java.io.File(dir, name);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into a rejection.
                out.write(android.util.Base64.decode(data, android.util.Base64.DEFAULT));
            }
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
            // Video types are passed through; any other type is sent as image/png.
            Intent i = new Intent(Intent.ACTION_SEND)
                .setType(kind.startsWith("video/") ? kind : "image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(Intent.createChooser(i, "zenbevex"));
            call.resolve();
        } catch (IOException | IllegalArgumentException e) {
            call.reject("picture failed");
        }
    }

    @PluginMethod
    public void share(PluginCall call) {
        // The same name check as remove keeps the shared file inside the recordings folder, and a
        // bad name has already rejected the call.
        java.io.File f = named(call);
        if (f == null) return;
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", f);
        Intent i = new Intent(Intent.ACTION_SEND)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(i, "zenbevex"));
        call.resolve();
    }
}
