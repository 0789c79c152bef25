/*
 * Builds the settings page, the test page and the screens reached from the bottom bar, then clicks
 * their views. It checks Prefs, started and stopped services, started intents, toasts and dialogs.
 * started() takes the next queued started intent and returns its class name for explicit intents
 * or its action for implicit ones, so each click's target is checked in turn.
 */
package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings page, the test page and the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Explicit intents give their class name and implicit ones give their action. If nothing was
     * started, the intent is null and this throws.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    @Test
    public void settingsSwitchesPersistAndAct() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("未登录 · 待办只存在这台手机", text(s, R.id.tvAccountState));
        assertEquals("Helper 1.0", text(s, R.id.tvVersion));
        ((Switch) s.findViewById(R.id.swFull)).setChecked(true);
        ((Switch) s.findViewById(R.id.swSound)).setChecked(false);
        // The switches write Prefs as soon as they change, with no save step.
        assertTrue(Prefs.fullScreen(app));
        assertFalse(Prefs.sound(app));

        TodoStore.add(app, "周会", System.currentTimeMillis() + 3_600_000);
        ((Switch) s.findViewById(R.id.swKeep)).setChecked(false);
        assertFalse(Prefs.keepAlive(app));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((Switch) s.findViewById(R.id.swKeep)).setChecked(true);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.weatherBackdrop).getVisibility());
        ((Switch) s.findViewById(R.id.swFx)).setChecked(false);
        assertFalse(Prefs.weatherFx(app));
        // The backdrop choice is read when the weather screen is created, so a new one is built
        // after the switch changes.
        w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        assertEquals(View.GONE, w.findViewById(R.id.weatherBackdrop).getVisibility());

        s.findViewById(R.id.btnTest).performClick();
        assertEquals(TestActivity.class.getName(), started(s));
        s.findViewById(R.id.btnAccount).performClick();
        assertEquals(AccountActivity.class.getName(), started(s));
        s.findViewById(R.id.btnHybrid).performClick();
        assertEquals(HybridActivity.class.getName(), started(s));
    }

    @Test
    public void testPageSendsTestsAndShowsReportAndLog() {
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        // With no permission granted and nothing stored, the status reports the notification
        // permission as not granted and zero pending reminders.
        assertTrue(text(t, R.id.tvStatus).contains("通知权限：未授予"));
        assertTrue(text(t, R.id.tvStatus).endsWith("待触发提醒：0 条"));

        t.findViewById(R.id.btnFireNow).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(9001));
        assertEquals("已发出，注意看屏幕顶部", ShadowToast.getTextOfLatestToast());
        assertTrue(text(t, R.id.tvLog).contains("手动发了一条测试通知"));

        long before = System.currentTimeMillis();
        t.findViewById(R.id.btnIn10s).performClick();
        Todo ten = TodoStore.all(app).get(0);
        assertTrue(ten.remindAt >= before + 10_000 && ten.remindAt < before + 11_000);
        assertEquals("10 秒后触发，现在可以把 App 划掉", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btnIn60s).performClick();
        // Two test reminders are expected to give four alarms, two for each.
        assertEquals(4, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertTrue(text(t, R.id.tvStatus).endsWith("待触发提醒：2 条"));

        t.findViewById(R.id.btnSelfCheck).performClick();
        // The self-check adds one more upcoming reminder, three in all, and shows its steps in a
        // dialog.
        assertEquals(3, TodoStore.upcoming(app).size());
        assertEquals("自检步骤", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        t.findViewById(R.id.btnClearLog).performClick();
        assertEquals("（暂无记录）", text(t, R.id.tvLog));

        t.findViewById(R.id.btnVoiceProbe).performClick();
        AlertDialog probe = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("语音识别能力", shadowOf(probe).getTitle().toString());
        assertTrue(shadowOf(probe).getMessage().toString().startsWith("语音识别服务：不可用"));
    }

    @Test
    public void testPageOpensSettingsPagesOrFallsBack() {
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        t.findViewById(R.id.btnPermission).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started(t));
        assertEquals("打开通知，并把「横幅」设为允许", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btnBattery).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started(t));
        t.findViewById(R.id.btnAutostart).performClick();
        // The auto-start button targets a permission-manager activity by explicit class name, so
        // started() returns that class.
        assertEquals("com.vivo.permissionmanager.activity.BgStartUpManagerActivity", started(t));

        // on a phone where none of these pages exists, the fallback toasts show
        shadowOf(app).checkActivities(true);
        t.findViewById(R.id.btnAutostart).performClick();
        assertEquals("请手动在系统设置里找到本应用", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btnBattery).performClick();
        assertEquals("请手动在设置里把本应用加入电池优化白名单", ShadowToast.getTextOfLatestToast());
        t.findViewById(R.id.btnPermission).performClick();
        assertEquals("无法跳转，请手动在系统设置里找", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomBarSwitchesAmongTheFourTabs() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On creation, the main screen asks for notification permission, and that request is the
        // first started intent, taken off the queue here.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(m));   // notifications
        m.findViewById(R.id.navTodo).performClick();
        // Tapping the current tab starts nothing.
        assertEquals(null, shadowOf(m).getNextStartedActivity());
        m.findViewById(R.id.navWeather).performClick();
        assertEquals(WeatherActivity.class.getName(), started(m));
        // Moving to another tab starts that screen and finishes the one being left.
        assertTrue(m.isFinishing());
        TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
        t.findViewById(R.id.navSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(t));
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.navTest).performClick();
        assertEquals(TestActivity.class.getName(), started(s));
        WeatherActivity w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        w.findViewById(R.id.navTodo).performClick();
        assertEquals(MainActivity.class.getName(), started(w));
    }
}
