/*
 * Plain record of one task that converts to a JSON string and back for storage. toJson and
 * fromJson cover the same seven fields, and fromJson fills in defaults so partial records still
 * load.
 */
package com.bribenex.todotest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条任务。id 是本机自增的短整数；跨设备识别靠 UUID（uid）。
 */
final class Todo {
    int id;
    String uid;
    String title;
    long remindAt;   // 0 表示未设置提醒
    boolean done;
    long createdAt;
    long updatedAt;

    /**
     * updatedAt starts equal to createdAt; uid is not set here, so callers assign it.
     */
    Todo(int id, String title, long remindAt, boolean done, long createdAt) {
        this.id = id;
        this.title = title;
        this.remindAt = remindAt;
        this.done = done;
        this.createdAt = createdAt;
        this.updatedAt = createdAt;
    }

    boolean hasReminder() {
        return remindAt > 0;
    }

    /**
     * Exceptions from put are swallowed, so the string holds whatever fields were written before a
     * failure.
     */
    String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("uid", uid);
            o.put("title", title);
            o.put("remindAt", remindAt);
            o.put("done", done);
            o.put("createdAt", createdAt);
            o.put("updatedAt", updatedAt);
        } catch (JSONException ignored) {
        }
        return o.toString();
    }

    static Todo fromJson(String s) {
        try {
            JSONObject o = new JSONObject(s);
            Todo t = new Todo(o.optInt("id"), o.optString("title"), o.optLong("remindAt"),
                    o.optBoolean("done"), o.optLong("createdAt"));
            // A missing or an empty uid both become null, so callers need to test only for null.
            t.uid = o.optString("uid", null);
            if (t.uid != null && t.uid.isEmpty()) t.uid = null;
            // 没有 updatedAt 的数据用创建时间顶上
            t.updatedAt = o.optLong("updatedAt", t.createdAt);
            return t;
        } catch (JSONException e) {
            return null;
        }
    }
}
