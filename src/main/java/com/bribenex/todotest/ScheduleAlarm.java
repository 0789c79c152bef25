/*
 * Schedules AlarmManager broadcasts to AlarmReceiver from the schedule JSON array kept by
 * ScheduleStore. There are three kinds: a 09:00 pair on each event's start day, a one-shot
 * half-hour alarm while today has events, and an on-the-hour preview while tomorrow has events.
 * rescheduleAll walks the array, arms the start-day pair for each entry that has not yet started,
 * then calls chainHalf and chainPrev, both gated by schedNotify.hourly in SettingsStore. Each
 * chain first cancels its own PendingIntents, then arms at most one new alarm. Cancellation
 * rebuilds PendingIntents with the same action and request-code formulas, so schedule/pi, halfPi
 * and chainPrev must stay in step with cancel, cancelHalf and cancelPrev.
 */
package com.bribenex.todotest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日程提醒闹钟调度（复用 ScheduleStore 本地数据 + AlarmManager）
 *  - 事件开始日 09:00 触发一次（alarmClock + setExact 双保险）
 *  - 09:00–21:30 每 30 分钟的半点提醒：单次精确闹钟链式排
 *  - 次日有日程时按整点排明日预告
 *  - 全部走 AlarmReceiver
 */
final class ScheduleAlarm {

    /**
     * pi appends the event id to this prefix, so every event gets its own action and its
     * PendingIntents never match another event's.
     */
    static final String ACTION = "com.example.todotest.SCHEDULE_FIRE.";

    /** 日程 requestCode 起点 */
    static final int BASE = 600000;
    /**
     * The exact backup alarm uses rc + OFFSET_B as its request code, so it and the alarm-clock
     * PendingIntent coexist instead of replacing each other. For rc 634567 the backup is 684567.
     */
    static final int OFFSET_B = 50000;

    /**
     * Both actions get a suffix, the slot number for half alarms and the hour for previews, so
     * each time of day has a distinct action.
     */
    static final String ACTION_HALF = "com.example.todotest.SCHEDULE_HALF_FIRE";
    static final String ACTION_PREV = "com.example.todotest.SCHEDULE_PREV_FIRE";
    /**
     * Hour bounds shared by inHalfWindow and chainPrev. Half alarms run from 09:00 to 21:30, and
     * previews run on the hours 9 through 21.
     */
    static final int HALF_FROM = 9;
    static final int HALF_TO = 21;     // 21:30 为末条
    /**
     * Offsets added to dayHash * 100 when building request codes for half and preview alarms.
     */
    private static final int HALF_RC = 780000;
    private static final int PREV_RC = 880000;

    private ScheduleAlarm() {}

    /** 事件开始日 09:00（本地） */
    static long fireAt(String date) {
        // Appends 09:00 to the YYYY-MM-DD string and parses it in the default time zone. An
        // unparsable or null date yields 0, which rescheduleAll never arms because 0 is not after
        // now.
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(date + " 09:00"));
            return c.getTimeInMillis();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** 今日区间内的事件标题，「、」连接 */
    static String todayTitles(Context c) {
        // Dates are zero-padded yyyy-MM-dd strings, so the plain string comparisons below order
        // them like calendar days.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(ScheduleStore.payload(c));
            for (int i = 0; i < arr.length(); i++) {
                // The cap is checked before appending, so the result can pass 80 characters by up
                // to one title.
                if (sb.length() >= 80) break;
                org.json.JSONObject o = arr.getJSONObject(i);
                // Entries may carry "start" or only "date". A missing "end" makes the event a
                // single day.
                String st = o.optString("start", o.optString("date", ""));
                String en = o.optString("end", st);
                if (st.isEmpty() || today.compareTo(st) < 0 || today.compareTo(en) > 0) continue;
                if (sb.length() > 0) sb.append("、");
                sb.append(o.optString("title", "日程"));
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    /* ===== 半点计时链（09:00–21:30，每半小时，开关 schedNotify.hourly；仅有今日事件才排） ===== */

    static boolean halfEnabled(Context c) {
        // This switch gates both chainHalf and chainPrev, not just the half-hour alarms.
        try {
            // A missing object, a missing key and a parse failure all mean on. Empty settings are
            // "{}".
            org.json.JSONObject sn = new org.json.JSONObject(SettingsStore.payload(c)).optJSONObject("schedNotify");
            if (sn == null) return true;
            return sn.optBoolean("hourly", true);
        } catch (Exception e) {
            return true;
        }
    }

    /** 今天区间内是否有日程 */
    static boolean hasToday(Context c) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis());
        return hasOn(c, today);
    }

