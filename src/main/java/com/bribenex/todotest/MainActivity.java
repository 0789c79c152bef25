package com.bribenex.todotest;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements TodoAdapter.Listener {

    private TodoAdapter adapter;
    private EditText etTitle;
    private TextView tvRemind;
    private TextView tvHeaderSub;
    private TextView tvEmpty;
    private TextView tvVoiceHint;
    private TextView tvWeatherToday;
    private TextView tvWeatherTomorrow;
    /**
     * Created on the first beginVoice call and reused after that; onDestroy releases it only if it
     * was ever created.
     */
    private VoiceInput voice;

    /**
     * These request codes let onActivityResult and onRequestPermissionsResult tell the system
     * speech screen apart from the microphone permission request.
     */
    private static final int REQ_SPEECH = 201;
    private static final int REQ_AUDIO = 202;

    /** 顶部输入框选中的提醒时间；0 = 不提醒（普通待办） */
    private long pendingRemind = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        etTitle = findViewById(R.id.etTitle);
        tvRemind = findViewById(R.id.tvRemind);
        tvHeaderSub = findViewById(R.id.tvHeaderSub);
        tvEmpty = findViewById(R.id.tvEmpty);
        tvVoiceHint = findViewById(R.id.tvVoiceHint);
        tvWeatherToday = findViewById(R.id.tvWeatherToday);
        tvWeatherTomorrow = findViewById(R.id.tvWeatherTomorrow);

        ListView lv = findViewById(R.id.lvTodo);
        // The activity passes itself as the listener, so row actions come back to onToggle, onEdit
        // and onDelete below.
        adapter = new TodoAdapter(this, this);
        lv.setAdapter(adapter);
        lv.setEmptyView(tvEmpty);

        // 回车 = 添加
        etTitle.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doAdd();
                return true;
            }
            return false;
        });
        findViewById(R.id.btnAdd).setOnClickListener(v -> doAdd());
        findViewById(R.id.btnVoice).setOnClickListener(v -> startVoiceInput());

        // 输入框旁的时钟：点一下选时间，长按取消已设的提醒
        findViewById(R.id.tvRemind).setOnClickListener(v ->
                pickDateTime(pendingRemind, ts -> { pendingRemind = ts; updateRemindLabel(); }));
        findViewById(R.id.tvRemind).setOnLongClickListener(v -> {
            // With no reminder set, the long press is not consumed and no toast is shown, because
            // there is nothing to cancel.
            if (pendingRemind <= 0) return false;
            pendingRemind = 0;
            updateRemindLabel();
            Toast.makeText(this, "已取消提醒，将添加为普通待办", Toast.LENGTH_SHORT).show();
            return true;
        });

        BottomNav.bind(this, R.id.navTodo);

        // 天气条：点开看完整天气
        findViewById(R.id.weatherBar).setOnClickListener(v ->
                startActivity(new Intent(this, WeatherActivity.class)));

        // 快捷提醒
        findViewById(R.id.chip1h).setOnClickListener(v -> quickPick(Quick.ONE_HOUR));
        findViewById(R.id.chipTonight).setOnClickListener(v -> quickPick(Quick.TONIGHT));
        findViewById(R.id.chipTomorrow).setOnClickListener(v -> quickPick(Quick.TOMORROW));

        // Channels are set up before any reminder can be posted; ensureChannels creates only the
        // channels that are missing, so it can run on every launch.
        Notifier.ensureChannels(this);
        askNotificationPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查错过的提醒
        Diagnostics.checkMissed(this);
        // Local data is shown first; when signed in, the requestSync call below reloads the list
        // again after the cloud pull finishes.
        reload();
        refreshWeatherBar();
        AlarmScheduler.rescheduleAll(this);
        // 按当前提醒同步常驻服务
        KeepAliveService.sync(this);
        // 已登录时同步一次云端
        if (Cloud.signedIn(this)) requestSync();
    }

    /** 拉取云端并刷新列表（无声静默，失败写进日志） */
    private void requestSync() {
        // Checked again here because doAdd, onToggle, onEdit and confirmDelete call this
        // unconditionally, so signed-out users skip the sync.
        if (!Cloud.signedIn(this)) return;
        CloudSync.syncAsync(this, new CloudSync.Callback() {
            @Override public void onDone(int n) { reload(); }
            @Override public void onError(String m) { Prefs.log(MainActivity.this, "同步失败：" + m); }
        });
    }

    @Override
    protected void onDestroy() {
        if (voice != null) voice.destroy();
        super.onDestroy();
    }

    /**
     * 首页天气条永远直接展示【今天】和【明天】两块。
     */
    private void refreshWeatherBar() {
        WeatherRepo.load(this, false, new WeatherRepo.Callback() {
            @Override
            public void onData(Weather today, Weather tomorrow, String city, boolean fromCache) {
                tvWeatherToday.setText(today.glyph() + "  今天 " + today.temp());
                tvWeatherTomorrow.setText(tomorrow.glyph() + "  明天 " + tomorrow.temp());
            }

            @Override
            public void onError(String reason) {
                // The bar is blanked only when WeatherRepo.today is null, so a failed refresh
                // keeps the weather already on screen.
                if (WeatherRepo.today == null) {
                    tvWeatherToday.setText("☁  今天 —");
                    tvWeatherTomorrow.setText("☁  明天 —");
                }
            }
        });
    }

    // 系统语音界面返回的识别结果，追加到输入框
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled results and other request codes; only the speech screen started with
        // REQ_SPEECH is handled.
        if (requestCode == REQ_SPEECH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> res =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (res != null && !res.isEmpty()) {
                // Only the first candidate is used, and an all-space result is dropped. The text
                // is appended after one space, so "买菜" plus "打电话" becomes "买菜 打电话", with the
                // cursor moved to the end.
                String text = res.get(0).trim();
                if (text.isEmpty()) return;
                String old = etTitle.getText().toString().trim();
                etTitle.setText(old.isEmpty() ? text : (old + " " + text));
                etTitle.setSelection(etTitle.getText().length());
            }
        }
    }

    private void startVoiceInput() {
        // If the microphone permission is missing, it is requested and this returns;
        // onRequestPermissionsResult calls beginVoice once the permission is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_AUDIO);
            return;
        }
        beginVoice();
    }

    /**
     * 先用内置识别，识别结果追加到输入框；
     * 失败时退回系统语音界面，再不行就提示用键盘上的话筒。
     */
    private void beginVoice() {
        if (voice == null) {
            // The callback is built once together with the recognizer; onText appends text the
            // same way as the system speech path, and onState shows progress in tvVoiceHint.
            voice = new VoiceInput(this, new VoiceInput.Callback() {
                @Override public void onText(String text) {
                    tvVoiceHint.setVisibility(View.GONE);
                    String old = etTitle.getText().toString().trim();
                    etTitle.setText(old.isEmpty() ? text : (old + " " + text));
                    etTitle.setSelection(etTitle.getText().length());
                }

                @Override public void onState(String hint) {
                    tvVoiceHint.setText("\ud83c\udf99 " + hint);
                    tvVoiceHint.setVisibility(View.VISIBLE);
                }

                @Override public void onFail(String reason) {
                    tvVoiceHint.setVisibility(View.GONE);
                    // On failure the fallback order is the system speech screen first, then the
                    // toast with the keyboard-microphone tip only if that screen can't be opened.
                    if (openSystemSpeechUi()) return;
                    Toast.makeText(MainActivity.this,
                            reason + "\n也可以点键盘上的话筒图标说话", Toast.LENGTH_LONG).show();
                }
            });
        }
        // A false return means the built-in recognizer never started, so the same fallback chain
        // runs at once.
        if (!voice.start()) {
            tvVoiceHint.setVisibility(View.GONE);
            if (openSystemSpeechUi()) return;
            Toast.makeText(this,
                    "这台手机没有可用的语音识别服务。\n"
                            + "可以点键盘上的话筒图标说话，或者直接打字。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 系统语音界面可用时打开它；打开成功返回 true。 */
    private boolean openSystemSpeechUi() {
        // The availability check avoids launching when no handler exists; the catch still covers a
        // launch that fails anyway.
        if (!VoiceInput.intentAvailable(this)) return false;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "说出待办内容");
        try {
            startActivityForResult(i, REQ_SPEECH);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_AUDIO) {
            // An empty grantResults array, which occurs when the request is interrupted, counts as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                beginVoice();
            } else {
                Toast.makeText(this, "没有麦克风权限，语音用不了", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doAdd() {
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, "先写一句要做什么", Toast.LENGTH_SHORT).show();
            etTitle.requestFocus();
            return;
        }
        // 选的时间已经过去，要求重新选
        if (pendingRemind > 0 && pendingRemind <= System.currentTimeMillis()) {
            // Both the title and the stale time are kept, so the user only has to pick a new time;
            // for example, the tonight chip picked at 19:58 and submitted at 20:01 is refused.
            Toast.makeText(this, "这个时间已经过了，重新选一个", Toast.LENGTH_LONG).show();
            return;
        }
        int id = TodoStore.add(this, title, pendingRemind);
        if (pendingRemind > 0) {
            String policy = AlarmScheduler.schedule(this, id, pendingRemind, title);
            Prefs.log(this, "新增 id=" + id + " → "
                    + TodoStore.describeTime(pendingRemind) + " · " + policy);
        } else {
            Prefs.log(this, "新增 id=" + id + "（未设提醒）");
        }
        // 按当前提醒数量同步常驻通知
        KeepAliveService.sync(this);
        etTitle.setText("");
        // Cleared before reload, which calls updateRemindLabel, so the label goes back to the
        // unset prompt.
        pendingRemind = 0;
        hideKeyboard();          // 回到主屏别让键盘杵着
        reload();
        requestSync();
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
        etTitle.clearFocus();
    }

    private enum Quick { ONE_HOUR, TONIGHT, TOMORROW }

    /** 快捷提醒：1 小时后 / 今晚 8 点 / 明早 9 点 */
    private void quickPick(Quick q) {
        // Seconds and milliseconds are zeroed so every quick pick falls on a whole minute.
        // ONE_HOUR keeps the current minute: 14:37:25 becomes 15:37:00, and 23:30 rolls over to
        // 00:30 the next day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        switch (q) {
            case ONE_HOUR:
                c.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case TONIGHT:
                c.set(Calendar.HOUR_OF_DAY, 20);
                c.set(Calendar.MINUTE, 0);
                // 已经过了今晚 8 点 → 顺延到明天
                if (c.getTimeInMillis() <= System.currentTimeMillis()) {
                    // At 21:15, today's 20:00 has passed, so the reminder moves to 20:00 tomorrow;
                    // at 20:00:30 the zeroed seconds make it equal to or before now, so it moves
                    // as well.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case TOMORROW:
                // Always the next calendar day at 09:00, even when picked just after midnight.
                c.add(Calendar.DAY_OF_MONTH, 1);
                c.set(Calendar.HOUR_OF_DAY, 9);
                c.set(Calendar.MINUTE, 0);
                break;
        }
        pendingRemind = c.getTimeInMillis();
        updateRemindLabel();
    }

    /** 连续：先选日期，再选时间 */
    private void pickDateTime(long initial, OnTimePicked cb) {
        // A positive initial value seeds both dialogs with the existing reminder; 0 or less starts
        // them at the current date and time.
        final Calendar cal = Calendar.getInstance();
        if (initial > 0) cal.setTimeInMillis(initial);
        new DatePickerDialog(this, (view, y, m, d) -> {
            // The clone leaves cal untouched because cal's hour and minute still seed the time
            // dialog. The month from the dialog is zero-based like Calendar's. The callback runs
            // only after both dialogs are confirmed, so cancelling either one leaves the caller's
            // value unchanged.
            Calendar picked = (Calendar) cal.clone();
            picked.set(y, m, d);
            new TimePickerDialog(this, (tv, hh, mm) -> {
                picked.set(Calendar.HOUR_OF_DAY, hh);
                picked.set(Calendar.MINUTE, mm);
                picked.set(Calendar.SECOND, 0);
                picked.set(Calendar.MILLISECOND, 0);
                cb.onPicked(picked.getTimeInMillis());
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private interface OnTimePicked { void onPicked(long millis); }

    private void updateRemindLabel() {
        if (pendingRemind > 0) {
            tvRemind.setText("⏰  " + TodoStore.describeTime(pendingRemind));
            tvRemind.setTextColor(0xFFA5B4FC);
        } else {
            tvRemind.setText("⏰  设置提醒时间");
            tvRemind.setTextColor(0xFF7C8499);
        }
    }

    private void reload() {
        List<Todo> data = TodoStore.all(this);
        adapter.submit(data);
        int undone = 0;
        long soonest = 0;
        long now = System.currentTimeMillis();
        for (Todo t : data) {
            if (!t.done) {
                undone++;
                if (t.remindAt > now && (soonest == 0 || t.remindAt < soonest)) {
                    soonest = t.remindAt;
                }
            }
        }
        if (data.isEmpty()) {
            tvHeaderSub.setText("还没有待办");
        } else if (undone == 0) {
            tvHeaderSub.setText("全部完成 · 共 " + data.size() + " 条");
        } else {
            tvHeaderSub.setText(undone + " 条待处理"
                    + (soonest > 0 ? " · 最近 " + TodoStore.describeTime(soonest) : ""));
        }
        updateRemindLabel();
    }

    @Override
    public void onToggle(Todo t) {
        // The row object is flipped in place and saved. Completing an item cancels its alarm;
        // undoing reschedules only if the reminder is still in the future, so an item reopened
        // after its time gets no alarm.
        t.done = !t.done;
        TodoStore.save(this, t);
        if (t.done) {
            AlarmScheduler.cancel(this, t.id);
        } else if (t.remindAt > System.currentTimeMillis()) {
            AlarmScheduler.schedule(this, t.id, t.remindAt, t.title);
        }
        KeepAliveService.sync(this);   // 完成/撤销一条，提醒总数跟着变
        reload();
        requestSync();
    }

    @Override
    public void onEdit(Todo t) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null, false);
        EditText et = v.findViewById(R.id.etEditTitle);
        TextView tvTime = v.findViewById(R.id.tvEditTime);
        et.setText(t.title);
        et.setSelection(et.getText().length());

        // A one-element array lets the picker lambda update the chosen time while the reference
        // stays effectively final; nothing is written to t until Save.
        final long[] chosen = { t.remindAt };
        final Runnable refresh = () ->
                tvTime.setText("⏰  " + TodoStore.describeTime(chosen[0]));
        refresh.run();
        tvTime.setOnClickListener(x -> pickDateTime(chosen[0], ts -> { chosen[0] = ts; refresh.run(); }));

        // Save applies the changes. Delete goes through the separate confirmation in
        // confirmDelete, and Cancel changes nothing.
        new AlertDialog.Builder(this)
                .setTitle("编辑待办")
                .setView(v)
                .setPositiveButton("保存", (dialog, which) -> {
                    String nt = et.getText().toString().trim();
                    // A blank title drops the whole edit, including a newly picked time.
                    if (TextUtils.isEmpty(nt)) return;
                    t.title = nt;
                    t.remindAt = chosen[0];
                    TodoStore.save(this, t);
                    // The alarm is always cancelled first, and a new one is set only for an undone
                    // item with a future time, so the old time is not left scheduled next to the
                    // new one.
                    AlarmScheduler.cancel(this, t.id);
                    if (!t.done && t.remindAt > System.currentTimeMillis()) {
                        AlarmScheduler.schedule(this, t.id, t.remindAt, t.title);
                    }
                    KeepAliveService.sync(this);
                    reload();
                    requestSync();
                })
                .setNeutralButton("删除", (dialog, which) -> confirmDelete(t))
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onDelete(Todo t) {
        confirmDelete(t);
    }

    /** 删除前先确认 */
    private void confirmDelete(Todo t) {
        new AlertDialog.Builder(this)
                .setTitle("删除这条？")
                .setMessage(t.title)
                .setPositiveButton("删除", (dialog, which) -> {
                    // Removal, alarm cancel, logging, service sync, reload and cloud sync all run
                    // only after the user confirms.
                    TodoStore.remove(this, t.id);
                    AlarmScheduler.cancel(this, t.id);
                    Prefs.log(this, "删除 id=" + t.id);
                    KeepAliveService.sync(this);   // 删掉一条，提醒总数跟着变
                    reload();
                    requestSync();
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
