/*
 * Creates the notification channels and posts reminder notifications. Channels must exist before
 * posting, so show calls ensureChannels itself. show then picks the vibrating or silent channel
 * from Prefs.sound and attaches a PendingIntent to AlarmActivity that carries the title and body.
 * When Prefs.fullScreen is set, it also uses that intent as the full-screen intent.
 */
package com.bribenex.todotest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;

/** 发提醒通知：按用户设置选振动或静音通道，以及是否全屏弹出。 */
final class Notifier {

    /** 振动：重要提醒弹出，通道本身不出声 */
    static final String CHANNEL_BUZZ = "reminder_buzz_v1";
    /** 静音：同样的弹窗，但不响铃不振动 */
    static final String CHANNEL_QUIET = "reminder_quiet_v1";
    /** 前台服务常驻通知用的通道（IMPORTANCE_MIN）。 */
    static final String CHANNEL_SERVICE = "keepalive_v1";

    private Notifier() {}

    static void ensureChannels(Context context) {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Each channel is created only when absent; once it exists, this code leaves its settings
        // alone.
        if (nm.getNotificationChannel(CHANNEL_BUZZ) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_BUZZ,
                    "重要提醒（振动）", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("弹横幅并振动，不出声音");
            ch.enableLights(true);
            ch.enableVibration(true);
            // Times are in milliseconds: no delay, vibrate 380, pause 220, vibrate 380.
            ch.setVibrationPattern(new long[]{0, 380, 220, 380});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 通道本身不播声
            ch.setSound(null, null);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Sound stays null; this call only attaches notification-usage audio attributes.
            ch.setSound(null, attrs);
            nm.createNotificationChannel(ch);
        }

        // 旧版的响铃通道：去掉声音
        NotificationChannel old = nm.getNotificationChannel("reminder_loud_v1");
        // If a channel with this id exists on the device, its sound is cleared and the channel is
        // submitted again; any exception is ignored so startup continues.
        if (old != null) {
            try {
                old.setSound(null, null);
                nm.createNotificationChannel(old);
            } catch (Exception ignore) {}
        }

        // Lowest importance, with no sound, vibration or badge, for the persistent service
        // notification.
        if (nm.getNotificationChannel(CHANNEL_SERVICE) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_SERVICE,
                    "提醒守护（常驻）", NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("有待办时显示，保证提醒能被准时触发");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        if (nm.getNotificationChannel(CHANNEL_QUIET) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_QUIET,
                    "重要提醒（静音）", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("弹横幅，但不响铃不振动");
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }

    static void show(Context context, String title, String body, int id) {
        ensureChannels(context);
        // Both settings are read when the notification is posted, so a change applies to the next
        // reminder without recreating channels.
        boolean sound = Prefs.sound(context);
        boolean fullScreen = Prefs.fullScreen(context);

        Intent fs = new Intent(context, AlarmActivity.class);
        fs.putExtra("title", title);
        fs.putExtra("text", body);
        fs.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(context, 70000 + id, fs,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(context,
                sound ? CHANNEL_BUZZ : CHANNEL_QUIET)
                .setSmallIcon(R.drawable.ic_notify)
                .setLargeIcon(NotifIcon.large(context))
                .setColor(0xFF7C3AED)                 // 和大图标渐变同色
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(fullScreen ? Notification.CATEGORY_ALARM : Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pi);

        if (sound) {
            // 振动提醒
            b.setVibrate(new long[]{0, 380, 220, 380});
            b.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            // 显式关掉振动和默认效果
            b.setVibrate(new long[]{0});
            // With sound off, a zero-length pattern and no defaults keep the notification itself
            // from vibrating.
            b.setDefaults(0);
        }

        // The same PendingIntent serves both the tap and the full-screen launch; true marks it as
        // high priority.
        if (fullScreen) {
            // 全屏弹出提醒页
            b.setFullScreenIntent(pi, true);
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(id, b.build());
    }
}
