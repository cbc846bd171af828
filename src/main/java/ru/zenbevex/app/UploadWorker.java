/*
 * Uploads finished recording files from RecorderService's folder to the collection host. schedule
 * keeps a 12-hour periodic job and a one-off job two minutes out, both limited to an unmetered
 * network and a battery that is not low, or it cancels both when Collect.days is false. Each run
 * takes a class-wide lock and walks the .sks files in name order. It gzips one file at a time into
 * a shared cache file and PUTs it, recording names in the uploaded and rejected sets in Collect's
 * preferences so later runs skip them.
 */
package ru.zenbevex.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import java.util.zip.GZIPOutputStream;

/**
 * Выгрузка закрытых .sks на сервер: только по безлимитной сети и при
 * незаниженном заряде, по одному файлу gzip потоком, не больше трёх за прогон.
 * 200 — выгружен, 400/413 — отклонён насовсем, 507 — ждём следующего
 * прогона, прочее — повтор.
 */
public class UploadWorker extends Worker {
    public UploadWorker(Context c, WorkerParameters p) { super(c, p); }

    /**
     * Both requests share these constraints, so no upload starts on a metered connection or a low
     * battery.
     */
    private static Constraints wifi() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build();
    }

    /** периодика раз в 12 ч (KEEP) + разовый прогон через 2 минуты (REPLACE);
     * если сбор выключен — обе задачи отменяются */
    static void schedule(Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        if (!Collect.days(context)) {
            wm.cancelUniqueWork("upload");
            wm.cancelUniqueWork("upload-now");
            return;
        }
        // KEEP leaves an existing periodic job and its timing untouched when schedule is called
        // again.
        wm.enqueueUniquePeriodicWork("upload",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(UploadWorker.class, 12, TimeUnit.HOURS)
                        .setConstraints(wifi()).build());
        // REPLACE restarts the two-minute delay on each call, so repeated calls collapse into a
        // single run shortly after the last one.
        wm.enqueueUniqueWork("upload-now", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setConstraints(wifi())
                        .setInitialDelay(2, TimeUnit.MINUTES).build());
    }

    @Override
    public Result doWork() {
        // The lock serializes the periodic and one-off runs, which share the upload.gz cache file
        // and the uploaded and rejected sets.
        synchronized (UploadWorker.class) {
            return upload();
        }
    }

    private Result upload() {
        Context context = getApplicationContext();
        // With collection off, the run ends as success so that WorkManager does not retry it.
        if (!Collect.days(context)) return Result.success();
        // пока идёт запись — ничего не выгружаем
        if (RecorderService.running) return Result.success();
        String id = Collect.prefs(context).getString("id", null);
        // Falls back to Collect.id when no id is stored yet. The loop later compares this id with
        // the stored one to detect a change.
        if (id == null) id = Collect.id(context);
        // The file the recorder is still writing, as named in the recorder preferences, is
        // excluded below.
        String active = context.getSharedPreferences("recorder", Context.MODE_PRIVATE)
                .getString("file", null);
        int done = 0;
        File[] files = RecorderService.folder(context).listFiles();
        if (files == null) return Result.success();
        // Sorting gives a stable name order across runs.
        Arrays.sort(files);
        // уже выгруженные и отклонённые сервером файлы пропускаем
        Set<String> uploaded = new HashSet<>(Collect.prefs(context)
                .getStringSet("uploaded", new HashSet<>()));
        Set<String> rejected = new HashSet<>(Collect.prefs(context)
                .getStringSet("rejected", new HashSet<>()));
        for (File f : files) {
            // done counts only accepted uploads, so at most three files reach the server per run,
            // and rejected files do not use up that quota. isStopped ends the loop when
            // WorkManager stops the work.
            if (done >= 3 || isStopped()) break;
            String name = f.getName();
            // Files under 1024 bytes are skipped but not marked, so every run considers them
            // again.
            if (!name.endsWith(".sks") || uploaded.contains(name)
                    || rejected.contains(name)
                    || name.equals(active) || f.length() < 1024)
                continue;
            // сбор отключили или id сменился — прогон заканчиваем
            if (!Collect.days(context)
                    || !id.equals(Collect.prefs(context).getString("id", null)))
                break;
            // под сжатую копию нужен запас 300 МБ сверх размера файла
            File out = new File(context.getCacheDir(), "upload.gz");
            // For example, a 100 MB file needs 400 MB of usable space. When space is short, the
            // run succeeds and waits for the next scheduled run instead of retrying.
            if (context.getCacheDir().getUsableSpace()
                    < f.length() + (300 << 20)) {
                return Result.success();
            }
            try (InputStream in = new FileInputStream(f);
                 OutputStream gz = new GZIPOutputStream(
                         new FileOutputStream(out), 1 << 16)) {
                byte[] buf = new byte[1 << 16];
                // Each file is compressed completely before the request opens, so the fixed length
                // set below is already known.
                for (int n; (n = in.read(buf)) > 0; ) gz.write(buf, 0, n);
            } catch (Exception e) {
                out.delete();
                return Result.retry();
            }
            try {
                String base = Collect.host(context);
                Collect.used(context, base);
                // The query carries the id and the encoded file name; the body is the gzip copy.
                HttpURLConnection con = (HttpURLConnection) new URL(base
                        + "/api/collect/day?id=" + id + "&name="
                        + URLEncoder.encode(name, "UTF-8")).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(120000);
                con.setDoOutput(true);
                con.setRequestMethod("PUT");
                con.setRequestProperty("content-type", "application/gzip");
                con.setRequestProperty("x-phone",
                        Collect.phone(context).toString());
                // Fixed-length streaming sends the compressed size as the content length and
                // avoids buffering the whole body in memory.
                con.setFixedLengthStreamingMode(out.length());
                int code;
                try {
                    try (InputStream in = new FileInputStream(out);
                         OutputStream os = con.getOutputStream()) {
                        byte[] buf = new byte[1 << 16];
                        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                    }
                    // Reading the response code completes the request. disconnect runs in finally
                    // even if the write throws.
                    code = con.getResponseCode();
                } finally {
                    con.disconnect();
                }
                if (code == 200) {
                    // The set is saved after each success, so files already sent stay skipped even
                    // if a later file ends the run with retry.
                    uploaded.add(name);
                    Collect.prefs(context).edit()
                            .putStringSet("uploaded", new HashSet<>(uploaded))
                            .apply();
                    done++;
                } else if (code == 507) {
                    // на сервере нет места — ждём следующего прогона
                    return Result.success();
                } else if (code == 400 || code == 413) {
                    // сервер отверг файл — повтор не поможет
                    rejected.add(name);
                    // The stored set is re-read before the name is added. The local copy was
                    // updated above so that this run also skips the file.
                    Set<String> r = new HashSet<>(Collect.prefs(context)
                            .getStringSet("rejected", new HashSet<>()));
                    r.add(name);
                    Collect.prefs(context).edit().putStringSet("rejected", r).apply();
                } else {
                    return Result.retry();
                }
            } catch (Exception e) {
                return Result.retry();
            } finally {
                // The cache copy is deleted after every attempt, including the 507 and retry
                // returns.
                out.delete();
            }
        }
        // Reached after three uploads, a stop request, a change in collection or id, or when no
        // files are left.
        return Result.success();
    }
}
