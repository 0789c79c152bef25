package com.bribenex.todotest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 同一件事注册两条闹钟：
 *  1) setAlarmClock —— 走「闹钟」通路；
 *  2) setExactAndAllowWhileIdle —— 没有精确闹钟权限时退回 setAndAllowWhileIdle。
 */
final class AlarmScheduler {

    /**
     * Request-code offset for the second path; for example, id 7 uses 7 and 50007.
     */
    private static final int OFFSET_B = 50000;

    private AlarmScheduler() {}

    /** 是否拿到了「精确闹钟」权限（Android 12+）。 */
    static boolean canExact(Context ctx) {
        // Before Android 12 there is no exact-alarm permission to hold.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // 安全起见，am 为 null 时拿不到权限，返回 false 让调用方走不精确兜底
        return am != null && am.canScheduleExactAlarms();
    }

    private static PendingIntent firePi(Context ctx, int id, String title, int reqCode) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction("com.bribenex.todotest.FIRE." + id);
        i.putExtra("id", id);
        i.putExtra("title", title);
        return PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent showPi(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, 100000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 注册触发。返回通道说明，给调试日志看。 */
    static String schedule(Context ctx, int id, long triggerAt, String title) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return "失败：AlarmManager 不可用";
        // Clears the fired mark so a re-armed id can fire again after an earlier trigger consumed
        // it.
        Prefs.clearFire(ctx, id);
        StringBuilder how = new StringBuilder();

        // 通道A：闹钟级
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showPi(ctx)),
                    firePi(ctx, id, title, id));
            how.append("闹钟级");
        } catch (Exception e) {
            // A failure on path A is only logged, and path B is still attempted.
            Prefs.log(ctx, "setAlarmClock 失败：" + e.getClass().getSimpleName());
        }

        // 通道B：有权限走精确，没权限退回不精确
        try {
            if (canExact(ctx)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt,
                        firePi(ctx, id, title, OFFSET_B + id));
                how.append(how.length() > 0 ? " + 精确闹钟" : "精确闹钟");
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt,
                        firePi(ctx, id, title, OFFSET_B + id));
                how.append(how.length() > 0 ? " + 不精确（缺权限）"
                        : "不精确（缺精确闹钟权限）");
            }
        } catch (SecurityException e) {
            how.append(how.length() > 0 ? " + 精确闹钟被拒" : "精确闹钟被拒");
        }
        return how.length() == 0 ? "失败：两条通道都没注册上" : how.toString();
    }

    static void cancel(Context ctx, int id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancel matching ignores extras, so a null title still finds the intents armed with a
        // real one.
        am.cancel(firePi(ctx, id, null, id));
        am.cancel(firePi(ctx, id, null, OFFSET_B + id));
    }

    /** 重新注册所有即将到点的待办。 */
    static void rescheduleAll(Context ctx) {
        for (Todo t : TodoStore.upcoming(ctx)) {
            schedule(ctx, t.id, t.remindAt, t.title);
        }
    }
}
