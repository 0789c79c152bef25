/*
 * Keeps the vault as one JSON array string plus a timestamp in its own preferences file. save
 * stamps the current time for local edits, and adopt stores the caller's timestamp for synced or
 * merged results.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保险库的存储层。
 *
 * 存的是整个数组的 json 串，这里只管落盘。
 */
final class VaultStore {

    private static final String SP = "vault_v1";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_UPDATED = "updated_at";

    private VaultStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    static String payload(Context c) {
        String s = sp(c).getString(KEY_PAYLOAD, null);
        // Missing or blank data reads as an empty array, and both writers store "[]" for null, so
        // readers get "[]" rather than null or blank.
        return (s == null || s.trim().isEmpty()) ? "[]" : s;
    }

    static long updatedAt(Context c) {
        return sp(c).getLong(KEY_UPDATED, 0L);
    }

    /** 本机主动改了。盖一个当前时间，让对端判得出谁是新的一方。 */
    static void save(Context c, String json) {
        sp(c).edit()
                .putString(KEY_PAYLOAD, json == null ? "[]" : json)
                .putLong(KEY_UPDATED, System.currentTimeMillis())
                .apply();
    }

    /** 采纳对端或合并产生的结果，时间戳用传入的那个。 */
    static void adopt(Context c, String json, long updatedAt) {
        // Unlike UsageStore.adopt, nothing here compares against the stored timestamp; the caller
        // decides which version wins.
        sp(c).edit()
                .putString(KEY_PAYLOAD, json == null ? "[]" : json)
                .putLong(KEY_UPDATED, updatedAt)
                .apply();
    }
}
