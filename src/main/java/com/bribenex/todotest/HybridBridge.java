/*
 * Bridges a web page to native Android services, and answers it either synchronously or through
 * pushed events. Query methods build a JSON string from stores, preferences or cached weather and
 * return it. Mutating methods first persist the change. They then re-arm or cancel alarms, refresh
 * the keep-alive service, write to the log and, when signed in, start a cloud sync. Slow work
 * (dictionary, weather, location, voice, account, sync) reports back later through js(), which
 * calls a window.NativeUI handler, but only when the host is a HybridActivity. Permission requests
 * store their kind in pending, and onPermissionResult reads it back to resume the request that
 * asked.
 */
package com.bribenex.todotest;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 混合模式 JS↔Java 桥。桥只暴露<strong>系统能力</strong>——调系统 API、存数据、调网络；
 * <strong>UI 外观</strong>全交给 H5 控制。
 *
 * <h3>方向约定</h3>
 * <ul>
 *   <li>JS → Java：本类方法，<strong>同步返回</strong>结果；查询型调用（如 todos()）返回真实数据。</li>
 *   <li>Java → JS：经 {@link HybridActivity#callJs(String)} 推事件给 JS 处理。</li>
 * </ul>
 */
final class HybridBridge {

    static final String NAME = "Native";

    /**
     * Used for anything that needs a window, the UI thread, permission checks or an activity-bound
     * API such as startActivity and the voice, location and account helpers.
     */
    private final Activity activity;
    /**
     * Application context, used for all store, preference, alarm and service calls.
     */
    private final Context app;
    /** 权限回调——回到 Activity 后需要知道是哪条权限。 */
    private String pending;

    HybridBridge(Activity activity) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
    }

    // ============================================================
    // 一、轻量查询——返回同步数据
    // ============================================================

    /** 应用信息：版本/设备/登录/持活开关状态。 */
    @JavascriptInterface
    public String info() {
        // Every put sits in one try, so an exception (for example from getPackageInfo) stops the
        // remaining puts. The result can then be a partial object, down to "{}".
        JSONObject o = new JSONObject();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            o.put("versionName", pi.versionName);
            o.put("versionCode", pi.versionCode);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            o.put("signedIn", Cloud.signedIn(app));
            o.put("email", Cloud.email(app));
            o.put("keepAlive", Prefs.keepAlive(app));
        } catch (Exception ignored) { }
        return o.toString();
    }

    // ============================================================
    // 二、数据
    // ============================================================

    @JavascriptInterface
    public String todos() {
        // An exception part way through the loop still returns the items added so far, and an
        // empty store yields "[]".
        JSONArray arr = new JSONArray();
        try {
            for (Todo t : TodoStore.all(app)) {
                JSONObject o = new JSONObject();
                o.put("id", t.id);
                // A null uid is sent as an empty string, so the page always receives a string for
                // this field.
                o.put("uid", t.uid == null ? "" : t.uid);
                o.put("title", t.title);
                o.put("remindAt", t.remindAt);
                o.put("done", t.done);
                o.put("createdAt", t.createdAt);
                o.put("updatedAt", t.updatedAt);
                // Human-readable text is worked out here from remindAt, so the page never formats
                // the timestamp itself.
                o.put("timeText", TodoStore.describeTime(t.remindAt));
                arr.put(o);
            }
        } catch (Exception ignored) { }
        return arr.toString();
    }

    /**
     * 新增待办。成功返回新 id，失败返回 0（标题为空，或提醒时间已过）。
     */
    @JavascriptInterface
    public int add(String title, long remindAt) {
        // A null or blank title returns 0 and stores nothing.
        if (title == null) return 0;
        String t = title.trim();
        if (t.isEmpty()) return 0;
        // remindAt of 0 or less means no reminder and is accepted. A positive time that is not in
        // the future is rejected: with now = 1,000,000, remindAt 999,000 returns 0, while
        // 1,001,000 passes.
        if (remindAt > 0 && remindAt <= System.currentTimeMillis()) return 0;

        // The stored title is the trimmed text, and the same text goes into the alarm.
        int id = TodoStore.add(app, t, remindAt);
        if (remindAt > 0) AlarmScheduler.schedule(app, id, remindAt, t);
        KeepAliveService.sync(app);
        Prefs.log(app, "web 新增 id=" + id);
        syncQuiet();
        return id;
    }

    /**
     * Returns the new done state. false therefore means either that the id is unknown or that the
     * item is now open again.
     */
    @JavascriptInterface
    public boolean toggle(int id) {
        Todo t = TodoStore.get(app, id);
        if (t == null) return false;
        t.done = !t.done;
        TodoStore.save(app, t);
        // Marking done always cancels the alarm. Reopening re-arms it only if remindAt is still in
        // the future, so a past reminder, or a remindAt of 0, stays unscheduled.
        if (t.done) AlarmScheduler.cancel(app, id);
        else if (t.remindAt > System.currentTimeMillis())
            AlarmScheduler.schedule(app, id, t.remindAt, t.title);
        KeepAliveService.sync(app);
        syncQuiet();
        return t.done;
    }

    @JavascriptInterface
    public boolean remove(int id) {
        // An unknown id returns false before any remove, cancel or log happens.
        if (TodoStore.get(app, id) == null) return false;
        TodoStore.remove(app, id);
        AlarmScheduler.cancel(app, id);
        KeepAliveService.sync(app);
        Prefs.log(app, "web 删除 id=" + id);
        syncQuiet();
        return true;
    }

    /**
     * Replaces both the title and remindAt, so passing 0 for remindAt clears the reminder.
     */
    @JavascriptInterface
    public boolean edit(int id, String title, long remindAt) {
        Todo t = TodoStore.get(app, id);
        if (t == null || title == null || title.trim().isEmpty()) return false;
        t.title = title.trim();
        t.remindAt = remindAt;
        TodoStore.save(app, t);
        // The old alarm is always cancelled first, because the time may have moved. A past
        // remindAt is still stored, but it is not re-armed.
        AlarmScheduler.cancel(app, id);
        // A done item keeps its new time but gets no alarm until toggle reopens it.
        if (!t.done && remindAt > System.currentTimeMillis())
            AlarmScheduler.schedule(app, id, remindAt, t.title);
        KeepAliveService.sync(app);
        syncQuiet();
        return true;
    }

    /** 未登录静默，已登录走 CloudSync.syncSoon。 */
    private void syncQuiet() {
        // Every mutating method goes through this guard, so a signed-out user gets local saves
        // with no network activity.
        if (!Cloud.signedIn(app)) return;
        CloudSync.syncSoon(app);
    }

    /** 立即同步，完成后回推一次 onSync 事件。 */
    private void syncNowWithCallback() {
        // Unlike syncNow, this sends no pending event and ignores errors. The page only hears from
        // it on success.
        if (!Cloud.signedIn(app)) return;
        CloudSync.syncAsync(activity, new CloudSync.Callback() {
            @Override public void onDone(int total) {
                JSONObject o = new JSONObject();
                try { o.put("ok", true); o.put("count", total); o.put("message", "已同步"); }
                catch (Exception ignored) { }
                // JSONObject.quote turns the JSON text into a JavaScript string literal, so the
                // handler receives a string it must parse. The && guard makes the call a no-op
                // when the page has no such handler.
                js("window.NativeUI.onSync && window.NativeUI.onSync("
                        + JSONObject.quote(o.toString()) + ")");
            }
            @Override public void onError(String message) { /* 静默失败 */ }
        });
    }

    // ============================================================
    // 二·五 密码表
    // ============================================================

    /** 当前保险箱快照。 */
    @JavascriptInterface
    public String vault() {
        // Returns whatever VaultStore.payload produces, without parsing or reshaping it.
        return VaultStore.payload(app);
    }

    /**
     * 写回全量保险箱（整张表 JSON 数组）。本地即刻落盘，再后台同步。
     */
    @JavascriptInterface
    public boolean vaultSave(String json) {
        if (json == null) return false;
        // Only checks that the text parses as a JSON array, and the parsed array is then dropped.
        // The raw string is what gets stored, and its elements are never inspected.
        try { new JSONArray(json); } catch (Exception e) { return false; }
        VaultStore.save(app, json);
        // Starts an immediate sync that pushes onSync when done, instead of the deferred syncQuiet
        // used by the other saves.
        syncNowWithCallback();
        return true;
    }

    // ============================================================
    // 二·六 词典
    // ============================================================

    /** 词典查询。结果通过 NativeUI.onDict 事件回 JS。 */
    @JavascriptInterface
    public void dict(String text) {
        // Blank input returns with no event, so the page gets no onDict reply for it.
        if (text == null || text.trim().isEmpty()) return;
        Dict.translate(activity, text.trim(), new Dict.Callback() {
            @Override public void onResult(JSONObject result) {
                js("window.NativeUI.onDict && window.NativeUI.onDict("
                        + JSONObject.quote(result.toString()) + ")");
            }
            // Errors are reported through the same onDict handler as results, as
            // {ok:false,message}, so the page tells them apart by the ok field.
            @Override public void onError(String message) {
                JSONObject o = new JSONObject();
                try { o.put("ok", false); o.put("message", message); } catch (Exception ignored) { }
                js("window.NativeUI.onDict && window.NativeUI.onDict("
                        + JSONObject.quote(o.toString()) + ")");
            }
        });
    }

    // ============================================================
    // 二·七 全屏沉浸态（隐藏/显示系统栏）
    // ============================================================

    /** on = 隐藏系统栏进全屏；off = 显示系统栏退全屏。 */
    @JavascriptInterface
    public void setImmersive(boolean on) {
        // Window changes must run on the UI thread. Bridge methods are called on a WebView
        // background thread, so the change is posted here.
        activity.runOnUiThread(() -> {
            Window w = activity.getWindow();
            if (on) {
                // API 30 and up use WindowInsetsController. Older releases fall back to the legacy
                // system-UI visibility flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Lets the content draw under the area the bars occupied instead of being
                    // inset by it.
                    w.setDecorFitsSystemWindows(false);
                    WindowInsetsController c = w.getInsetsController();
                    if (c != null) {
                        c.hide(WindowInsets.Type.systemBars());
                        // A swipe shows the bars temporarily, and they hide again afterwards
                        // without leaving immersive mode.
                        c.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    }
                } else {
                    // LAYOUT_STABLE keeps the layout from jumping as the bars hide.
                    // IMMERSIVE_STICKY makes a swipe reveal the bars only transiently.
                    w.getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    w.setDecorFitsSystemWindows(true);
                    WindowInsetsController c = w.getInsetsController();
                    if (c != null) c.show(WindowInsets.Type.systemBars());
                } else {
                    // Setting only LAYOUT_STABLE clears the hide and immersive flags and shows the
                    // bars again.
                    w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        });
    }

    // ============================================================
    // 二·八 保持屏幕常亮
    // ============================================================
    @JavascriptInterface
    public void setKeepScreenOn(boolean on) {
        activity.runOnUiThread(() -> {
            Window w = activity.getWindow();
            // FLAG_KEEP_SCREEN_ON applies only while this window is visible. It does not keep the
            // screen on once the app leaves the foreground.
            if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else    w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // ============================================================
    // 二·九 设置（整对象读写）
    // ============================================================

    /** 读整套设置快照。 */
    @JavascriptInterface
    public String settings() {
        return SettingsStore.payload(app);
    }

    /** 写整套设置（JSON 对象），并按新设置续排日程闹钟。 */
    @JavascriptInterface
    public boolean settingsSave(String json) {
        if (json == null) return false;
        // The text must parse as a JSON object, otherwise the method returns false and stores
        // nothing.
        try { new JSONObject(json); } catch (Exception e) { return false; }
        // The settings are saved before the two ScheduleAlarm calls, so those calls run after the
        // new values are stored.
        SettingsStore.save(app, json);
        ScheduleAlarm.chainHalf(app);
        ScheduleAlarm.chainPrev(app);
        syncQuiet();
        return true;
    }

    // ============================================================
    // 二·十 日程（JSON 数组）
    // ============================================================

    @JavascriptInterface
    public String schedule() {
        return ScheduleStore.payload(app);
    }

    @JavascriptInterface
    public boolean scheduleSave(String json) {
        if (json == null) return false;
        try { new JSONArray(json); } catch (Exception e) { return false; }
        // The old payload is captured before saving, because it is the only source of the ids
        // whose alarms must be cancelled. Reading it after the save would only give the new ids.
        String before = ScheduleStore.payload(app);
        ScheduleStore.save(app, json);
        // Posted to the UI thread, so the method returns true before the alarms are actually
        // re-arranged.
        rescheduleSchedule(before);
        syncQuiet();
        return true;
    }

    /** 按 before 里各项的 id cancel 旧闹钟，再按新数据 rescheduleAll，最后打 log。 */
    private void rescheduleSchedule(String before) {
        activity.runOnUiThread(() -> {
            try {
                // A missing or unparsable old payload skips the cancel step, and rescheduleAll
                // below still runs.
                JSONArray old = new JSONArray(before);
                for (int i = 0; i < old.length(); i++) {
                    // optInt returns 0 for an item that has no id, so cancel is then called with
                    // 0.
                    ScheduleAlarm.cancel(app, old.optJSONObject(i).optInt("id"));
                }
            } catch (Exception ignored) { /* 旧数据解析失败就不 cancel */ }
            // Sits outside the try, so the new schedule is always re-armed from the stored data,
            // even when cancelling the old one failed.
            ScheduleAlarm.rescheduleAll(app);
            Prefs.log(app, "web 日程已重排闹钟");
        });
    }

    // ============================================================
    // 二·十一 记账（JSON 数组）
    // ============================================================

    @JavascriptInterface
    public String ledger() {
        return LedgerStore.payload(app);
    }

    /** 用量快照。 */
    @JavascriptInterface
    public String usage() {
        return UsageStore.payload(app);
    }

    @JavascriptInterface
    public boolean ledgerSave(String json) {
        if (json == null) return false;
        // Same check as scheduleSave: any valid JSON array is stored as is. A ledger change,
        // however, re-arms no alarms.
        try { new JSONArray(json); } catch (Exception e) { return false; }
        LedgerStore.save(app, json);
        syncQuiet();
        return true;
    }

    // ============================================================
    // 三、偏好设置
    // ============================================================

    @JavascriptInterface
    public String prefs() {
        // Reports the same four switches that setPref accepts.
        JSONObject o = new JSONObject();
        try {
            o.put("fullScreen", Prefs.fullScreen(app));
            o.put("sound", Prefs.sound(app));
            o.put("keepAlive", Prefs.keepAlive(app));
            o.put("weatherFx", Prefs.weatherFx(app));
        } catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * 按 key 落盘单项开关；未知 key 返回 false。
     * 持活开关额外调 KeepAliveService.sync 生效。
     */
    @JavascriptInterface
    public boolean setPref(String key, boolean value) {
        if (key == null) return false;
        // The switch on a String uses equals, so keys are case-sensitive: "Sound" returns false.
        switch (key) {
            case "fullScreen":  Prefs.setFullScreen(app, value);  break;
            case "sound":       Prefs.setSound(app, value);       break;
            // keepAlive is the only key with a side effect beyond storage. The service is
            // re-synced right after the new value is written.
            case "keepAlive":   Prefs.setKeepAlive(app, value); KeepAliveService.sync(app); break;
            case "weatherFx":   Prefs.setWeatherFx(app, value);   break;
            default: return false;
        }
        // Only known keys are logged. setPref("sound", true) logs the key and value as
        // "sound=true".
        Prefs.log(app, "web 设置 " + key + "=" + value);
        return true;
    }

    // ============================================================
    // 四、天气
    // ============================================================

    /** 当前缓存——前端拿到就渲染，无需等事件。 */
    @JavascriptInterface
    public String weather() {
        JSONObject o = new JSONObject();
        try {
            o.put("city", WeatherRepo.cityName(app));
            o.put("located", WeatherRepo.located(app));
            // Reads the static fields of WeatherRepo, so this returns whatever the last load left
            // there, with no network call.
            Weather t = WeatherRepo.today, m = WeatherRepo.tomorrow;
            // today and tomorrow are left out when null, so the page must check for them, whereas
            // days is always present as an array.
            if (t != null) o.put("today", weatherJson(t));
            if (m != null) o.put("tomorrow", weatherJson(m));
            JSONArray days = new JSONArray();
            for (Weather w : WeatherRepo.days) days.put(weatherJson(w));
            o.put("days", days);
        } catch (Exception ignored) { }
        return o.toString();
    }

    private JSONObject weatherJson(Weather w) throws Exception {
        JSONObject o = new JSONObject();
        o.put("date", w.date);
        o.put("code", w.code);
        o.put("kind", w.kind);
        o.put("label", w.label());
        o.put("glyph", w.glyph());
        // Temperatures are rounded with Math.round, which rounds halves upward: 23.5 becomes 24
        // and -2.5 becomes -2.
        o.put("tmax", Math.round(w.tmax));
        o.put("tmin", Math.round(w.tmin));
        o.put("precip", w.precip);
        o.put("wind", w.wind);
        o.put("weekday", w.weekday());
        o.put("shortDate", w.shortDate());
        return o;
    }

    /**
     * 经 CloudSync 刷新指定表，完成后推 onSync 事件。
     */
    @JavascriptInterface
    public void refreshTable(String table) {
        if (table == null) return;
        // Only success reaches the page, as onSync with the message marking a refresh.
        CloudSync.refreshTable(app, table, () -> {
            JSONObject o = new JSONObject();
            try { o.put("ok", true); o.put("message", "已刷新"); } catch (Exception ignored) { }
            js("window.NativeUI.onSync && window.NativeUI.onSync("
                    + JSONObject.quote(o.toString()) + ")");
        });
    }

    /** 复制文本到系统剪贴板。 */
    @JavascriptInterface
    public boolean copy(String text) {
        if (text == null) return false;
        // Returns true as soon as the copy is posted. Any failure inside the Runnable is
        // swallowed, so true does not confirm that the clipboard changed.
        activity.runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
                // "Helper" is the clip label, not the copied content.
                cm.setPrimaryClip(ClipData.newPlainText("Helper", text));
            } catch (Exception ignored) { }
        });
        return true;
    }

    @JavascriptInterface
    public String diag() {
        // Collects the permission, alarm, battery, service and voice checks that the page shows as
        // diagnostics. One failing check ends the object at that point.
        JSONObject o = new JSONObject();
        try {
            o.put("notifOn", BaseActivity.hasNotificationPermission(app));
            o.put("exact", AlarmScheduler.canExact(app));
            o.put("battery", KeepAliveService.isIgnoringBattery(app));
            o.put("keepAlive", KeepAliveService.isRunning());
            o.put("voice", VoiceInput.recognizerAvailable(app));
            o.put("upcoming", TodoStore.upcoming(app).size());
            o.put("report", Diagnostics.report(app));
        } catch (Exception ignored) { }
        return o.toString();
    }

    // ============================================================
    // 五、闹钟日志 + 测试提醒通道
    // ============================================================
    @JavascriptInterface
    public String logText() { return Prefs.logText(app); }

    @JavascriptInterface
    public void clearLog() {
        Prefs.clearLog(app);
        // The log is cleared first and this entry written afterwards, so the log is left with a
        // record of the clearing.
        Prefs.log(app, "日志已从网页清空");
    }

    @JavascriptInterface
    public void testNotify() {
        activity.runOnUiThread(() -> {
            // Uses the fixed notification id TestActivity.ID_MANUAL, so repeated tests replace one
            // notification rather than stacking.
            Notifier.show(app, "测试通知", "看到这条横幅，说明通知权限和横幅开关都是通的。", TestActivity.ID_MANUAL);
            Prefs.log(app, "web 手动发了一条测试通知");
        });
    }

    /** 创建一条 seconds 秒后（限 3~600 秒）的待办——走完整链路（入库 + 闹钟 + 持活 sync + 日志）。 */
    @JavascriptInterface
    public void testSchedule(int seconds) {
        // Clamps the delay to 3–600 seconds: 1 becomes 3, 30 stays 30 and 1000 becomes 600.
        int sec = Math.max(3, Math.min(600, seconds));
        activity.runOnUiThread(() -> {
            // The 1000L literal makes the multiplication long arithmetic before it is added to the
            // current time.
            long at = System.currentTimeMillis() + sec * 1000L;
            String title = "测试提醒 · " + TodoStore.describeTime(at);
            int id = TodoStore.add(app, title, at);
            // schedule returns a description of how the alarm was set, and that text is appended
            // to the log entry.
            String policy = AlarmScheduler.schedule(app, id, at, title);
            KeepAliveService.sync(app);
            Prefs.log(app, "web 测试提醒 id=" + id + "，" + sec + " 秒后 · " + policy);
        });
    }

    // ============================================================
    // 六、天气刷新
    // ============================================================

    @JavascriptInterface
    public void weatherRefresh() {
        // onData ignores its arguments. pushWeather re-reads the cached WeatherRepo fields through
        // weather().
        WeatherRepo.load(app, true, new WeatherRepo.Callback() {
            @Override public void onData(Weather today, Weather tomorrow, String city, boolean fromCache) {
                pushWeather();
            }
            @Override public void onError(String message) {
                // Posts to the UI thread and then calls callJs directly, which gives the same page
                // effect as weatherFail.
                activity.runOnUiThread(() -> {
                    if (activity instanceof HybridActivity) {
                        ((HybridActivity) activity).callJs(
                                "window.NativeUI.onWeatherError && window.NativeUI.onWeatherError("
                                        + JSONObject.quote(message) + ")");
                    }
                });
            }
        });
    }

    private void pushWeather() {
        // The JSON is built on the calling thread, and only the callJs call is posted to the UI
        // thread.
        String json = weather();
        activity.runOnUiThread(() -> {
            if (activity instanceof HybridActivity) {
                ((HybridActivity) activity).callJs(
                        "window.NativeUI.onWeather && window.NativeUI.onWeather("
                                + JSONObject.quote(json) + ")");
            }
        });
    }

    // ============================================================
    // 七、语音录音（事件推回 onVoice / onVoiceState / onVoiceFail）
    // ============================================================

    @JavascriptInterface
    public void voiceStart() {
        // The permission check is done inside the UI-thread Runnable. If it fails, pending is set
        // before the request, so onPermissionResult can resume with startVoice.
        activity.runOnUiThread(() -> {
            if (activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                pending = "voice";
                request("voice");
                return;
            }
            startVoice();
        });
    }

    /**
     * Created on the first start and kept, so later starts reuse the same instance and its
     * callback.
     */
    private VoiceInput voice;

    private void startVoice() {
        if (voice == null) {
            // All three callbacks send their text as a quoted JavaScript string to the matching
            // NativeUI handler.
            voice = new VoiceInput(activity, new VoiceInput.Callback() {
                @Override public void onText(String text) {
                    js("window.NativeUI.onVoice && window.NativeUI.onVoice(" + JSONObject.quote(text) + ")");
                }
                @Override public void onState(String hint) {
                    js("window.NativeUI.onVoiceState && window.NativeUI.onVoiceState("
                            + JSONObject.quote(hint) + ")");
                }
                @Override public void onFail(String reason) {
                    js("window.NativeUI.onVoiceFail && window.NativeUI.onVoiceFail("
                            + JSONObject.quote(reason) + ")");
                }
            });
        }
        // start returning false means no recognizer is available, and the page gets onVoiceFail
        // with a hint to type or use the keyboard microphone.
        if (!voice.start()) {
            js("window.NativeUI.onVoiceFail && window.NativeUI.onVoiceFail("
                    + JSONObject.quote("这台手机没有可用的语音识别服务，点键盘上的话筒或者打字") + ")");
        }
    }

    @JavascriptInterface
    public void voiceStop() {
        // Does nothing if voice was never started.
        activity.runOnUiThread(() -> { if (voice != null) voice.destroy(); });
    }

    // ============================================================
    // 八、定位（拿不到经纬度时推 onWeatherError）
    // ============================================================

    @JavascriptInterface
    public void locate() {
        // Without permission, the request is queued and doLocate runs later from
        // onPermissionResult if it is granted.
        if (!Locator.granted(app)) {
            pending = "locate";
            request("locate");
            return;
        }
        doLocate();
    }

    private void doLocate() {
        // A state event goes out first, so the page can show progress before the location comes
        // back.
        js("window.NativeUI.onWeatherState && window.NativeUI.onWeatherState('正在定位…')");
        Locator.locate(activity, (lat, lon, label) -> {
            // A NaN latitude is how the locator reports that no fix was found.
            if (Double.isNaN(lat)) {
                weatherFail("定位没成功：确认手机开了定位，并允许 Helper 使用位置信息");
                return;
            }
            // An empty or null label falls back to a fixed place name, so the stored place always
            // has a name.
            String name = (label == null || label.isEmpty()) ? "当前位置" : label;
            // 直接用 Locator 给的经纬度设地点
            WeatherRepo.setPlace(app, lat, lon, name, weatherCallback());
        });
    }

    @JavascriptInterface
    public void setCity(String name) {
        // A blank name is ignored with no event. Otherwise the trimmed name is used in both the
        // progress message and the lookup.
        if (name == null || name.trim().isEmpty()) return;
        js("window.NativeUI.onWeatherState && window.NativeUI.onWeatherState("
                + JSONObject.quote("正在查 " + name.trim() + "…") + ")");
        WeatherRepo.setCity(app, name.trim(), weatherCallback());
    }

    /**
     * Shared by locate and setCity, so both end in the same onWeather or onWeatherError event.
     */
    private WeatherRepo.Callback weatherCallback() {
        return new WeatherRepo.Callback() {
            @Override public void onData(Weather today, Weather tomorrow, String city, boolean fromCache) {
                pushWeather();
            }
            @Override public void onError(String message) { weatherFail(message); }
        };
    }

    private void weatherFail(String message) {
        js("window.NativeUI.onWeatherError && window.NativeUI.onWeatherError("
                + JSONObject.quote(message) + ")");
    }

    // ============================================================
    // 九、账号
    // ============================================================

    /** 当前登录状态。 */
    @JavascriptInterface
    public String account() {
        JSONObject o = new JSONObject();
        try {
            o.put("signedIn", Cloud.signedIn(app));
            o.put("email", Cloud.email(app));
        } catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * signedIn and email are read after the operation, so the event reports the account state that
     * resulted from it.
     */
    private void accountResult(boolean ok, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", ok);
            o.put("message", message);
            o.put("signedIn", Cloud.signedIn(app));
            o.put("email", Cloud.email(app));
        } catch (Exception ignored) { }
        js("window.NativeUI.onAccount && window.NativeUI.onAccount(" + JSONObject.quote(o.toString()) + ")");
    }

    // ============================================================
    // 十、原生同步
    // ============================================================

    @JavascriptInterface
    public void syncNow() {
        // A pending event goes out before the sync starts, so the page can show progress. Unlike
        // syncNowWithCallback, this has no signed-in guard and reports errors too.
        js("window.NativeUI.onSync && window.NativeUI.onSync("
                + JSONObject.quote("{\"ok\":true,\"pending\":true,\"message\":\"同步中…\"}") + ")");
        CloudSync.syncAsync(activity, new CloudSync.Callback() {
            @Override public void onDone(int total) {
                JSONObject o = new JSONObject();
                try { o.put("ok", true); o.put("count", total); o.put("message", "同步完成"); }
                catch (Exception ignored) { }
                js("window.NativeUI.onSync && window.NativeUI.onSync(" + JSONObject.quote(o.toString()) + ")");
            }
            @Override public void onError(String message) {
                JSONObject o = new JSONObject();
                try { o.put("ok", false); o.put("message", message); } catch (Exception ignored) { }
                js("window.NativeUI.onSync && window.NativeUI.onSync(" + JSONObject.quote(o.toString()) + ")");
            }
        }, true);
    }

    // ============================================================
    // 登录 / 注册
    //  回调通过 NativeUI.onAccount 事件统一回传。
    // ============================================================

    /** 密码登录。 */
    @JavascriptInterface
    public void signIn(String email, String password) {
        // Success and failure both arrive through accountResult, which pushes onAccount.
        Cloud.signIn(activity, email, password, new Cloud.Done() {
            @Override public void onOk() { accountResult(true, "登录成功"); }
            @Override public void onFail(String message) { accountResult(false, message); }
        });
    }

    /**
     * 注册第一步：发验证码到邮箱。回调事件 NativeUI.onCode:
     *   {ok, verificationId, existing, message}
     * existing 表示该邮箱是否已注册。
     */
    @JavascriptInterface
    public void sendCode(String email) {
        // The verificationId sent to the page must be passed back into signUp, together with the
        // code the user types.
        Cloud.sendCode(activity, email, new Cloud.CodeSent() {
            @Override public void onSent(String verificationId, boolean existingUser) {
                JSONObject o = new JSONObject();
                try {
                    o.put("ok", true);
                    o.put("verificationId", verificationId);
                    o.put("existing", existingUser);
                    o.put("message", "验证码已发送");
                } catch (Exception ignored) { }
                js("window.NativeUI.onCode && window.NativeUI.onCode(" + JSONObject.quote(o.toString()) + ")");
            }
            @Override public void onFail(String message) {
                JSONObject o = new JSONObject();
                try { o.put("ok", false); o.put("message", message); } catch (Exception ignored) { }
                js("window.NativeUI.onCode && window.NativeUI.onCode(" + JSONObject.quote(o.toString()) + ")");
            }
        });
    }

    /** 注册第二步：验证码 + 密码。 */
    @JavascriptInterface
    public void signUp(String email, String password, String verificationId, String code) {
        // Completes sign-up with the id returned by sendCode. The outcome goes to onAccount like
        // signIn.
        Cloud.verifyAndSignUp(activity, email, password, verificationId, code, new Cloud.Done() {
            @Override public void onOk() { accountResult(true, "注册成功"); }
            @Override public void onFail(String message) { accountResult(false, message); }
        });
    }

    /** 退出登录，随后推 onAccount 事件。 */
    @JavascriptInterface
    public void signOut() {
        // Sign-out is called synchronously, so the onAccount event that follows already reports
        // the signed-out state.
        Cloud.signOut(app);
        accountResult(true, "已退出登录");
    }

    // ============================================================
    // 十一、权限
    //       'notif'     → API33+ 未授权时请求 POST_NOTIFICATIONS；否则打开通知设置
    //       'exact'     → Perms.openExact
    //       'battery'   → Perms.openBattery
    //       'autostart' → Perms.openAutostart
    //       其它        → App 详情页
    // ============================================================
    @JavascriptInterface
    public void openPerm(String what) {
        // A null key returns. Any other unknown string falls through to the app details screen.
        if (what == null) return;
        activity.runOnUiThread(() -> {
            switch (what) {
                case "notif":
                    // Android 13+ 且未授权 → 触发运行时弹窗；已授权/低版本 → 打开通知设置
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Records the kind before asking, so onPermissionResult can recognise the
                        // notification result.
                        pending = "notif";
                        request("notif");
                    } else {
                        Perms.openNotif(activity);
                    }
                    break;
                case "exact":     Perms.openExact(activity);     break;
                case "battery":   Perms.openBattery(activity);   break;
                case "autostart": Perms.openAutostart(activity); break;
                default:          Perms.openAppDetail(activity); break;
            }
        });
    }

    // ============================================================
    // 内部
    // ============================================================

    private void request(String kind) {
        // The request only goes out from a HybridActivity. Otherwise nothing is asked, and pending
        // stays set until the next result.
        if (activity instanceof HybridActivity) ((HybridActivity) activity).askPermission(kind);
    }

    /** Activity 回调：notif 被拒推 onPerm；voice/locate 被拒推失败事件，授权后继续原操作。 */
    void onPermissionResult(String kind, boolean granted) {
        // pending is read and cleared first, so a stored kind is used for one result only. The
        // kind passed in or the stored kind can each pick the branch.
        String want = pending;
        pending = null;
        // A notification result only reports a denial. A grant needs no follow-up, because no
        // action was waiting on it.
        if ("notif".equals(kind) || "notif".equals(want)) {
            if (!granted)
                js("window.NativeUI.onPerm && window.NativeUI.onPerm('通知权限被拒绝')");
            return;
        }
        if (!granted) {
            // A denial is sent to the voice handler only when kind is voice. Every other denied
            // kind goes to the weather error handler.
            if ("voice".equals(kind)) {
                js("window.NativeUI.onVoiceFail && window.NativeUI.onVoiceFail("
                        + JSONObject.quote("没有麦克风权限，语音用不了") + ")");
            } else {
                weatherFail("没有定位权限，可以手动输入城市名");
            }
            return;
        }
        // On a grant, voice is checked before locate, and either the stored kind or the passed
        // kind can resume the action.
        if ("voice".equals(want) || "voice".equals(kind)) startVoice();
        else if ("locate".equals(want) || "locate".equals(kind)) doLocate();
    }

    /** 事件推到网页。 */
    private void js(String code) {
        // Events are dropped without notice when the host is not a HybridActivity.
        if (activity instanceof HybridActivity) ((HybridActivity) activity).callJs(code);
    }

    // Toast + 页面跳转：

    /** 原生 Toast。 */
    @JavascriptInterface
    public void toast(String msg) {
        if (msg == null) return;
        // The toast needs a UI-thread Looper, hence the post.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * 原生页面跳转，关闭切换动画。
     * 参数 key：settings / weather / test / account / main。未知 key 直接忽略。
     */
    @JavascriptInterface
    public void open(String module) {
        // A null or unknown module returns without starting anything.
        if (module == null) return;
        Class<?> target = null;
        switch (module) {
            case "settings": target = SettingsActivity.class; break;
            case "weather":  target = WeatherActivity.class;  break;
            case "test":     target = TestActivity.class;     break;
            case "account":  target = AccountActivity.class;  break;
            case "main":     target = MainActivity.class;     break;
            default: break;
        }
        if (target == null) return;
        // The copy in c exists because target is reassigned above and so cannot be captured by the
        // lambda.
        Class<?> c = target;
        activity.runOnUiThread(() -> {
            activity.startActivity(new Intent(activity, c));
            // Zero for both animation resources turns off the transition between the two pages.
            activity.overridePendingTransition(0, 0);
        });
    }

    /** 关闭当前页。 */
    @JavascriptInterface
    public void close() {
        // Posted so that finish runs on the UI thread rather than the bridge thread.
        activity.runOnUiThread(activity::finish);
    }

    /**
     * 网页日志写入 Prefs 日志，带 [web] 前缀。
     */
    @JavascriptInterface
    public void log(String msg) { if (msg != null) Prefs.log(app, "[web] " + msg); }
}
