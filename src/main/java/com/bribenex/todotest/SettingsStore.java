/*
 * Stores the settings object as one JSON string in a private SharedPreferences file, together with
 * a last-updated timestamp. save stamps the current time, while adopt keeps the caller's timestamp
 * so external data retains its own update time. payload never returns null, which lets readers
 * such as ScheduleAlarm.halfEnabled build a JSONObject directly.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置本地镜像：整份 JSON 存于 SharedPreferences，附更新时间。
 */
final class SettingsStore {

    private static final String SP = "settings_v1";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_UPDATED = "updated_at";

    private SettingsStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    static String payload(Context c) {
        String s = sp(c).getString(KEY_PAYLOAD, null);
        // Empty settings read as "{}", an empty object, as everywhere else.
        return (s == null || s.trim().isEmpty()) ? "{}" : s;
    }

    static long updatedAt(Context c) {
        // 0 means the settings have never been stored.
        return sp(c).getLong(KEY_UPDATED, 0);
    }

    /** 本机写入，更新时间取当前时刻 */
    static void save(Context c, String json) {
        // A null json is stored as an empty object, so payload still reads back a valid object.
        sp(c).edit().putString(KEY_PAYLOAD, json == null ? "{}" : json)
                .putLong(KEY_UPDATED, System.currentTimeMillis()).apply();
    }

    /** 整份采纳外部数据，保留其更新时间 */
    static void adopt(Context c, String json, long updatedAt) {
        sp(c).edit().putString(KEY_PAYLOAD, json == null ? "{}" : json)
                .putLong(KEY_UPDATED, updatedAt).apply();
    }
}
