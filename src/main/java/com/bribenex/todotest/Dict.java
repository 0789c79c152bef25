/*
 * Looks up text in a dictionary: it builds a GET URL with the text URL-encoded as q, sends it
 * through Cloud.request without a token, and returns the parsed JSON or an error message on the
 * activity's UI thread.
 */
package com.bribenex.todotest;

import android.app.Activity;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 词典查询：后台线程请求词典服务（地址取系统属性 helper.dict.url），回主线程给结果。
 */
final class Dict {

    interface Callback { void onResult(JSONObject result); void onError(String message); }

    private Dict() {}

    static void translate(Activity a, String text, Callback cb) {
        new Thread(() -> {
            try {
                String url = System.getProperty("helper.dict.url", "http://localhost:8789")
                        + "/lookup?q=" + URLEncoder.encode(text, "UTF-8");
                JSONObject r = new JSONObject(Cloud.request("GET", url, null, null));
                a.runOnUiThread(() -> cb.onResult(r));
            } catch (Exception e) {
                // An exception without a message is reported by its class name, so onError never
                // receives null.
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                a.runOnUiThread(() -> cb.onError(m));
            }
        }, "dict").start();
    }
}
