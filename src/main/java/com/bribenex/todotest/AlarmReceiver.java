package com.bribenex.todotest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing `id` extra reads as 0.
        int id = intent.getIntExtra("id", 0);
        String kind = intent.getStringExtra("kind");

        // 去重（精确 + 不精确两条通道，最多弹一次）
        if (!Prefs.consumeFire(context, id)) return;

        // The consumeFire check above runs before any branch, so every kind fires at most once per
        // arming of an id (arming clears the id's mark).
        if ("schedule".equals(kind)) {
            // 日程触发：弹通知
            String t = intent.getStringExtra("title");
            if (t == null || t.isEmpty()) t = "日程";
            Prefs.log(context, "✓ 收到日程触发「" + t + "」（进程被正常唤醒）");
            boolean fs = Prefs.fullScreen(context);
            if (!fs) WakeUp.wake(context);
            // For a non-negative id this gives 6000–9899; for example, id 4100 gives 200 + 6000 =
            // 6200.
            Notifier.show(context, "今天：" + t, "全天日程 · 点开看看", id % 3900 + 6000);
            Prefs.log(context, "✓ 已发日程通知（" + (fs ? "全屏" : "横幅") + "）");
            return;
        }

        if ("schedhalf".equals(kind)) {
            // 半点提醒今天的日程
            String joined = ScheduleAlarm.todayTitles(context);
            if (!joined.isEmpty()) {
                Prefs.log(context, "✓ 半点提醒触发（" + joined + "）");
                boolean fs = Prefs.fullScreen(context);
                if (!fs) WakeUp.wake(context);
                String tm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(System.currentTimeMillis());
                Notifier.show(context, "今日日程 · " + tm, joined + " · 点开看看", id % 3800 + 6100);
            }
            // Re-arms even when today has no titles, so the half-hour chain keeps running on empty
            // days.
            ScheduleAlarm.chainHalf(context);
            return;
        }

        if ("schedprev".equals(kind)) {
            // 前一天预告明天的日程
            String joined = ScheduleAlarm.tomorrowTitles(context);
            if (!joined.isEmpty()) {
                Prefs.log(context, "✓ 前一天预告触发（明天：" + joined + "）");
                boolean fs = Prefs.fullScreen(context);
                if (!fs) WakeUp.wake(context);
                Notifier.show(context, "明天日程 · " + joined, "明天有安排 · 点开提前看看", id % 3300 + 6600);
            }
            // Like the half-hour case, this re-arms whether or not tomorrow has any entries.
            ScheduleAlarm.chainPrev(context);
            return;
        }

        Todo t = TodoStore.get(context, id);
        String title = (t != null) ? t.title : intent.getStringExtra("title");
        if (title == null || title.isEmpty()) title = "待办提醒";
        Prefs.log(context, "✓ 收到触发「" + title + "」（进程被正常唤醒）");

        boolean fs = Prefs.fullScreen(context);
        if (!fs) WakeUp.wake(context);   // 横幅时手动点亮屏幕
        // For example, id 12345 gives 345 + 5000 = 5345; non-negative ids land in 5000–8999.
        Notifier.show(context, title,
                "到点了 · " + TodoStore.describeTime(System.currentTimeMillis()), id % 4000 + 5000);
        Prefs.log(context, "✓ 已发通知（" + (fs ? "全屏" : "横幅") + "/" + (Prefs.sound(context) ? "振动" : "静默") + "）");

        KeepAliveService.sync(context);  // 触发完了，同步常驻服务
    }
}
