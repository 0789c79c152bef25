package com.bribenex.todotest;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 通知测试 + 自启动引导。
 */
public class TestActivity extends BaseActivity {

    /**
     * Fixed notification id that fireNow passes to Notifier.show for every manual test
     * notification.
     */
    static final int ID_MANUAL = 9001;

    private TextView tvStatus;
    private TextView tvLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        tvStatus = findViewById(R.id.tvStatus);
        tvLog = findViewById(R.id.tvLog);

        // Channels are set up before any button can reach Notifier.show.
        Notifier.ensureChannels(this);
        BottomNav.bind(this, R.id.navTest);

        findViewById(R.id.btnAutostart).setOnClickListener(v -> openAutostart());
        findViewById(R.id.btnPermission).setOnClickListener(v -> openPermissionPages());
        findViewById(R.id.btnBattery).setOnClickListener(v -> requestIgnoreBattery());
        findViewById(R.id.btnVoiceProbe).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("语音识别能力")
                        .setMessage(VoiceInput.probe(this))
                        .setPositiveButton("知道了", null)
                        .show());
        findViewById(R.id.btnClearLog).setOnClickListener(v -> {
            Prefs.clearLog(this);
            refresh();
        });
        findViewById(R.id.btnFireNow).setOnClickListener(v -> fireNow());
        findViewById(R.id.btnIn10s).setOnClickListener(v -> scheduleTest(10));
        findViewById(R.id.btnIn60s).setOnClickListener(v -> scheduleTest(60));
        findViewById(R.id.btnSelfCheck).setOnClickListener(v -> selfCheck());

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // checkMissed runs first, so the report and log that refresh reads come after it.
        Diagnostics.checkMissed(this);
        refresh();
    }

    /**
     * Rereads both texts from storage instead of patching them, so every caller sees the state
     * after its own writes.
     */
    private void refresh() {
        tvStatus.setText(Diagnostics.report(this));
        tvLog.setText(Prefs.logText(this));
    }

    /** 立刻弹一条通知 —— 最快验证源头是不是通的。 */
    private void fireNow() {
        Notifier.show(this, "测试通知",
                "看到这条横幅，说明通知权限和横幅开关都是通的。", ID_MANUAL);
        Prefs.log(this, "手动发了一条测试通知");
        Toast.makeText(this, "已发出，注意看屏幕顶部", Toast.LENGTH_SHORT).show();
        refresh();
    }

    /** 走和真任务一模一样的调度链：现在 + N 秒。 */
    private void scheduleTest(int seconds) {
        // The 1000L keeps the multiply in long arithmetic; for 60 seconds this gives now plus
        // 60000 ms.
        long at = System.currentTimeMillis() + seconds * 1000L;
        String title = "测试提醒 · " + TodoStore.describeTime(at);
        int id = TodoStore.add(this, title, at);
        // Scheduled exactly as a real task would be; the returned policy string is only logged
        // below.
        String policy = AlarmScheduler.schedule(this, id, at, title);
        KeepAliveService.sync(this);
        Prefs.log(this, "测试提醒已登记，id=" + id + "，" + seconds + " 秒后 · " + policy);
        Toast.makeText(this, seconds + " 秒后触发，现在可以把 App 划掉",
                Toast.LENGTH_LONG).show();
        refresh();
    }

    private void selfCheck() {
        // The one-minute reminder is registered before the dialog opens, so the minute has already
        // started while the steps are read.
        scheduleTest(60);
        new AlertDialog.Builder(this)
                .setTitle("自检步骤")
                .setMessage("已登记一条 1 分钟后的提醒。接下来：\n\n"
                        + "1. 从最近任务把 Helper 划掉\n"
                        + "2. 回桌面正常用手机，不用锁屏\n"
                        + "3. 等 1 分钟，看有没有亮屏 + 横幅\n"
                        + "4. 回来翻下面的运行日志\n\n"
                        + "日志里出现「✓ 收到触发」= 闹钟通了，问题只在通知设置；\n"
                        + "出现「✗ 错过」= 到点没把进程叫醒，去开自启动。")
                .setPositiveButton("知道了", null)
                .show();
    }

    // ---------------- 保活接口 ----------------

    /**
     * vivo / iQOO 各版本的自启动页面，按顺序尝试。
     */
    private static final String[][] AUTOSTART_ACTIONS = {
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
    };

    private void openAutostart() {
        // Each row is {package, activity class}. Rows are tried in array order, and the first one
        // that starts ends the method.
        for (String[] t : AUTOSTART_ACTIONS) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(t[0], t[1]));
                // A component this device lacks makes startActivity throw; the catch then moves on
                // to the next row.
                startActivity(i);
                Toast.makeText(this, "在列表里找到「Helper」并允许自启动", Toast.LENGTH_LONG).show();
                return;
            } catch (Exception ignore) {
                // 这台机型没这个页面 / 版本名不同，试下一个
            }
        }
        // Reached only when every row failed; the app details page is the fallback.
        Toast.makeText(this, "没找到自启动页，请在 i管家 → 应用管理 → 自启动 里手动允许", Toast.LENGTH_LONG).show();
        openAppDetail();
    }

    /**
     * Opens this app's system details page through a package: URI. If starting it throws, a toast
     * asks the user to find the app by hand.
     */
    private void openAppDetail() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "请手动在系统设置里找到本应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 把自己加入电池优化白名单；已在白名单里则只提示。
     */
    private void requestIgnoreBattery() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        String pkg = getPackageName();

        // A null PowerManager skips this check and goes straight to the request intent.
        if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
            Toast.makeText(this, "已经在电池优化白名单里了", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The per-app request dialog is tried first. If starting it throws, the general
            // optimization list is opened instead, and if that also throws, only a toast is shown.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + pkg));
            startActivity(i);
        } catch (Exception e) {
            try {
                // 直接请求打不开时，退到列表页手动点
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e2) {
                Toast.makeText(this, "请手动在设置里把本应用加入电池优化白名单", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openPermissionPages() {
        // 按症状跳转：先看通知开关和权限，再看精确闹钟
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as notifications enabled, so the decision then
        // rests on the permission check alone.
        boolean master = nm == null || nm.areNotificationsEnabled();
        boolean permitted = hasNotificationPermission(this);
        boolean exact = AlarmScheduler.canExact(this);

        try {
            // Checks run in a fixed order: the notification switch or permission first, then exact
            // alarms on API 31 and later, otherwise the notification page to check its level. For
            // example, with notifications on and exact alarms off on API 30, the last branch runs,
            // because the exact-alarm page exists only from API 31.
            if (!master || !permitted) {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
                Toast.makeText(this, "打开通知，并把「横幅」设为允许", Toast.LENGTH_LONG).show();
            } else if (!exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 精确闹钟没开，闹钟一样不准时
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
                Toast.makeText(this, "允许「闹钟和提醒」权限", Toast.LENGTH_LONG).show();
            } else {
                // 权限都开着，再确认通知级别
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
                Toast.makeText(this, "确认通知级别不是「静默」", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Catches a failed start from any of the three branches.
            Toast.makeText(this, "无法跳转，请手动在系统设置里找", Toast.LENGTH_LONG).show();
        }
    }
}
