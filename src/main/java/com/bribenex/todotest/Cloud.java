/*
 * HTTP client for the cloud backend, built from static methods over one request helper. Sign-up
 * takes two calls: sendCode returns a verificationId, and verifyAndSignUp must send it back with
 * the mailed code. Both sign-up and signIn go through auth, which stores the returned token and
 * the email in the cloud_v1 preferences. Every data call reads that token and throws if none is
 * stored, and every call ends in request, which turns any status of 300 or more into an exception.
 * Methods that take a callback do their work on their own thread and post the result to the main
 * looper; data methods block their caller.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端后端的客户端：邮箱验证码注册 / 密码登录，登录后按用户读写 todos 行和各 blob 表。
 * 地址取系统属性 helper.cloud.url。会话（token + 邮箱）存在 SharedPreferences。
 * 带回调的方法在后台线程请求、回主线程作答；CloudSync 在自己的线程里直接调用的那些失败时抛异常。
 */
final class Cloud {

    /**
     * existingUser comes from the response's "existing" flag, which lets the page tell the user
     * the address is already registered.
     */
    interface CodeSent { void onSent(String verificationId, boolean existingUser); void onFail(String message); }

    interface Done { void onOk(); void onFail(String message); }

    private static final String SP = "cloud_v1";
    private static final String KEY_TOKEN = "token", KEY_EMAIL = "email";
    /**
     * Bound to the main looper, so callbacks from the worker threads always arrive on the UI
     * thread, whichever thread started the call.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Cloud() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static String base() {
        // The property is read on every call, so changing it takes effect on the next request; the
        // tests point it at an unreachable host this way.
        return System.getProperty("helper.cloud.url", "http://localhost:8787");
    }

    static boolean signedIn(Context c) {
        // Being signed in means only that a token is stored locally; the server is not asked
        // whether it is still valid.
        return sp(c).getString(KEY_TOKEN, null) != null;
    }

    static String email(Context c) {
        return sp(c).getString(KEY_EMAIL, "");
    }

    static void signOut(Context c) {
        // Token and email are removed together; apply updates the in-memory preferences at once,
        // so signedIn turns false immediately.
        sp(c).edit().remove(KEY_TOKEN).remove(KEY_EMAIL).apply();
    }

    // ---------------- 账号 ----------------

    static void sendCode(Context ctx, String email, CodeSent cb) {
        new Thread(() -> {
            try {
                // Sent without a token; verificationId and existing are read with opt, so missing
                // fields become an empty string and false instead of an error.
                JSONObject r = new JSONObject(request("POST", base() + "/auth/code", null,
                        new JSONObject().put("email", email).toString()));
                MAIN.post(() -> cb.onSent(r.optString("verificationId"), r.optBoolean("existing")));
            } catch (Exception e) {
                // The message is built on the worker thread first, so the posted lambda captures a
                // finished string.
                String m = CloudSync.describe(e);
                MAIN.post(() -> cb.onFail(m));
            }
        }, "cloud-code").start();
    }

    static void signIn(Context ctx, String email, String password, Done cb) {
        auth(ctx, "/auth/signin", new JSONObject(), email, password, cb);
    }

    static void verifyAndSignUp(Context ctx, String email, String password, String verificationId,
                                String code, Done cb) {
        JSONObject body = new JSONObject();
        try {
            // The keys are constants, so put cannot fail here; the checked JSONException still has
            // to be caught.
            body.put("verificationId", verificationId).put("code", code);
        } catch (Exception ignored) { }
        auth(ctx, "/auth/signup", body, email, password, cb);
    }

    /** 登录和注册共用：成功时记下 token 和邮箱。 */
    private static void auth(Context ctx, String path, JSONObject body, String email,
                             String password, Done cb) {
        // The application context is used so that the worker thread does not keep the calling
        // activity alive.
        Context c = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                // Email and password are added to the caller's body, so the sign-up fields
                // verificationId and code travel in the same object.
                body.put("email", email).put("password", password);
                JSONObject r = new JSONObject(request("POST", base() + path, null, body.toString()));
                // getString throws when the response has no token, and that sends the flow to
                // onFail with nothing stored; commit writes synchronously, so the token is saved
                // before onOk is posted.
                sp(c).edit().putString(KEY_TOKEN, r.getString("token"))
                        .putString(KEY_EMAIL, email).commit();
                MAIN.post(cb::onOk);
            } catch (Exception e) {
                String m = CloudSync.describe(e);
                MAIN.post(() -> cb.onFail(m));
            }
        }, "cloud-auth").start();
    }

    // ---------------- 数据（调用方在后台线程，失败抛异常） ----------------

    static JSONArray selectAll(Context c, String query) throws Exception {
        // The query is appended as given after /rest/, so callers pass the table name together
        // with any filter or select string.
        return new JSONArray(request("GET", base() + "/rest/" + query, token(c), null));
    }

    static void upsertTodo(Context c, JSONObject row) throws Exception {
        // on_conflict=client_uid makes the server replace the row that has the same client_uid
        // instead of adding a second one.
        request("POST", base() + "/rest/todos?on_conflict=client_uid", token(c), row.toString());
    }

    /** 云端那行标记为已删除，其它设备同步时据此删掉本地那条。 */
    static void deleteTodo(Context c, String uid) throws Exception {
        // A deletion is an ordinary upsert that carries deleted set to true and the current time
        // as updated_at.
        upsertTodo(c, new JSONObject().put("client_uid", uid).put("deleted", true)
                .put("updated_at", System.currentTimeMillis()));
    }

    static JSONObject fetchVault(Context c) throws Exception { return fetch(c, "vault"); }

    static JSONObject fetchLedger(Context c) throws Exception { return fetch(c, "ledger"); }

    static JSONObject fetchSchedule(Context c) throws Exception { return fetch(c, "schedule"); }

    static JSONObject fetchSettings(Context c) throws Exception { return fetch(c, "settings"); }

    static JSONObject fetchUsage(Context c) throws Exception { return fetch(c, "usage"); }

    static void pushVault(Context c, String payload, long updatedAt) throws Exception {
        push(c, "vault", payload, updatedAt);
    }

    static void pushLedger(Context c, String payload, long updatedAt) throws Exception {
        push(c, "ledger", payload, updatedAt);
    }

    static void pushSchedule(Context c, String payload, long updatedAt) throws Exception {
        push(c, "schedule", payload, updatedAt);
    }

    static void pushSettings(Context c, String payload, long updatedAt) throws Exception {
        push(c, "settings", payload, updatedAt);
    }

    /** 该用户在这张表里的那一行 {payload, updated_at}；没有返回 null。 */
    private static JSONObject fetch(Context c, String table) throws Exception {
        JSONArray rows = selectAll(c, table + "?select=payload,updated_at");
        // Only the first row is used, because each user has at most one row in a blob table.
        return rows.length() == 0 ? null : rows.getJSONObject(0);
    }

    private static void push(Context c, String table, String payload, long updatedAt) throws Exception {
        // The payload is already a JSON string and is placed inside the body as a string value, so
        // the blob travels as text and is not parsed.
        request("POST", base() + "/rest/" + table, token(c),
                new JSONObject().put("payload", payload).put("updated_at", updatedAt).toString());
    }

    private static String token(Context c) throws Exception {
        String t = sp(c).getString(KEY_TOKEN, null);
        // The message is the text that reaches the user; the tests expect it in CloudSync's
        // onError when nobody is signed in.
        if (t == null) throw new Exception("还没有登录");
        return t;
    }

    /** 发一次 HTTP 请求，返回响应体；非 2xx 时抛出，消息取响应里的 message。 */
    static String request(String method, String url, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // With a 10-second limit on connecting and on reading, a dead server makes the call fail
        // instead of blocking the thread indefinitely.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // For an error status the body is read from the error stream, which can be null; the
            // text is then empty.
            InputStream in = code < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) { i.transferTo(bo); }
            String text = bo.toString("UTF-8");
            if (code >= 300) {
                String m = "服务返回 " + code;
                // If the error body is JSON with a message, that message replaces the default; any
                // other body keeps the default, so a 502 with an HTML page gives "服务返回 502".
                try { m = new JSONObject(text).optString("message", m); } catch (Exception ignored) { }
                throw new Exception(m);
            }
            return text;
        } finally {
            // disconnect is in finally, so the connection is released both when a value is
            // returned and when an exception is thrown.
            conn.disconnect();
        }
    }
}
