/*
 * Robolectric tests of reminder delivery: scheduling alarms and firing them through the shadow
 * AlarmManager, checking the notification each reminder posts, logging missed reminders, the
 * full-screen alarm screen, and starting and stopping KeepAliveService. fireAll fires every
 * scheduled alarm and then runs the main looper so that the work they post actually happens;
 * only() asserts that exactly one notification was posted. Each test reads the system services
 * from the shared Robolectric application.
 */
package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Fires every registered alarm, as AlarmManager would at its time. */
    static void fireAll(AlarmManager am) {
        // Each scheduled alarm is fired, and idling the main looper afterwards runs the receivers
        // and handlers those alarms post.
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) shadowOf(am).fireAlarm(al);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification only(List<Notification> all) {
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void reminderPostsOneNotificationOnTheChannelTheSwitchesChoose() {
        int id = TodoStore.add(app, "喝水", System.currentTimeMillis() + 60_000);
        // schedule returns a string that is non-empty on success; only its length is checked.
        assertTrue(AlarmScheduler.schedule(app, id, System.currentTimeMillis() + 60_000, "喝水").length() > 0);
        fireAll(am);   // both channels fire; the reminder shows once
        Notification n = only(shadowOf(nm).getAllNotifications());
        assertEquals("喝水", n.extras.getString(Notification.EXTRA_TITLE));
        // With the default switches the buzzing channel is used and no full-screen intent is
        // attached.
        assertEquals(Notifier.CHANNEL_BUZZ, n.getChannelId());
        assertNull(n.fullScreenIntent);
        assertTrue(Prefs.logText(app).contains("✓ 已发通知（横幅/振动）"));

        nm.cancelAll();
        // Sound off selects the quiet channel, and full screen on attaches an intent for
        // AlarmActivity that carries the title.
        Prefs.setSound(app, false);
        Prefs.setFullScreen(app, true);
        int id2 = TodoStore.add(app, "吃药", System.currentTimeMillis() + 60_000);
        AlarmScheduler.schedule(app, id2, System.currentTimeMillis() + 60_000, "吃药");
        fireAll(am);
        n = only(shadowOf(nm).getAllNotifications());
        assertEquals("吃药", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notifier.CHANNEL_QUIET, n.getChannelId());
        Intent full = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("吃药", full.getStringExtra("title"));
    }

    @Test
    public void missedReminderIsLoggedOnce() {
        // One reminder is 46 seconds overdue and the other 10 seconds; only the older one is
        // reported, and a second check reports 0, so each miss is logged once.
        TodoStore.add(app, "交房租", System.currentTimeMillis() - 46_000);
        TodoStore.add(app, "刚到点", System.currentTimeMillis() - 10_000);
        assertEquals(1, Diagnostics.checkMissed(app));
        assertEquals(0, Diagnostics.checkMissed(app));
        assertTrue(Prefs.logText(app).contains("✗ 错过「交房租」"));
        assertFalse(Prefs.logText(app).contains("刚到点"));
    }

    @Test
    public void alarmScreenShowsTitleAndItsButtonClearsAndCloses() {
        // A notification is posted first so the test can see the button clear it.
        Notifier.show(app, "开会", "到点了", 5001);
        // over the lock screen (Robolectric's keyguard answers a null callback only while locked)
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Intent i = new Intent(app, AlarmActivity.class).putExtra("title", "开会").putExtra("text", "到点了 · 今天 09:00");
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
        assertEquals("开会", ((TextView) a.findViewById(R.id.tvAlarmTitle)).getText().toString());
        assertEquals("到点了 · 今天 09:00", ((TextView) a.findViewById(R.id.tvAlarmTime)).getText().toString());
        a.findViewById(R.id.btnAlarmOk).performClick();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(a.isFinishing());
    }

    @Test
    public void keepAliveRunsWhileRemindersWaitAndItsSwitchIsOn() {
        KeepAliveService.sync(app);
        // With no pending reminder, sync asks for a stop and not a start.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A reminder one hour ahead makes the upcoming list non-empty.
        TodoStore.add(app, "写周报", System.currentTimeMillis() + 3_600_000);
        KeepAliveService.sync(app);
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test drives it through
        // create and startCommand.
        ServiceController<KeepAliveService> sc = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        assertTrue(KeepAliveService.isRunning());
        Notification fg = shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull(fg);
        assertEquals(Notifier.CHANNEL_SERVICE, fg.getChannelId());
        // The count in the text matches the single pending reminder.
        assertEquals("1 条提醒等待触发", fg.extras.getString(Notification.EXTRA_TEXT));

        // With the switch off, sync stops the service even though a reminder is still pending;
        // destroying it clears the running flag.
        Prefs.setKeepAlive(app, false);
        KeepAliveService.sync(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        sc.destroy();
        assertFalse(KeepAliveService.isRunning());
    }
}
