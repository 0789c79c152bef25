/*
 * Hosts the H5 mode: a WebView with JavaScript enabled loads the bundled page, and a HybridBridge
 * is exposed to it under the bridge's name. The bridge asks for permissions through askPermission
 * and gets the answer back in onPermissionResult. callJs lets it push code into the page from any
 * thread. Only one request is tracked at a time, through asking.
 */
package com.bribenex.todotest;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

/** H5 模式：WebView 加载 assets 里的页面，页面经 Native 桥驱动 App。 */
public class HybridActivity extends Activity {

    private static final int REQ_PERM = 501;

    private WebView web;
    private HybridBridge bridge;
    /** 正在请求的权限种类：notif / voice / locate */
    private String asking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hybrid);
        web = findViewById(R.id.web);
        web.getSettings().setJavaScriptEnabled(true);
        bridge = new HybridBridge(this);
        web.addJavascriptInterface(bridge, HybridBridge.NAME);
        web.loadUrl("file:///android_asset/hybrid.html");
    }

    /** 在页面里执行一段 JS；任何线程都可以调用。 */
    void callJs(String code) {
        runOnUiThread(() -> web.evaluateJavascript(code, null));
    }

    void askPermission(String kind) {
        // Any kind other than notif or voice, including null or an unknown string, requests coarse
        // location.
        String p = "notif".equals(kind) ? Manifest.permission.POST_NOTIFICATIONS
                : "voice".equals(kind) ? Manifest.permission.RECORD_AUDIO
                : Manifest.permission.ACCESS_COARSE_LOCATION;
        runOnUiThread(() -> {
            // asking is set on the UI thread just before the request, so the result reports this
            // kind; a second request made before the first returns overwrites it.
            asking = kind;
            requestPermissions(new String[]{ p }, REQ_PERM);
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_PERM) return;
        // An empty result array, which the system gives when the request is cancelled, counts as
        // denied.
        bridge.onPermissionResult(asking,
                res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        web.destroy();
        super.onDestroy();
    }
}
