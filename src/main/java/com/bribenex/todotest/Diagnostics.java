package com.bribenex.todotest;

import android.content.Context;

/**
 * 排查提醒问题的第一件事不是"收没收到"，而是"有没有按点响"。
 *
 * 这里给两个东西：
 *  - 一份体检报告（通知权限 / 精确闹钟 / 电池白名单 / 保活服务 / 语音识别 / 待触发提醒），让人一眼看清卡在哪一步
 *  - 漏网检测：扫一遍本地提醒，找出"该响了却没响"的，写进日志
 */
final class Diagnostics {

    private Diagnostics() {}

    /** 到点后的容忍时间，超过才算错过。 */
    private static final long GRACE_MS = 45_000;

    /**
     * 找出错过了点却没被叫醒的提醒，写进日志。
     * 每条只记一次（由 Prefs.markMissedOnce 判定）。
     * 返回本次新记下了多少条。
     */
    static int checkMissed(Context ctx) {
        long now = System.currentTimeMillis();
        int n = 0;
        for (Todo t : TodoStore.all(ctx)) {
            if (t.done || !t.hasReminder()) continue;
            // Example: with remindAt at 10:00:00, a check at 10:00:30 is still within the 45 s
            // grace and skipped, while one at 10:00:46 proceeds.
            if (t.remindAt + GRACE_MS > now) continue;   // 还在容忍时间里，没错过
            if (Prefs.wasFired(ctx, t.id)) continue;     // 叫醒过的，不是漏网
            if (!Prefs.markMissedOnce(ctx, t.id)) continue;
            Prefs.log(ctx, "✗ 错过「" + t.title + "」原定 "
                    + TodoStore.describeTime(t.remindAt) + " —— 到点没被叫醒");
            // Counts only entries newly logged in this call.
            n++;
        }
        return n;
    }

    /** 体检报告。 */
    static String report(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("通知权限：").append(BaseActivity.hasNotificationPermission(ctx) ? "已授予" : "未授予").append('\n');
        sb.append("精确闹钟：").append(AlarmScheduler.canExact(ctx) ? "可用" : "不可用（会晚几分钟）").append('\n');
        sb.append("电池白名单：").append(KeepAliveService.isIgnoringBattery(ctx) ? "已加入" : "未加入").append('\n');
        sb.append("保活服务：").append(KeepAliveService.isRunning() ? "运行中" : "未运行").append('\n');
        sb.append("语音识别：").append(VoiceInput.recognizerAvailable(ctx) ? "可用" : "不可用").append('\n');
        sb.append("待触发提醒：").append(TodoStore.upcoming(ctx).size()).append(" 条");
        return sb.toString();
    }
}
