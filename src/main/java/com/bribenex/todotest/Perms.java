/*
 * Checks whether notifications can be shown and sends the user to system settings screens for
 * notifications, exact alarms, battery optimization and autostart. Each opener tries its most
 * specific settings Intent first. When startActivity throws, it falls back to a broader screen,
 * usually ending at openAppDetail, which itself falls back to a toast. No state is kept; each
 * method works only from the Activity or Context passed in.
 */
package com.bribenex.todotest;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 权限检测 + 引导。
 * 全部用 Intent+catch 兜底，跳转失败也不会崩。
 */
final class Perms {
    private Perms() {}

    /** 通知权限已授予且通知总开关打开 */
    static boolean notifOk(Context c) {
        // The permission check is delegated to BaseActivity; without it the result is false before
        // NotificationManager is consulted.
        if (!BaseActivity.hasNotificationPermission(c)) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null NotificationManager counts as enabled, so once the permission is granted only an
        // app-level switch-off yields false.
        return nm == null || nm.areNotificationsEnabled();
    }

    /** 跳到本应用的“通知”设置页 */
    static void openNotif(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE scopes the screen to this app instead of the general notification
            // settings.
            i.putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
            a.startActivity(i);
        } catch (Exception e) { openAppDetail(a); }
    }

    /** 跳到 S+ 的“闹钟与提醒”授权页（直接到本应用） */
    static void openExact(Activity a) {
        // Below Android 12 (S) exact alarms need no separate grant, so no screen is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            toast(a, "这个系统版本不需要单独授权");
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            // The package: URI selects this app's toggle rather than a list of all apps.
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) { openAppDetail(a); }
    }

    /** 电池优化白名单：已在白名单就只提示，否则请求加白，失败再退到列表页 / 详情页 */
    static void openBattery(Activity a) {
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        // If PowerManager is null the check is skipped and the request is still attempted.
        if (pm != null && pm.isIgnoringBatteryOptimizations(a.getPackageName())) {
            toast(a, "已经在电池优化白名单里了");
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) {
            // The second fallback is the full optimization list, where the user must find the app;
            // if that also throws, the app detail page opens.
            try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e2) { openAppDetail(a); }
        }
    }

    /** 自启动 —— 各品牌页不同，遍历已知；都没有就只能手动 */
    static void openAutostart(Activity a) {
        String[][] spots = {
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"},
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"},
        };
        // Entries are tried in order, and the first one whose startActivity does not throw wins; a
        // missing component throws ActivityNotFoundException, which is caught so the loop moves
        // on.
        for (String[] s : spots) {
            try {
                Intent i = new Intent();
                i.setComponent(new ComponentName(s[0], s[1]));
                a.startActivity(i);
                toast(a, "在列表里找到「Helper」并允许自启动");
                return;
            } catch (Exception ignore) { }
        }
        // Reached only when every entry threw.
        toast(a, "没找到自启动页，请在 i管家 → 应用管理 → 自启动 里手动允许");
        openAppDetail(a);
    }

    /** 收口：本应用系统详情页（品牌页失效时的兜底） */
    static void openAppDetail(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + a.getPackageName()));
            a.startActivity(i);
        } catch (Exception e) { toast(a, "请手动在系统设置里找到本应用"); }
    }

    private static void toast(Activity a, String s) {
        Toast.makeText(a, s, Toast.LENGTH_LONG).show();
    }
}
