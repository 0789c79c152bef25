/*
 * Full-screen reminder page that shows over the lock screen and turns the display on. It displays
 * the `title` and `text` intent extras with fallbacks. The OK button asks to dismiss the keyguard,
 * clears the app's notifications and closes the page.
 */
package com.bribenex.todotest;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 铃响时覆盖在锁屏之上的「闹钟式」界面。
 * 通过 setShowWhenLocked + setTurnScreenOn 顶过锁屏。
 * 按下确认按钮关闭。
 */
public class AlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);

        // 锁住的时候也显示，并点亮屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27 and up use the activity methods. Older versions fall back to the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_alarm);

        String title = getIntent().getStringExtra("title");
        // The `text` extra fills the time label, and a missing value leaves the label blank.
        String time = getIntent().getStringExtra("text");
        ((TextView) findViewById(R.id.tvAlarmTitle)).setText(title == null || title.isEmpty() ? "待办提醒" : title);
        ((TextView) findViewById(R.id.tvAlarmTime)).setText(time == null ? "" : time);

        findViewById(R.id.btnAlarmOk).setOnClickListener(v -> {
            // 顺手请求解锁（不强制，交给用户）
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) km.requestDismissKeyguard(this, null);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes every notification this app has posted, not just the one for this reminder.
            if (nm != null) nm.cancelAll();     // 一并清掉所有通知
            finish();
        });
    }
}
