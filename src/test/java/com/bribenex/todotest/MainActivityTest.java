package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); text, type and row all read it, so they work only after start() has run.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        WeatherRepo.today = null;
    }

    private MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return a;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void type(String s) {
        ((EditText) a.findViewById(R.id.etTitle)).setText(s);
    }

    /**
     * Counts every registered alarm, whatever its kind, so a reminder shows up as two.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Presses a dialog button; its handler runs from the main looper. */
    static void press(android.app.Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Without this idle, an assertion right after the click would still see the state from
        // before the handler ran.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so clicks reach the listeners the
     * adapter attaches to it, even though the row is not part of the laid-out list.
     */
    private View row(int i) {
        ListView lv = a.findViewById(R.id.lvTodo);
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void startShowsEmptyListAndWeatherPlaceholders() throws Exception {
        // The forecast URL is pointed at Stubs.DOWN so the weather fetch fails, and it is restored
        // in finally so that later tests see the original value.
        String forecast = System.getProperty("helper.forecast.url");
        System.setProperty("helper.forecast.url", Stubs.DOWN);
        try {
            start();
            // Gives background requests time to return before idling the looper delivers their
            // results to the views.
            Thread.sleep(300);
            shadowOf(a.getMainLooper()).idle();
        } finally {
            System.setProperty("helper.forecast.url", forecast);
        }
        assertEquals("还没有待办", text(R.id.tvHeaderSub));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals("☁  今天 —", text(R.id.tvWeatherToday));
        assertEquals("☁  明天 —", text(R.id.tvWeatherTomorrow));
    }

    @Test
    public void addsWithButtonAndDoneKeyButNotEmpty() {
        start();
        a.findViewById(R.id.btnAdd).performClick();
        // An empty title gives a toast and stores nothing, and the two adds that follow use the
        // button and the IME done action.
        assertEquals("先写一句要做什么", ShadowToast.getTextOfLatestToast());
        assertTrue(TodoStore.all(a).isEmpty());

        type("买菜");
        a.findViewById(R.id.btnAdd).performClick();
        type("交电费");
        ((EditText) a.findViewById(R.id.etTitle)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(2, TodoStore.all(a).size());
        assertEquals("", text(R.id.etTitle));
        assertEquals("2 条待处理", text(R.id.tvHeaderSub));
        assertEquals(0, alarms());
    }

    @Test
    public void quickChipStoresReminderAndRegistersBothAlarms() {
        start();
        type("开会");
        a.findViewById(R.id.chip1h).performClick();
        assertTrue(text(R.id.tvRemind).startsWith("⏰  "));
        a.findViewById(R.id.btnAdd).performClick();

        Todo t = TodoStore.all(a).get(0);
        Calendar want = Calendar.getInstance();
        want.add(Calendar.HOUR_OF_DAY, 1);
        // Compared in whole minutes, so the time between the click and this check does not matter
        // unless a minute boundary falls in between.
        assertEquals(want.getTimeInMillis() / 60_000, t.remindAt / 60_000);
        assertEquals(2, alarms());
        assertEquals("1 条待处理 · 最近 " + TodoStore.describeTime(t.remindAt), text(R.id.tvHeaderSub));
        assertEquals("⏰  设置提醒时间", text(R.id.tvRemind));

        a.findViewById(R.id.chipTomorrow).performClick();
        assertEquals("⏰  明天 09:00", text(R.id.tvRemind));
        // long press on the clock drops the chosen time again
        assertTrue(a.findViewById(R.id.tvRemind).performLongClick());
        assertEquals("⏰  设置提醒时间", text(R.id.tvRemind));
        assertFalse(a.findViewById(R.id.tvRemind).performLongClick());
    }

    @Test
    public void pickedTimeInThePastIsRefused() {
        start();
        type("补交作业");
        a.findViewById(R.id.tvRemind).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar y = Calendar.getInstance();
        y.add(Calendar.DAY_OF_MONTH, -1);
        d.updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker, so the latest dialog read next is the
        // TimePickerDialog.
        press(d, DatePickerDialog.BUTTON_POSITIVE);
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(8, 30);
        press(tp, TimePickerDialog.BUTTON_POSITIVE);
        assertEquals("⏰  昨天 08:30", text(R.id.tvRemind));

        a.findViewById(R.id.btnAdd).performClick();
        assertEquals("这个时间已经过了，重新选一个", ShadowToast.getTextOfLatestToast());
        assertTrue(TodoStore.all(a).isEmpty());
    }

    @Test
    public void toggleEditAndDeleteKeepAlarmsInStep() {
        start();
        type("取快递");
        a.findViewById(R.id.chip1h).performClick();
        a.findViewById(R.id.btnAdd).performClick();
        int id = TodoStore.all(a).get(0).id;

        row(0).findViewById(R.id.ivCheck).performClick();
        assertTrue(TodoStore.get(a, id).done);
        assertEquals(0, alarms());
        assertEquals("全部完成 · 共 1 条", text(R.id.tvHeaderSub));
        row(0).findViewById(R.id.ivCheck).performClick();
        assertFalse(TodoStore.get(a, id).done);
        assertEquals(2, alarms());

        // edit: an empty title saves nothing, a new one is stored
        row(0).performClick();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText et = dlg.findViewById(R.id.etEditTitle);
        et.setText(" ");
        // A blank title in the edit dialog is ignored and the old one is kept.
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals("取快递", TodoStore.get(a, id).title);
        row(0).performClick();
        dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.etEditTitle)).setText("取两个快递");
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals("取两个快递", TodoStore.get(a, id).title);
        // Changing only the title leaves the two alarms as they were.
        assertEquals(2, alarms());

        // 删除 in the edit dialog asks first; 取消 keeps it
        row(0).performClick();
        press(ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        press(ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, TodoStore.all(a).size());

        // long press deletes after confirming
        assertTrue(row(0).performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertNull(TodoStore.get(a, id));
        assertEquals(0, alarms());
        assertEquals("还没有待办", text(R.id.tvHeaderSub));
    }

    @Test
    public void voiceAsksForMicrophoneThenFallsBackAndAppends() {
        start();
        a.findViewById(R.id.btnVoice).performClick();
        // The first press only asks for the microphone; the grant is then given through the shadow
        // and not through a permission result.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // no recognition service and no speech screen: a toast says so
        a.findViewById(R.id.btnVoice).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这台手机没有可用的语音识别服务"));

        // a speech screen is there: it opens, and its result is appended to the title
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "speech.ui";
        ri.activityInfo.name = "speech.ui.Listen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        type("买菜");
        a.findViewById(R.id.btnVoice).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.getAction());
        ArrayList<String> res = new ArrayList<>(List.of("和水果"));
        shadowOf(a).receiveResult(started, MainActivity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, res));
        // The recognised text is appended to the existing title with a single space between them.
        assertEquals("买菜 和水果", text(R.id.etTitle));
    }

    @Test
    public void recognitionStartedAgainFromOnFailStillListens() {
        start();
        // Registering a service for RecognitionService.SERVICE_INTERFACE lets VoiceInput use a
        // SpeechRecognizer directly.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "speech.service";
        ri.serviceInfo.name = "speech.service.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        List<String> got = new ArrayList<>();
        // A one-element array so that the anonymous callback can reach the VoiceInput being built
        // and start it again from onFail.
        VoiceInput[] voice = new VoiceInput[1];
        voice[0] = new VoiceInput(a, new VoiceInput.Callback() {
            @Override public void onState(String hint) {}
            @Override public void onText(String text) { got.add(text); }
            @Override public void onFail(String message) { got.add(message); voice[0].start(); }
        });
        assertTrue(voice[0].start());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Restarting from inside onFail must leave the latest recognizer undestroyed, so that it
        // can still deliver the results triggered next.
        SpeechRecognizer again = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertFalse(shadowOf(again).isDestroyed());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("买菜")));
        shadowOf(again).triggerOnResults(results);
        // The retry message from the error comes first, followed by the text from the restarted
        // recognizer.
        assertEquals(List.of("没听清，再说一次", "买菜"), got);
    }
}
