/*
 * Drives the hybrid screen's JavaScript bridge from Java, the way the page would, over a
 * HybridActivity started by Robolectric. Each test then checks what followed in the stores,
 * alarms, notifications, services and the JavaScript the WebView evaluated. setUp starts the
 * stubs, clears the cached weather, builds the activity and fetches the bridge object registered
 * on its WebView, and every test calls through that object. Asynchronous answers are read from the
 * last evaluated script after the main looper is idled. The schedule tests move the default time
 * zone to fake a local clock time, and tearDown puts back the zone captured when the instance was
 * built.
 */
package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudStub;

/** The H5 mode: each bridge call made as the page makes it, through a started HybridActivity. */
@RunWith(RobolectricTestRunner.class)
public class HybridTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Captured when JUnit builds the test instance, before any test changes the default zone, so
     * tearDown can restore it even after localTime or zone ran.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HybridActivity h;
    private WebView web;
    /**
     * The object the activity registered on the WebView under HybridBridge.NAME; it is null if no
     * such interface was added, which the first test checks.
     */
    private HybridBridge n;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built so the stubs are already in place during its setup.
        Stubs.start();
        // A static field survives from one test to the next in the same JVM; clearing it keeps one
        // test's weather out of the next.
        WeatherRepo.today = null;
        // setup() runs create, start and resume, so the page load and the interface registration
        // have already happened when the WebView is read below.
        h = Robolectric.buildActivity(HybridActivity.class).setup().get();
        web = h.findViewById(R.id.web);
        n = (HybridBridge) shadowOf(web).getJavascriptInterface(HybridBridge.NAME);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Idles the main looper first so that posted evaluateJavascript calls have run. Only the most
     * recent script is visible, because a later call hides an earlier one. Returns "" instead of
     * null so that callers can use contains without a null check.
     */
    private String js() {
        shadowOf(Looper.getMainLooper()).idle();
        String s = shadowOf(web).getLastEvaluatedJavascript();
        return s == null ? "" : s;
    }

    /**
     * Polls through Stubs.await until the last evaluated script contains the given part; used for
     * answers that come back from background work rather than on the calling thread.
     */
    private void awaitJs(String part) throws Exception {
        Stubs.await(() -> js().contains(part));
    }

    /**
     * Keeps only alarms whose saved PendingIntent carries the given "kind" string extra. An alarm
     * without that extra never matches, because kind.equals(null) is false.
     */
    private List<ScheduledAlarm> alarms(String kind) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (kind.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("kind"))) out.add(a);
        }
        return out;
    }

    @Test
    public void screenLoadsItsPageWithTheBridge() {
        assertEquals("file:///android_asset/hybrid.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(n);
    }

    @Test
    public void todoCallsActLikeTheNativeScreens() throws Exception {
        JSONObject info = new JSONObject(n.info());
        assertEquals("1.0", info.getString("versionName"));
        assertFalse(info.getBoolean("signedIn"));
        // A blank title and a time already past are both refused with id 0, and nothing is stored
        // or scheduled for them.
        assertEquals(0, n.add(" ", 0));
        assertEquals(0, n.add("过去", System.currentTimeMillis() - 1));
        long at = System.currentTimeMillis() + 3_600_000;
        int id = n.add("开会", at);
        assertTrue(id > 0);
        // A single future reminder is expected to leave two alarms registered and to start
        // KeepAliveService.
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        JSONObject t = new JSONArray(n.todos()).getJSONObject(0);
        assertEquals("开会", t.getString("title"));
        assertEquals(TodoStore.describeTime(at), t.getString("timeText"));

        // toggle returns the new done state: marking the item done drops both alarms, and toggling
        // it back arms them again.
        assertTrue(n.toggle(id));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertFalse(n.toggle(id));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // A blank title is refused, and the stored title stays as it was.
        assertFalse(n.edit(id, " ", at));
        assertTrue(n.edit(id, "开长会", at + 60_000));
        assertEquals("开长会", TodoStore.get(app, id).title);
        // After the edit, the first registered alarm fires at the new time, one minute later than
        // before.
        assertEquals(at + 60_000, shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs());
        // An unknown id is refused by both toggle and remove, without throwing.
        assertFalse(n.toggle(999));
        assertFalse(n.remove(999));
        assertTrue(n.remove(id));
        assertTrue(TodoStore.all(app).isEmpty());
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void blobCallsStoreWhatIsValid() {
        // Before any save, the vault reads "[]", the settings read "{}" and usage reads "". The
        // vault and the ledger take only a JSON array (an object or text that is not JSON is
        // refused), the settings take only an object, and whatever is accepted reads back
        // verbatim.
        assertEquals("[]", n.vault());
        assertFalse(n.vaultSave("{\"a\":1}"));
        assertTrue(n.vaultSave("[{\"site\":\"mail\"}]"));
        assertEquals("[{\"site\":\"mail\"}]", n.vault());
        assertFalse(n.ledgerSave("nope"));
        assertTrue(n.ledgerSave("[{\"amount\":3}]"));
        assertEquals("[{\"amount\":3}]", n.ledger());
        assertFalse(n.settingsSave("[1]"));
        assertEquals("{}", n.settings());
        assertTrue(n.settingsSave("{\"schedNotify\":{\"hourly\":false}}"));
        assertEquals("{\"schedNotify\":{\"hourly\":false}}", n.settings());
        // An object is refused as a schedule, so scheduleSave needs an array like the vault and
        // the ledger.
        assertFalse(n.scheduleSave("{}"));
        assertEquals("", n.usage());
        UsageStore.adopt(app, "{\"minutes\":5}", 10);
        assertEquals("{\"minutes\":5}", n.usage());
    }

    /** Puts the local time now at hour:minute (the real seconds stay) by the time zone; returns its offset. */
    private static int localTime(int hour, int minute) {
        // Reads the current UTC clock, so the offset computed below is relative to UTC now.
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Works out the minutes to add to UTC, then brings them into 0..1439, since Java's % keeps
        // the sign of a negative value. Example: wanting 12:10 (730) while UTC reads 23:50 (1430)
        // gives 730-1430 = -700, then -700 % 1440 = -700, +1440 = 740, and 740 % 1440 = 740.
        int off = ((hour * 60 + minute - u.get(Calendar.HOUR_OF_DAY) * 60 - u.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
        // Offsets above 720 are taken the other way round, so the zone stays within half a day of
        // UTC: 740 becomes -700, which is GMT-11:40, and 23:50 UTC minus 11:40 is 12:10 local.
        return zone(off > 720 ? off - 1440 : off);
    }

    /**
     * Builds a custom "GMT±hh:mm" zone id from signed minutes and makes it the JVM default. For
     * example, -700 becomes "GMT-11:40". It returns the minutes so that a caller can later shift
     * the clock by a relative amount.
     */
    private static int zone(int minutes) {
        int m = Math.abs(minutes);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", m / 60, m % 60)));
        return minutes;
    }

    /**
     * Formats the date in the current default zone, so it must be called after localTime to give
     * the local date at the faked time.
     */
    private static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    @Test
    public void scheduleAlarmsAreRegisteredFiredChainedAndCancelled() throws Exception {
        // inside the 09:00–21:30 window of the chains
        localTime(12, 10);
        // Both dates are taken after the zone shift, so they are the local dates at 12:10.
        String today = day(0);
        String tomorrow = day(1);

        // An event dated tomorrow is expected to arm two "schedule" alarms, the first one at
        // ScheduleAlarm.fireAt for that date, and one "schedprev" alarm.
        assertTrue(n.scheduleSave("[{\"id\":7,\"title\":\"体检\",\"start\":\"" + tomorrow + "\"}]"));
        List<ScheduledAlarm> fire = alarms("schedule");
        assertEquals(2, fire.size());
        assertEquals(ScheduleAlarm.fireAt(tomorrow), fire.get(0).getTriggerAtMs());
        List<ScheduledAlarm> prev = alarms("schedprev");
        assertEquals(1, prev.size());
        // With the clock at 12:10, the preview alarm is expected within the 13 o'clock hour.
        assertEquals(13, hourOf(prev.get(0).getTriggerAtMs()));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Firing the preview posts its notification, and the preview count stays at one, so a new
        // preview replaces the one that fired.
        shadowOf(am).fireAlarm(prev.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("明天日程 · 体检", title(nm));
        assertEquals(1, alarms("schedprev").size());
        // Cleared so that title(), which demands exactly one notification, sees only what the next
        // alarms post.
        nm.cancelAll();
        // Both schedule alarms are fired, and title() still expects exactly one notification
        // afterwards.
        for (ScheduledAlarm a : fire) shadowOf(am).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("今天：体检", title(nm));

        // an event today starts the half-hour chain; each link posts and chains the next
        nm.cancelAll();
        // A save replaces the whole list: event 7 is gone, so its schedule and preview alarms are
        // cancelled, and an event dated today arms a single half-hour alarm at nextHalf(now).
        assertTrue(n.scheduleSave("[{\"id\":8,\"title\":\"复诊\",\"start\":\"" + today + "\"}]"));
        assertTrue(alarms("schedule").isEmpty());
        assertTrue(alarms("schedprev").isEmpty());
        List<ScheduledAlarm> half = alarms("schedhalf");
        assertEquals(1, half.size());
        assertEquals(ScheduleAlarm.nextHalf(System.currentTimeMillis()), half.get(0).getTriggerAtMs());
        shadowOf(am).fireAlarm(half.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(nm).startsWith("今日日程 · "));
        // The half-hour link that fired has posted its notification and armed the next one, so the
        // count stays at one.
        assertEquals(1, alarms("schedhalf").size());

        // the alarms of removed events go
        assertTrue(n.scheduleSave("[{\"id\":7,\"title\":\"体检\",\"start\":\"" + tomorrow + "\"}]"));
        // These are the same two schedule alarms and one preview as before; the half-hour alarm of
        // event 8 is gone because event 8 is no longer in the list.
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
        // An empty list cancels every schedule alarm.
        assertTrue(n.scheduleSave("[]"));
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void previewDeliveredOnTheHourChainsTheNextHour() throws Exception {
        // Keeps the offset so the clock can be moved without real time passing. zone(off + 50)
        // turns 15:10 into 16:00, with the real seconds kept.
        int off = localTime(15, 10);
        assertTrue(n.scheduleSave("[{\"id\":7,\"title\":\"体检\",\"start\":\"" + day(1) + "\"}]"));
        zone(off + 50);   // 16:00 the same day: the preview is delivered on time
        shadowOf(am).fireAlarm(alarms("schedprev").get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The preview fired during its own hour, so the chained one must land in the next hour,
        // 17, and must not re-arm 16.
        assertEquals(17, hourOf(alarms("schedprev").get(0).getTriggerAtMs()));
    }

    @Test
    public void reminderArmedAgainRingsAgain() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is set one minute ahead, and AlarmTest.fireAll is then called on the alarm
        // manager.
        int id = n.add("开会", System.currentTimeMillis() + 60_000);
        AlarmTest.fireAll(am);
        assertEquals("开会", title(nm));
        // Cleared so the second title() call counts only the notification of the reminder that was
        // armed again.
        nm.cancelAll();
        // Editing the reminder to a new future time after it has rung must arm it again, and
        // firing the alarms then posts the same title a second time.
        assertTrue(n.edit(id, "开会", System.currentTimeMillis() + 120_000));
        AlarmTest.fireAll(am);
        assertEquals("开会", title(nm));
    }

    /**
     * Gives the hour in the current default zone and reports midnight as 24. This way a preview
     * chained past 23:00 compares as the hour after 23 rather than as 0.
     */
    private static int hourOf(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) == 0 ? 24 : c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Fails unless exactly one notification is posted, and then reads its title extra. This is why
     * the tests call cancelAll between checks.
     */
    private static String title(NotificationManager nm) {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void dictAnswersThroughOnDict() throws Exception {
        // A blank word evaluates no JavaScript at all, so js() stays "".
        n.dict("  ");
        assertEquals("", js());
        n.dict("apple");
        awaitJs("onDict(");
        assertTrue(js().contains("苹果"));
        n.dict("zzzz");
        // The answer's JSON is embedded in the evaluated script with its quotes escaped, so a
        // failure shows up there as ok\":false.
        awaitJs("ok\\\":false");
        assertTrue(js().contains("词典里没有「zzzz」"));
    }

    @Test
    public void prefsWeatherAndLocation() throws Exception {
        assertTrue(new JSONObject(n.prefs()).getBoolean("sound"));
        // setPref refuses a key it does not know and returns true for the keys it does.
        assertFalse(n.setPref("nope", true));
        assertTrue(n.setPref("sound", false));
        assertFalse(Prefs.sound(app));
        TodoStore.add(app, "x", System.currentTimeMillis() + 60_000);
        assertTrue(n.setPref("keepAlive", false));
        assertNotNull(shadowOf(app).getNextStoppedService());

        n.weatherRefresh();
        awaitJs("onWeather(");
        JSONObject w = new JSONObject(n.weather());
        // The stubbed forecast is expected to answer with 北京 and seven days.
        assertEquals("北京", w.getString("city"));
        assertEquals(7, w.getJSONArray("days").length());
        n.setCity("火星城");
        // For a city the stub does not know, onWeatherState is already evaluated once the looper
        // idles; onWeatherError comes later from the background work.
        assertTrue(js().contains("onWeatherState"));
        awaitJs("onWeatherError(");
        n.setCity("杭州");
        awaitJs("onWeather(");
        assertTrue(js().contains("杭州"));

        n.locate();
        // locate asks for coarse location first. The result is then fed in by hand with request
        // code 501, which is the code the activity's handler answers to.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        h.onRequestPermissionsResult(501, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal is answered right away, without waiting for background work.
        assertTrue(js().contains("没有定位权限"));
        n.locate();
        // The grant is fed to the handler before the shadow grants the permission, and the test
        // then waits for the failure text.
        h.onRequestPermissionsResult(501, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        awaitJs("定位没成功");
    }

    @Test
    public void toolsLogAndTestReminders() throws Exception {
        assertTrue(n.copy("复制我"));
        // Idled because the clip is only set once the main looper runs what copy posted.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(new JSONObject(n.diag()).getString("report").startsWith("通知权限："));
        n.log("来自网页");
        // Lines logged from the page carry the "[web] " prefix.
        assertTrue(n.logText().contains("[web] 来自网页"));
        n.clearLog();
        // After clearing, the log is expected to end with a line saying it was cleared from the
        // page.
        assertTrue(n.logText().endsWith("日志已从网页清空"));

        n.testNotify();
        shadowOf(Looper.getMainLooper()).idle();
        // Notification id 9001 is the one the test notification uses.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9001));
        long now = System.currentTimeMillis();
        // Test reminders for arguments 1 and 1000 are expected to land 3–4 seconds and 600–601
        // seconds after now, in that order among the upcoming reminders.
        n.testSchedule(1);
        n.testSchedule(1000);
        shadowOf(Looper.getMainLooper()).idle();
        List<Todo> up = TodoStore.upcoming(app);
        assertEquals(2, up.size());
        assertTrue(up.get(0).remindAt - now >= 3_000 && up.get(0).remindAt - now < 4_000);
        assertTrue(up.get(1).remindAt - now >= 600_000 && up.get(1).remindAt - now < 601_000);

        n.refreshTable("schedule");
        awaitJs("已刷新");
        n.setKeepScreenOn(true);
        n.setImmersive(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Keep-screen-on is read from the window flags; immersive mode is read from the decor-fits
        // flag through fitsBars.
        assertTrue((h.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(fitsBars());
        n.setImmersive(false);
        n.setKeepScreenOn(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fitsBars());
        assertEquals(0, h.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads the window's private mDecorFitsSystemWindows field by reflection. getDeclaredField
     * looks only at the runtime window class, so this throws NoSuchFieldException if that class
     * does not declare the field itself.
     */
    private boolean fitsBars() throws Exception {
        java.lang.reflect.Field f = h.getWindow().getClass().getDeclaredField("mDecorFitsSystemWindows");
        f.setAccessible(true);
        return f.getBoolean(h.getWindow());
    }

    @Test
    public void voicePermissionPagesAndNavigation() throws Exception {
        n.voiceStart();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        // The same request code 501 is used for the microphone: a refusal reaches the page as
        // onVoiceFail with the message about microphone permission.
        h.onRequestPermissionsResult(501, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(js().contains("onVoiceFail") && js().contains("没有麦克风权限"));
        n.voiceStart();
        h.onRequestPermissionsResult(501, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        // With the permission granted but no recognition service present in Robolectric, the
        // failure text about a missing service is evaluated.
        assertTrue(js().contains("这台手机没有可用的语音识别服务"));
        n.voiceStop();

        n.openPerm("notif");
        shadowOf(Looper.getMainLooper()).idle();
        // The notification page first asks for POST_NOTIFICATIONS at runtime, and a refusal is
        // reported through onPerm.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(h).getLastRequestedPermission().requestedPermissions[0]);
        h.onRequestPermissionsResult(501, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(js().contains("onPerm('通知权限被拒绝')"));
        // Takes the queued permission-request intent off the list so that the next reads return
        // only the settings screens that follow.
        shadowOf(h).getNextStartedActivity();   // the permission request
        n.openPerm("battery");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(h).getNextStartedActivity().getAction());
        n.openPerm("exact");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(h).getNextStartedActivity().getAction());

        n.toast("你好");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // An unknown page name starts nothing. The null read after "weather" shows that exactly
        // one activity was started by the two calls.
        n.open("nope");
        n.open("weather");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WeatherActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(h).getNextStartedActivity());
        n.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.isFinishing());
    }

    @Test
    public void accountCallsAnswerThroughEvents() throws Exception {
        String email = AccountTest.newEmail();
        assertFalse(new JSONObject(n.account()).getBoolean("signedIn"));
        n.sendCode(email);
        awaitJs("onCode(");
        // Takes the text between the first '(' and the last ')' of the evaluated call and wraps it
        // in brackets to parse the arguments as a JSON array. Its first argument is a string that
        // holds JSON with the verificationId.
        String vid = new JSONObject(new JSONArray("[" + js().substring(js().indexOf('(') + 1, js().lastIndexOf(')')) + "]")
                .getString(0)).getString("verificationId");
        n.signUp(email, "secret1", vid, "bad");
        awaitJs("验证码不对或已过期");
        // CloudStub.MAILED holds the code the stub sent to this address, so this sign-up goes
        // through where "bad" failed.
        n.signUp(email, "secret1", vid, CloudStub.MAILED.get(email));
        awaitJs("注册成功");
        assertTrue(Cloud.signedIn(app));
        n.signOut();
        // Sign-out is answered at once, with no waiting.
        assertTrue(js().contains("已退出登录"));
        assertFalse(Cloud.signedIn(app));
        n.signIn(email, "secret1");
        awaitJs("登录成功");
        assertEquals(email, new JSONObject(n.account()).getString("email"));

        n.add("网页加的", 0);
        n.syncNow();
        // syncNow first reports a pending state; the count and the completion message arrive later
        // from the background sync.
        assertTrue(js().contains("pending"));
        awaitJs("count");
        assertTrue(js().contains("同步完成"));
        assertEquals("网页加的", Cloud.selectAll(app, "todos?select=title").getJSONObject(0).getString("title"));
    }

    @Test
    public void savingTheVaultSignedInAnswersOnSync() throws Exception {
        AccountTest.signUp(app);
        // A vault save made while signed in also starts a sync, whose outcome reaches the page
        // through onSync.
        assertTrue(n.vaultSave("[{\"site\":\"mail\"}]"));
        awaitJs("onSync(");
        assertTrue(js().contains("已同步"));
    }

    @Test
    public void syncArmsTheScheduleThatCameDown() throws Exception {
        AccountTest.signUp(app);
        // The schedule exists only in the cloud at this point, so the alarm asserted below can
        // only come from the sync bringing it down.
        Cloud.pushSchedule(app, "[{\"id\":9,\"title\":\"复查\",\"start\":\"" + day(2) + "\"}]",
                System.currentTimeMillis() + 5000);
        n.syncNow();
        awaitJs("count");
        assertEquals(ScheduleAlarm.fireAt(day(2)), alarms("schedule").get(0).getTriggerAtMs());
    }
}
