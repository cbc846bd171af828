/*
 * Builds resort notices from the watched list in the "watch" preferences and from a weather
 * summary fetched through Net. doWork takes a class-wide lock and runs check. For each watched id,
 * check scans the matching summary rows for weekend snow and a snowmaking window. It then reads an
 * optional fresh status document to spot a season opening or a planned opening date. Every notice
 * is guarded by a key added to the "sent" set, and the set is written back only when the whole
 * pass finishes without an exception; day and season supply the date text and the season year.
 */
package ru.zenbevex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Уведомления по курортам из списка: свежий снег на выходных, окно для
 * снежных пушек, открытие сезона и плановая дата открытия. Каждая заметка
 * отправляется один раз (ключи в "sent").
 */
public class SnowWorker extends Worker {
    /**
     * PREFS names the preferences file that holds items, lang and sent. CHANNEL is the
     * notification channel id that notify registers and posts to.
     */
    static final String PREFS = "watch", CHANNEL = "snow";
    // заголовок канала · свежий снег · окно для пушек · катание идёт · дата открытия
    private static final Map<String, String[]> WORDS = new HashMap<>();
    static {
        // check indexes these arrays from 0 to 4, so every language must keep the same five slots
        // in the same order. The placeholders in braces are replaced literally.
        WORDS.put("ru", new String[]{"Снег, пушки и открытия",
                "На выходных наверху ≈{n} см свежего снега",
                "Окно для пушек: {when}, {h} ч, влажный термометр до {t}°",
                "Катание идёт с {d}", "Открытие сезона: {d}"});
        WORDS.put("en", new String[]{"Snow, snow guns and openings",
                "≈{n} cm of fresh snow at the top this weekend",
                "Snowmaking window: {when}, {h} h, wet bulb down to {t}°",
                "Skiing since {d}", "The season opens {d}"});
        WORDS.put("de", new String[]{"Schnee, Beschneiung und Saisonstart",
                "≈{n} cm Neuschnee oben am Wochenende",
                "Beschneiungsfenster: {when}, {h} Std., Feuchttemperatur bis {t}°",
                "Skibetrieb seit {d}", "Saisonstart: {d}"});
        WORDS.put("fr", new String[]{"Neige, enneigement et ouvertures",
                "≈{n} cm de neige fraîche en haut ce week-end",
                "Créneau d'enneigement : {when}, {h} h, température humide jusqu'à {t}°",
                "On skie depuis le {d}", "Ouverture de la saison : {d}"});
        WORDS.put("es", new String[]{"Nieve, innivación y aperturas",
                "≈{n} cm de nieve nueva arriba este fin de semana",
                "Ventana para innivar: {when}, {h} h, bulbo húmedo hasta {t}°",
                "Se esquía desde el {d}", "La temporada abre: {d}"});
        WORDS.put("zh", new String[]{"降雪、造雪与开放",
                "本周末山顶约{n}厘米新雪",
                "造雪窗口：{when}，{h}小时，湿球温度低至{t}°",
                "自{d}起已开放滑雪", "雪季开放：{d}"});
        WORDS.put("ar", new String[]{"الثلج وصنع الثلج والافتتاح",
                "≈{n} سم من الثلج الجديد في القمة نهاية هذا الأسبوع",
                "نافذة صنع الثلج: {when}، {h} ساعة، البصيلة الرطبة حتى {t}°",
                "التزلج متاح منذ {d}", "افتتاح الموسم: {d}"});
    }

    public SnowWorker(Context c, WorkerParameters p) { super(c, p); }

    @Override
    public Result doWork() {
        // The periodic and the one-off check can run at once. The lock serializes them, so the
        // second finds the "sent" keys that the first saved and posts no notice twice.
        synchronized (SnowWorker.class) {
            return check();
        }
    }

