/*
 * Turns the screen on briefly by acquiring a bright screen wake lock that forces wake-up, and
 * relies on its timeout for release instead of an explicit release call. Failures are logged
 * through Prefs.log rather than thrown.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.os.PowerManager;

/**
 * 唤醒屏幕用的小工具。
 * 申请一个带超时的亮屏锁，6 秒后自动释放。
 */
final class WakeUp {

    private WakeUp() {}

    static void wake(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            PowerManager.WakeLock lock =
                    pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE,
                            "todotest:screen");
            // A 6000 ms timeout releases the lock automatically; ON_AFTER_RELEASE keeps the screen
            // on a little longer after that.
            lock.acquire(6000);
        } catch (Exception e) {
            Prefs.log(c, "亮屏失败：" + e.getClass().getSimpleName());
        }
    }
}
