/*
 * Wraps one private SharedPreferences file for feature switches, a profile string, per-table sync
 * timestamps, a rolling debug log and two id sets used for once-only behaviour. Each getter and
 * setter pair shares one key constant, and every write goes through apply(), so the disk write is
 * asynchronous. The id sets are replaced with fresh copies and are never mutated in place.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** 极简 SharedPreferences 封装 —— 各设置开关 + 调试日志（只留最近若干行） */
final class Prefs {
    private static final String SP = "prefs";
    private static final String KEY_FULLSCREEN = "fullscreen";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_KEEPALIVE = "keepalive";
    private static final String KEY_WEATHER_FX = "weather_fx";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_BLOB_PUSH = "blob_pushed_"; // + 表名
    private static final String KEY_BLOB_PULL = "blob_pull_"; // + 表名
    private static final String KEY_FIRED = "fired"; // 已响 id 集合（幂等）
    private static final String KEY_MISSED = "missed_logged"; // 已记漏播 id
    private static final String KEY_LOG = "log";
    /**
     * Caps the log, which log() keeps newest-first so truncation drops the oldest lines.
     */
    private static final int LOG_LINES = 40;

    private Prefs() {}

    /**
     * Called on every access; the framework caches the instance per file name, so repeated lookups
     * are cheap.
     */
    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 沉浸全屏开关，默认关 */
    static boolean fullScreen(Context c) {
        return sp(c).getBoolean(KEY_FULLSCREEN, false);
    }

    static void setFullScreen(Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_FULLSCREEN, v).apply();
    }

    /** 响铃声开关，默认开 */
    static boolean sound(Context c) {
        return sp(c).getBoolean(KEY_SOUND, true);
    }

    static void setSound(Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_SOUND, v).apply();
    }

    /** 保活开关，默认开 */
    static boolean keepAlive(Context c) {
        return sp(c).getBoolean(KEY_KEEPALIVE, true);
    }

    static void setKeepAlive(Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_KEEPALIVE, v).apply();
    }

    /** 天气动效开关，默认开 */
    static boolean weatherFx(Context c) {
        return sp(c).getBoolean(KEY_WEATHER_FX, true);
    }

    static void setWeatherFx(Context c, boolean v) {
        sp(c).edit().putBoolean(KEY_WEATHER_FX, v).apply();
    }

    static void setProfile(Context c, String v) {
        sp(c).edit().putString(KEY_PROFILE, v).apply();
    }

    static String profile(Context c) {
        // Returns a fixed placeholder label until setProfile has stored a value.
        return sp(c).getString(KEY_PROFILE, "未注册");
    }

    /** 追加一行调试日志，自带时间戳，只留最近 40 行 */
    static void log(Context c, String msg) {
        // Uses the device time zone and omits the year, so lines from different years are
        // indistinguishable.
        String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String old = sp(c).getString(KEY_LOG, "");
        String line = ts + "  " + msg;
        // The new line is prepended. For example, 40 stored lines plus one new line give 41 after
        // the split; the loop keeps indices 0–39, dropping the oldest line at the end.
        String joined = line + (old.isEmpty() ? "" : "\n" + old);
        // A msg that contains newlines splits into several lines here, and each of them counts
        // toward the cap.
        String[] arr = joined.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(arr.length, LOG_LINES); i++) {
            if (i > 0) sb.append('\n');
            sb.append(arr[i]);
        }
        sp(c).edit().putString(KEY_LOG, sb.toString()).apply();
    }

    /** 该表记下的推送时间戳（0 = 没推过） */
    static long blobPushed(Context c, String table) {
        return sp(c).getLong(KEY_BLOB_PUSH + table, 0);
    }

    static void setBlobPushed(Context c, String table, long at) {
        sp(c).edit().putLong(KEY_BLOB_PUSH + table, at).apply();
    }

    /** 该表记下的拉取时间戳（0 = 没拉过） */
    static long blobPulled(Context c, String table) {
        return sp(c).getLong(KEY_BLOB_PULL + table, 0);
    }

    static void setBlobPulled(Context c, String table, long at) {
        sp(c).edit().putLong(KEY_BLOB_PULL + table, at).apply();
    }

    static String logText(Context c) {
        String s = sp(c).getString(KEY_LOG, "");
        // A missing log and an empty log both show the placeholder text instead of a blank.
        return s.isEmpty() ? "（暂无记录）" : s;
    }

    static void clearLog(Context c) {
        sp(c).edit().remove(KEY_LOG).apply();
    }

    /** 幂等：首次记录返回 true；重复返回 false */
    static boolean consumeFire(Context c, int id) {
        return addToSet(c, KEY_FIRED, String.valueOf(id));
    }

    /** 重新布防：清掉该 id 的已响记录，新的一次布防还能响一次 */
    static void clearFire(Context c, int id) {
        // Returns early so that no write happens when the id was never recorded.
        Set<String> cur = sp(c).getStringSet(KEY_FIRED, null);
        if (cur == null || !cur.contains(String.valueOf(id))) return;
        // Copies the set first, because the set returned by getStringSet must not be modified, and
        // editing it in place may not be persisted.
        Set<String> next = new HashSet<>(cur);
        next.remove(String.valueOf(id));
        sp(c).edit().putStringSet(KEY_FIRED, next).apply();
    }

    /**
     * Only reads the set; unlike consumeFire, it does not record the id.
     */
    static boolean wasFired(Context c, int id) {
        Set<String> s = sp(c).getStringSet(KEY_FIRED, null);
        return s != null && s.contains(String.valueOf(id));
    }

    /** 每条漏播最多记一次 */
    static boolean markMissedOnce(Context c, int id) {
        return addToSet(c, KEY_MISSED, String.valueOf(id));
    }

    /**
     * Returns true only when val was absent and has now been stored. For example, with {"3"}
     * stored, adding "3" returns false and nothing is written.
     */
    private static boolean addToSet(Context c, String key, String val) {
        SharedPreferences p = sp(c);
        Set<String> cur = p.getStringSet(key, null);
        // Starts from an empty set when the key is missing, so the first call on a fresh install
        // adds the value and returns true.
        Set<String> next = new HashSet<>(cur != null ? cur : new HashSet<>());
        if (!next.add(val)) return false;
        p.edit().putStringSet(key, next).apply();
        return true;
    }
}
