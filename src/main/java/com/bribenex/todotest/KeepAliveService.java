package com.bribenex.todotest;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 常驻前台服务：有待触发的提醒且保活开关开着时运行，通知里写着还有几条在等。
 */
public class KeepAliveService extends Service {

    private static final int NOTIF_ID = 4242;
    /**
     * Set in onStartCommand, not onCreate, so the flag turns true only once the service has
     * actually been started; volatile so a read from another thread sees the latest value.
     */
    private static volatile boolean running;

    /** 按开关和待触发提醒数，启动 / 刷新或停掉服务。 */
    static void sync(Context c) {
        Intent i = new Intent(c, KeepAliveService.class);
        if (Prefs.keepAlive(c) && !TodoStore.upcoming(c).isEmpty()) {
            try {
                // If the system refuses the start, the exception class name is logged and the
                // caller carries on without the service.
                c.startForegroundService(i);
            } catch (Exception e) {
                Prefs.log(c, "保活服务启动失败：" + e.getClass().getSimpleName());
            }
        } else {
            c.stopService(i);
        }
    }

    static boolean isRunning() {
        return running;
    }

    static boolean isIgnoringBattery(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt from battery optimisation.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        Notifier.ensureChannels(this);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, Notifier.CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("提醒守护中")
                .setContentText(TodoStore.upcoming(this).size() + " 条提醒等待触发")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        // The same notification id is used on every start, so a refresh replaces the notification
        // instead of adding another one.
        startForeground(NOTIF_ID, n);
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
