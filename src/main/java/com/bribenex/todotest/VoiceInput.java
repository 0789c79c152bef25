/*
 * Wraps the platform SpeechRecognizer so a caller can run one listening session at a time and
 * receive progress hints, a final text or a user-facing failure message through Callback. start()
 * first tears down any previous recognizer, then creates a new one with this object as its
 * listener and starts it with a free-form zh-CN intent. The RecognitionListener methods forward
 * progress to the callback, and onResults and onError destroy the recognizer before reporting,
 * which ends the session. The static helpers recognizerAvailable, intentAvailable and probe check
 * the device without creating a recognizer. The only mutable state is sr, which is null whenever
 * no session is running.
 */
package com.bribenex.todotest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统语音识别，通过 SpeechRecognizer 调用设备自带的语音识别服务。
 *
 * 调用方负责：
 *   - 实现 Callback 接结果
 *   - 在不用时调用 destroy() 释放资源
 */
final class VoiceInput implements RecognitionListener {

    /**
     * onState can fire many times in one session: from readiness, speech start and end, and each
     * non-blank partial result.
     */
    interface Callback {
        /** 中间状态，用来给用户反馈（"正在听"、"识别中…"、部分结果等） */
        void onState(String hint);
        /** 拿到最终识别到的一句完整文字。已结束会话，不会再有回调。 */
        void onText(String text);
        /** 失败 / 中断，已结束会话。message 直接给用户看的。 */
        void onFail(String message);
    }

    private final Activity activity;
    private final Callback cb;
    /**
     * Recognizer of the current session; start() replaces it and destroy() clears it back to null.
     */
    private SpeechRecognizer sr;

    VoiceInput(Activity activity, Callback cb) {
        this.activity = activity;
        this.cb = cb;
    }

    /** 服务是否存在。只查 SpeechRecognizer。 */
    static boolean recognizerAvailable(Context c) {
        try {
            // Any throwable counts as unavailable, so callers never need their own try block
            // around this check.
            return SpeechRecognizer.isRecognitionAvailable(c);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 是否存在可以处理语音识别 Intent 的组件（系统语音助手界面等）。 */
    static boolean intentAvailable(Context c) {
        try {
            // Asks for activities that accept a free-form recognize-speech intent; a null or empty
            // answer means no such entry exists.
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(i, 0);
            return list != null && !list.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 把当前设备上能用的语音入口写成人能看的字符串。 */
    static String probe(Context c) {
        StringBuilder sb = new StringBuilder();
        // probe yields three lines, one each for service availability, recognition service
        // packages and speech UI packages.
        sb.append("语音识别服务：").append(recognizerAvailable(c) ? "可用" : "不可用").append('\n');
        sb.append("识别服务组件：").append(
                listNames(c, new Intent(RecognitionService.SERVICE_INTERFACE))).append('\n');
        sb.append("语音界面入口：").append(
                listNames(c, new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)));
        return sb.toString();
    }

    /**
     * Returns up to four distinct package names joined with "、", trying services first and falling
     * back to activities, "无" when nothing matches and "查询失败" on any exception.
     */
    private static String listNames(Context c, Intent intent) {
        try {
            List<ResolveInfo> list = c.getPackageManager().queryIntentServices(intent, 0);
            if (list == null || list.isEmpty()) {
                // 再用 activity 查一次（语音界面入口不在 service 里）
                list = c.getPackageManager().queryIntentActivities(intent, 0);
            }
            if (list == null || list.isEmpty()) return "无";
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (ResolveInfo ri : list) {
                String pkg = ri.serviceInfo != null ? ri.serviceInfo.packageName
                        : ri.activityInfo != null ? ri.activityInfo.packageName : "?";
                // Skips a package already present in the text, so a package exposing several
                // matching components is listed only once.
                if (sb.indexOf(pkg) >= 0) continue;
                // The post-increment puts a separator before every name except the first.
                if (n++ > 0) sb.append("、");
                sb.append(pkg);
                // Stops after the fourth name, so six matching packages show only the first four.
                if (n >= 4) break;
            }
            return n == 0 ? "无" : sb.toString();
        } catch (Throwable ignored) {
            return "查询失败";
        }
    }

    /** 启动识别。失败时不抛，返回 false。 */
    boolean start() {
        // Returns false before touching any existing recognizer when the service is missing.
        if (!recognizerAvailable(activity)) return false;
        // Clearing the previous recognizer first keeps repeated start() calls from leaving an old
        // session alive or delivering its events.
        destroy();
        try {
            sr = SpeechRecognizer.createSpeechRecognizer(activity);
            if (sr == null) return false;
            // The listener is attached before startListening so that no early event is missed.
            sr.setRecognitionListener(this);

            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            // Partial results feed onPartialResults; three candidates are requested but first()
            // reads only the top one.
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
            sr.startListening(i);
            // Gives the user feedback at once, before the service reports readiness.
            cb.onState("正在听，说完稍等一下");
            return true;
        } catch (Throwable t) {
            // On any exception the half-built recognizer is released and the caller gets false,
            // with no callback.
            destroy();
            return false;
        }
    }

    /**
     * Idempotent teardown: cancel stops a running session before destroy, exceptions are
     * swallowed, and sr becomes null even when they throw.
     */
    void destroy() {
        if (sr != null) {
            try {
                sr.cancel();
                sr.destroy();
            } catch (Throwable ignored) {}
            sr = null;
        }
    }

    // ---- RecognitionListener ----
    @Override public void onReadyForSpeech(Bundle params) { cb.onState("正在听…"); }
    @Override public void onBeginningOfSpeech() { cb.onState("正在听…"); }
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() { cb.onState("识别中…"); }

    @Override
    public void onError(int error) {
        // Teardown happens before the callback, as in onResults, so a callback that calls start()
        // again keeps its new recognizer.
        destroy();
        cb.onFail(describe(error));
    }

    @Override
    public void onResults(Bundle results) {
        String text = first(results);
        // Teardown precedes the callback for the same reason as in onError.
        destroy();
        // A missing or blank result is reported with the same message as ERROR_NO_MATCH.
        if (text == null || text.trim().isEmpty()) {
            cb.onFail("没听清，再说一次");
        } else {
            cb.onText(text.trim());
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        String text = first(partialResults);
        // Blank partials are ignored, and the recognizer stays alive so a final result can still
        // arrive.
        if (text != null && !text.trim().isEmpty()) cb.onState(text.trim());
    }

    @Override public void onEvent(int eventType, Bundle params) {}

    /**
     * Returns the top candidate, or null when the bundle or its result list is missing or empty.
     */
    private static String first(Bundle b) {
        if (b == null) return null;
        ArrayList<String> list = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty()) return null;
        return list.get(0);
    }

    /**
     * Network and network-timeout errors share one message; any other unlisted code, such as 42,
     * becomes "识别失败（错误码 42）".
     */
    private String describe(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "录音出错了，可能被别的应用占着麦克风";
            case SpeechRecognizer.ERROR_SERVER:
                return "识别服务器返回错误，稍后再试";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "识别需要联网，网络不通";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "没听清，再说一次";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "识别服务正忙，等两秒再点";
            case SpeechRecognizer.ERROR_CLIENT:
                return "识别服务没响应，系统语音组件可能被冻结了";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "没听到声音，靠近点说";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "没有麦克风权限，去设置里允许一下";
            default:
                return "识别失败（错误码 " + error + "）";
        }
    }
}