    /**
     * Any exception returns retry, whether it comes from parsing, the summary fetch or a missing
     * row field, and then the sent set is not saved for that pass. An empty watch list succeeds
     * without any network call.
     */
    private Result check() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray items = new JSONArray(prefs.getString("items", "[]"));
            if (items.length() == 0) return Result.success();
            String lang = prefs.getString("lang", "ru");
            // An unknown language falls back to the English text. The locale below is still built
            // from the stored tag, so that tag drives date formatting.
            String[] s = WORDS.containsKey(lang) ? WORDS.get(lang) : WORDS.get("en");
            java.util.Locale locale = java.util.Locale.forLanguageTag(lang);
            JSONObject summary = new JSONObject(
                    Net.text("/weather/summary.json", 4 << 20));
            JSONArray rows = summary.getJSONArray("rows");
            // Times are kept in epoch seconds. Summary slots and the status "updated" stamp are
            // compared against this value.
            long now = System.currentTimeMillis() / 1000;
            java.util.Calendar c = java.util.Calendar.getInstance(java.util.Locale.ROOT);
            c.setTimeInMillis(now * 1000);
            // The week is paired with its own year: late December days that fall in week 1
            // belong to the next year's first week. Calendar.MONTH 11 is December.
            int w = c.get(java.util.Calendar.WEEK_OF_YEAR);
            // For a late December day that the calendar places in week 1 of year Y, the key
            // becomes Y+1-01, which matches the first days of January. The key allows one snow
            // notice per resort per week.
            String week = String.format(java.util.Locale.ROOT, "%04d-%02d",
                    c.get(java.util.Calendar.YEAR)
                    + (w == 1 && c.get(java.util.Calendar.MONTH) == 11 ? 1 : 0), w);
            // статус необязателен; старше 6 ч не учитываем
            JSONObject status = null;
            try { status = new JSONObject(
                    Net.text("/weather/status.json", 1 << 20)); }
            catch (Exception ignore) { }
            // A missing "updated" field reads as 0, so it also discards the status.
            if (status != null && status.optLong("updated", 0)
                    < now - 6 * 3600) status = null;
            // The set is copied because a set returned by SharedPreferences must not be modified
            // in place. sent.add returns false for a key that is already present, and that false
            // is what skips repeat notices.
            Set<String> sent = new HashSet<>(
                    prefs.getStringSet("sent", new HashSet<>()));
            int n = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // A resort without a name uses the fallback as its notification title.
                String id = it.getString("id"), name = it.optString("name", "zenbevex");
                for (int r = 0; r < rows.length(); r++) {
                    JSONArray row = rows.getJSONArray(r);
                    // Summary rows are arrays with the id in field 0. Several rows may match the
                    // same id, and each one is checked.
                    if (!id.equals(row.getString(0))) continue;
                    // Field 2 is snow in cm, 4 is the window start in epoch seconds, 5 is the
                    // window length in hours, 6 is the wet-bulb temperature and 7 is an offset in
                    // seconds added before display. A missing field reads as 0, which fails the
                    // thresholds below.
                    double snow = row.optDouble(2, 0), wb = row.optDouble(6, 0);
                    long slot = row.optLong(4, 0), hours = row.optLong(5, 0),
                         off = row.optLong(7, 0);
                    // The amount is rounded to whole centimetres for the text, so 7.4 shows as 7.
                    if (snow >= 5 && sent.add("snow:" + id + ":" + week)) {
                        notify(context, s[0], n++, name,
                                s[1].replace("{n}", String.valueOf(Math.round(snow))));
                    }
                    // A window qualifies when it lasts at least 4 hours and starts between one
                    // hour ago and 24 hours ahead. For example, slot = now + 7200 with hours = 6
                    // passes, and keying on the slot sends each window once.
                    if (hours >= 4 && slot > now - 3600 && slot - now < 86400
                            && sent.add("guns:" + id + ":" + slot)) {
                        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                                "EEE, HH:mm", locale);
                        // Adding off and then formatting in UTC shows the weekday and clock of
                        // slot + off as they are, whatever the phone's own time zone.
                        f.setTimeZone(TimeZone.getTimeZone("UTC"));
                        notify(context, s[0], n++, name,
                                s[2].replace("{when}", f.format(
                                        new java.util.Date((slot + off) * 1000)))
                                .replace("{h}", String.valueOf(hours))
                                .replace("{t}", String.format(
                                        java.util.Locale.ROOT, "%.0f", wb)));
                    }
                }
                // Without a fresh status, this resort can only get the summary-based notices.
                if (status == null) continue;
                // открытым курорт считается по строкам статуса (второе поле > 0)
                // или по заявленному состоянию «open»
                JSONObject told = status.optJSONObject("told");
                JSONObject t = told == null ? null : told.optJSONObject(id);
                JSONArray srows = status.optJSONArray("rows");
                boolean open = false;
                for (int x = 0; srows != null && x < srows.length(); x++) {
                    JSONArray sr = srows.getJSONArray(x);
                    if (id.equals(sr.optString(0)) && sr.optInt(1, 0) > 0) open = true;
                }
                String st = t == null ? "" : t.optString("state"),
                       date = t == null ? "" : t.optString("date");
                // Opening notices are keyed by season, so a resort reported open all winter sends
                // one notice. The date shown is the told date only when the state is "open" and a
                // date is given; otherwise it is today.
                if ((open || "open".equals(st))
                        && sent.add("open:" + id + ":" + season(now))) {
                    notify(context, s[0], n++, name,
                            s[3].replace("{d}", day("open".equals(st)
                                    && !date.isEmpty() ? date : null, now, locale)));
                } else if ("planned".equals(st) && !date.isEmpty()
                        && sent.add("plan:" + id + ":" + date)) {
                    // A planned date is keyed by the date itself, so a moved date produces a new
                    // notice. This branch runs only while the resort does not count as open.
                    notify(context, s[0], n++, name,
                            s[4].replace("{d}", day(date, now, locale)));
                }
            }
            // Once the set exceeds 300 keys it is emptied entirely, so notices from this pass and
            // earlier ones may be sent again on later runs.
            if (sent.size() > 300) sent.clear();
            prefs.edit().putStringSet("sent", sent).apply();
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }

    /**
     * Parses an optional yyyy-MM-dd string as a UTC day and renders it as the day plus the full
     * month name for the locale. A null or unparsable value falls back to the day of nowSeconds.
     */
    static String day(String iso, long nowSeconds, java.util.Locale locale) {
        java.util.Date date = new java.util.Date(nowSeconds * 1000);
        if (iso != null) {
            try {
                java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(
                        "yyyy-MM-dd", java.util.Locale.ROOT);
                parser.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = parser.parse(iso);
            } catch (Exception ignore) { }
        }
        // день и месяц в формате выбранного языка
        String pattern = android.text.format.DateFormat.getBestDateTimePattern(
                locale, "dMMMM");
        // Formatting in the same UTC zone as the parser keeps the parsed day from shifting to a
        // neighbouring day.
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                pattern, locale);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    /// сезон = год старта зимы: напоминание «открылся» раз за сезон
    static int season(long now) {
        java.util.Calendar c = java.util.Calendar.getInstance(
                TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now * 1000);
        // MONTH is zero-based, so 9 is October. October to December of year Y give Y, and January
        // to September of year Y+1 also give Y.
        return c.get(java.util.Calendar.YEAR)
                - (c.get(java.util.Calendar.MONTH) >= 9 ? 0 : 1);
    }

    /**
     * From API 26 on, the channel is registered on every call and named with the localized title.
     * Below 26 the builder uses no channel.
     */
    private static void notify(Context c, String channelName, int n, String resort, String text) {
        android.app.NotificationManager mgr =
                (android.app.NotificationManager) c.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            mgr.createNotificationChannel(new android.app.NotificationChannel(
                    CHANNEL, channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT));
        // Tapping a notice opens MainActivity. Every notice uses the same request code 0 and the
        // same intent.
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(c, 0,
                new android.content.Intent(c, MainActivity.class),
                android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new android.app.Notification.Builder(c, CHANNEL)
                : new android.app.Notification.Builder(c);
        // The id combines the current second modulo 100000 with the per-pass counter n, so notices
        // from one pass get distinct ids. For example, a remainder of 4242 with n = 2 gives 5244.
        mgr.notify((int) (System.currentTimeMillis() / 1000 % 100000) + 1000 + n,
                b.setSmallIcon(R.drawable.ic_stat_zenbevex)
                        .setContentTitle(resort).setContentText(text)
                        .setStyle(new android.app.Notification.BigTextStyle().bigText(text))
                        .setContentIntent(open).setAutoCancel(true).build());
    }
}
