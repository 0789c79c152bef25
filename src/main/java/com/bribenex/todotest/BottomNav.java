/*
 * Wires the four-tab bottom bar. Each icon and label is tinted `ACTIVE` or `IDLE` by comparing its
 * nav id with `activeNavId`. Every tab except the current one gets a click that opens its activity
 * and finishes the current one without transition animations.
 */
package com.bribenex.todotest;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** 底部 4 页切换栏的统一处理：当前页高亮，点别的 tab 直接跳。 */
final class BottomNav {

    /**
     * ARGB colours with full alpha.
     */
    private static final int ACTIVE = 0xFFA78BFA;   //  浅紫
    private static final int IDLE = 0xFF6B7280;

    private BottomNav() {}

    /**
     * 给一个 Activity 的底部栏接上行为。
     * @param activity 调用方
     * @param activeNavId 当前页的 tab id（比如 R.id.navSettings），其它 tab 自动绑点击
     */
    static void bind(Activity activity, int activeNavId) {
        tab(activity, R.id.navTodo, R.id.ivTodo, R.id.tvTodo, MainActivity.class, activeNavId);
        tab(activity, R.id.navWeather, R.id.ivWeather, R.id.tvWeather, WeatherActivity.class, activeNavId);
        tab(activity, R.id.navTest, R.id.ivTest, R.id.tvTest, TestActivity.class, activeNavId);
        tab(activity, R.id.navSettings, R.id.ivSettings, R.id.tvSettings, SettingsActivity.class, activeNavId);
    }

    private static void tab(Activity a, int navId, int ivId, int tvId,
                            Class<? extends Activity> target, int activeNavId) {
        boolean active = navId == activeNavId;
        int c = active ? ACTIVE : IDLE;
        ImageView iv = a.findViewById(ivId);
        // The null checks let a layout that lacks one of these views still bind its other tabs.
        if (iv != null) iv.setColorFilter(c);
        TextView tv = a.findViewById(tvId);
        if (tv != null) tv.setTextColor(c);

        View tabView = a.findViewById(navId);
        // The current tab gets no listener, so tapping it does nothing.
        if (tabView != null && !active) {
            tabView.setOnClickListener(v -> switchTo(a, target));
        }
    }

    private static void switchTo(Activity from, Class<? extends Activity> target) {
        Intent i = new Intent(from, target);
        // Reuses an existing instance of the target in the task and closes anything stacked above
        // it.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(i);
        from.overridePendingTransition(0, 0);    // 切换不要酷炫动画，干净利索
        from.finish();
        // Called again after `finish`, so the closing animation is suppressed as well as the
        // opening one.
        from.overridePendingTransition(0, 0);
    }
}