    /** 某日（YYYY-MM-DD）区间内是否有日程 */
    static boolean hasOn(Context c, String date) {
        try {
            org.json.JSONArray arr = new org.json.JSONArray(ScheduleStore.payload(c));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                String st = o.optString("start", o.optString("date", ""));
                String en = o.optString("end", st);
                // An event matches when start <= date <= end, compared as strings. An entry with
                // no start never matches.
                if (!st.isEmpty() && date.compareTo(st) >= 0 && date.compareTo(en) <= 0) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    static String tomorrowStr() {
        Calendar t = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls into the next year, so the last day of a year gives the
        // first day of the next.
        t.add(Calendar.DAY_OF_YEAR, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(t.getTimeInMillis());
    }

    static boolean hasTomorrow(Context c) {
        return hasOn(c, tomorrowStr());
    }

    /** 下一个半点：分钟 <30 对齐到本时 :30，否则到下一时 :00 */
    static long nextHalf(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Seconds and milliseconds are cleared so the result is an exact :00 or :30 mark. 10:17:42
        // gives 10:30:00, and 10:45 gives 11:00.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.get(Calendar.MINUTE) < 30) {
            c.set(Calendar.MINUTE, 30);
        } else {
            c.set(Calendar.MINUTE, 0);
            // At 23:40 the hour rolls to 00:00 of the next day, and inHalfWindow then rejects it.
            c.add(Calendar.HOUR_OF_DAY, 1);
        }
        return c.getTimeInMillis();
    }

    /** 排下一个半点闹钟（先拆旧链；开关开且今天有日程才排） */
    static void chainHalf(Context c) {
        // Cancelling first leaves at most one half alarm pending. The next one is armed only when
        // chainHalf is called again.
        cancelHalf(c);
        if (!halfEnabled(c) || !hasToday(c)) return;
        long at = nextHalf(System.currentTimeMillis());
        // With nextHalf's :00/:30 results, 08:30 and 22:00 are rejected, while 09:00 and 21:30 are
        // accepted.
        if (!inHalfWindow(at)) return;     // 窗口外不排
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(at);
        int hour = t.get(Calendar.HOUR_OF_DAY), min = t.get(Calendar.MINUTE);
        // Each half hour of the day maps to a slot. For example, 10:30 is slot 21.
        int slot = hour * 2 + (min >= 30 ? 1 : 0);              // 0..47
        // For day-of-year 45 in a year ending in 5, dayHash is 455.
        int dayHash = t.get(Calendar.DAY_OF_YEAR) * 10 + (t.get(Calendar.YEAR) % 10);
        // Continuing the example, fid = 455 * 100 + 780000 + 21 = 825521. It is both the request
        // code and the "id" extra.
        int fid = dayHash * 100 + HALF_RC + slot;               // 按日+slot 取 PI
        // The fire record is cleared under the same fid the intent carries as its id.
        Prefs.clearFire(c, fid);
        PendingIntent pi = halfPi(c, fid, slot);
        try {
            // On Android 12+ without exact-alarm access, setExactAndAllowWhileIdle would throw, so
            // an inexact alarm is used and may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            Prefs.log(c, "半点链挂钟失败：" + e.getClass().getSimpleName());
        }
    }

    /** 窗口：09:00–21:30 */
    private static boolean inHalfWindow(long at) {
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(at);
        int hour = t.get(Calendar.HOUR_OF_DAY), min = t.get(Calendar.MINUTE);
        // The min > 30 test only matters in hour 21, which makes 21:30 the last accepted time.
        return hour >= HALF_FROM && hour <= HALF_TO && !(hour == HALF_TO && min > 30);
    }

    /** 明日预告：次日有日程时在下一个整点（09–21 时）排预告闹钟 */
    static void chainPrev(Context c) {
        cancelPrev(c);
        if (!halfEnabled(c) || !hasTomorrow(c)) return;
        long now = System.currentTimeMillis();
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(now);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        // Even at exactly 20:00 the alarm goes to 21:00, because the current hour has already
        // arrived.
        t.set(Calendar.MINUTE, 0);               // 总是下一整点（整点时本点已到）
        t.add(Calendar.HOUR_OF_DAY, 1);
        long at = t.getTimeInMillis();
        int hour = t.get(Calendar.HOUR_OF_DAY);
        // At 21:10 the target is 22:00, so nothing is armed. At 08:40 the target is 09:00, which
        // is armed.
        if (hour < HALF_FROM || hour > HALF_TO) return;  // 09–21 时之外不排
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int dayHash = t.get(Calendar.DAY_OF_YEAR) * 10 + (t.get(Calendar.YEAR) % 10);
        // With dayHash 455 and hour 11, fid = 45500 + 880000 + 11 = 925511.
        int fid = dayHash * 100 + PREV_RC + hour;
        Prefs.clearFire(c, fid);
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(ACTION_PREV + hour);
        i.putExtra("kind", "schedprev");
        i.putExtra("id", fid);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        // FLAG_IMMUTABLE is required for new PendingIntents on Android 12+.
        PendingIntent pi = PendingIntent.getBroadcast(c, fid, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            Prefs.log(c, "预告链挂钟失败：" + e.getClass().getSimpleName());
        }
    }

    /** 明日区间内的事件标题，「、」连接 */
    static String tomorrowTitles(Context c) {
        String tmr = tomorrowStr();
        StringBuilder sb = new StringBuilder();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(ScheduleStore.payload(c));
            for (int i = 0; i < arr.length(); i++) {
                // Uses the same cap, start/date fallback and range test as todayTitles, applied to
                // tomorrow's date.
                if (sb.length() >= 80) break;
                org.json.JSONObject o = arr.getJSONObject(i);
                String st = o.optString("start", o.optString("date", ""));
                String en = o.optString("end", st);
                if (st.isEmpty() || tmr.compareTo(st) < 0 || tmr.compareTo(en) > 0) continue;
                if (sb.length() > 0) sb.append("、");
                sb.append(o.optString("title", "日程"));
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    // 半点 PI：action 按 slot 区分，requestCode=fid（按日+slot）
    private static PendingIntent halfPi(Context c, int fid, int slot) {
        Intent i = new Intent(c, AlarmReceiver.class);
        // The slot suffix keeps each slot's intent distinct even apart from its request code.
        i.setAction(ACTION_HALF + slot);
        i.putExtra("kind", "schedhalf");
        i.putExtra("id", fid);
        return PendingIntent.getBroadcast(c, fid, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 拆半点整链（今日 slot 0..47） */
    static void cancelHalf(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Rebuilds all 48 possible PendingIntents under today's dayHash, because the armed slot is
        // not recorded anywhere.
        for (int slot = 0; slot < 48; slot++) {
            Calendar t = Calendar.getInstance();
            int dayHash = t.get(Calendar.DAY_OF_YEAR) * 10 + (t.get(Calendar.YEAR) % 10);
            am.cancel(halfPi(c, dayHash * 100 + HALF_RC + slot, slot));
        }
    }

    /** 拆预告整链（今日 0..23 时各 1 槽位，cancel 不比对 extras） */
    static void cancelPrev(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // All 24 hours are covered, which includes every hour chainPrev can arm (9 through 21).
        for (int hour = 0; hour < 24; hour++) {
            Calendar t = Calendar.getInstance();
            int dayHash = t.get(Calendar.DAY_OF_YEAR) * 10 + (t.get(Calendar.YEAR) % 10);
            Intent i = new Intent(c, AlarmReceiver.class);
            i.setAction(ACTION_PREV + hour);
            int fid = dayHash * 100 + PREV_RC + hour;
            i.putExtra("kind", "schedprev");
            i.putExtra("id", fid);
            am.cancel(PendingIntent.getBroadcast(c, fid, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    // pi：通知 id 固定为 id%300000+600000，requestCode 由调用方给出
    private static PendingIntent pi(Context c, int id, String title, int requestCode) {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction(ACTION + id);
        // The notification id keeps only id % 300000. For id 1234567 this gives 600000 + 34567 =
        // 634567.
        i.putExtra("id", BASE + (id % 300000));   // 通知 id
        i.putExtra("kind", "schedule");
        i.putExtra("title", title);
        return PendingIntent.getBroadcast(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 排日提醒：A=setAlarmClock + B=setExact 双保险 */
    static void schedule(Context c, int id, long triggerAt, String title) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The request code equals the notification id, so clearFire and the alarm-clock
        // PendingIntent share one key.
        int rc = BASE + (id % 300000);
        Prefs.clearFire(c, rc);   // 通知 id 同 rc
        try {
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                    triggerAt, null); // showIntent 给 null
            // setAlarmClock can throw SecurityException on Android 12+ without exact-alarm access.
            // That failure is logged, and the backup alarm is still attempted.
            am.setAlarmClock(info, pi(c, id, title, rc));
        } catch (Exception e) {
            Prefs.log(c, "日程 setAlarmClock 失败：" + e.getClass().getSimpleName());
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // The backup uses the same action and extras under its own request code. It falls
                // back to inexact timing when exact alarms are not allowed.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi(c, id, title, rc + OFFSET_B));
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi(c, id, title, rc + OFFSET_B));
            }
        } catch (Exception ignored) {}
    }

    /** 撤一个日程的全部闹钟（A/B 两个 PI），cancel 不比对 extras，传 null 占位 */
    static void cancel(Context c, int id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int rc = BASE + (id % 300000);
        // Both request codes must be cancelled, since each one is a separate alarm.
        am.cancel(pi(c, id, null, rc));
        am.cancel(pi(c, id, null, rc + OFFSET_B));
    }

    /** 从本地 ScheduleStore 全量重排（未来开始的日程才排），再排半点链和预告 */
    static void rescheduleAll(Context c) {
        long now = System.currentTimeMillis();
        try {
            org.json.JSONArray arr = new org.json.JSONArray(ScheduleStore.payload(c));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                String date = o.optString("start", o.optString("date", ""));
                int id = o.optInt("id", 0);
                // An entry without a nonzero id or a start date cannot get a request code or a
                // trigger time, so it is skipped.
                if (id == 0 || date.isEmpty()) continue;
                long at = fireAt(date);
                // Only entries whose start-day 09:00 is still ahead are armed. An event starting
                // today after 09:00 gets no start-day alarm.
                if (at > now) schedule(c, id, at, o.optString("title", "日程"));
            }
        } catch (Exception ignored) {}
        // The chains run even if parsing the array failed. Each chain does its own reading and
        // returns early when nothing applies.
        chainHalf(c);
        chainPrev(c);
    }
}
