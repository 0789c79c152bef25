/*
 * Shared base for the app's screens: a static notification-permission check that any Context can
 * use, a helper that asks for POST_NOTIFICATIONS, and a layout hook that shows or hides the
 * weather backdrop according to the weatherFx preference. Subclasses decide when to call
 * askNotificationPermission; this class does not handle the permission result.
 */
package com.bribenex.todotest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

/** 四个底部页和账号页的共同基类：通知权限 + 天气动效开关。 */
public class BaseActivity extends Activity {

    private static final int REQ_NOTIF = 101;

    /** Android 13+ 看 POST_NOTIFICATIONS 是否授予；更低版本不需要这条权限。 */
    static boolean hasNotificationPermission(Context c) {
        // Below Android 13 there is no runtime grant for notifications, so the check reports true
        // without asking the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 缺通知权限时弹系统授权框（仅 Android 13+）。 */
    void askNotificationPermission() {
        if (hasNotificationPermission(this)) return;
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
    }

    @Override
    public void onContentChanged() {
        // onContentChanged runs after every setContentView, so the backdrop is looked up again
        // whenever the layout is replaced; a layout without that view returns null and is skipped.
        super.onContentChanged();
        // 天气动效关掉时，背景动画不显示
        View fx = findViewById(R.id.weatherBackdrop);
        if (fx != null) fx.setVisibility(Prefs.weatherFx(this) ? View.VISIBLE : View.GONE);
    }
}
