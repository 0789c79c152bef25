/*
 * Caches the latest usage JSON received from the other side together with its timestamp. adopt
 * takes a version only when its stamp is newer than the stored one, and payload returns an empty
 * string when nothing usable is stored.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 把对端推过来的使用情况存起来给界面看。
 */
final class UsageStore {

    private static final String SP = "usage_v1";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_UPDATED = "updated_at";

    private UsageStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /** 当前缓存的使用数据 JSON；从没收到过返回空串。 */
    static String payload(Context c) {
        String s = sp(c).getString(KEY_PAYLOAD, null);
        return (s == null || s.trim().isEmpty()) ? "" : s;
    }

    static long updatedAt(Context c) {
        return sp(c).getLong(KEY_UPDATED, 0L);
    }

    /** 采纳对端发来的一版使用数据。返回是否真的替换了 —— 没换不用重画界面。 */
    static boolean adopt(Context c, String json, long updatedAt) {
        // Blank input never replaces the cache, so payload keeps its last value.
        if (json == null || json.trim().isEmpty()) return false;
        // 不比本地新的版本不采纳
        if (updatedAt > 0 && updatedAt <= updatedAt(c)) return false;
        sp(c).edit()
                .putString(KEY_PAYLOAD, json)
                .putLong(KEY_UPDATED, updatedAt)
                .apply();
        return true;
    }
}
