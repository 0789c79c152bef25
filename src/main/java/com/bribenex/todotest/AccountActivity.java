/*
 * Shows either a sign-in form or a signed-in account panel, and `render` picks between them from
 * `Cloud.signedIn`. Registration takes two steps. `sendCode` checks the email and asks `Cloud` to
 * mail a code, keeping the returned verification id; `register` then needs that id plus the typed
 * code. `login` goes straight to `Cloud.signIn` with email and password. Both success paths run
 * `afterLogin`, which re-renders, wipes the code and password fields and starts a `CloudSync`
 * pass. While a code is pending, the send button stays disabled, then counts down 60 seconds on a
 * main-looper `Handler`.
 */
package com.bribenex.todotest;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 邮箱注册 / 登录 + 云端同步入口。
 * 注册需要邮箱验证码；登录直接用密码。
 */
public class AccountActivity extends BaseActivity {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /**
     * Runs the countdown ticks, so every button update happens on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private View groupLogin, groupAccount;
    private EditText etEmail, etPassword, etCode;
    private TextView btnSendCode, tvHint, tvAccountEmail, tvSyncState;

    /**
     * Set only by a successful `sendCode`. `register` refuses to run while it is empty, so a code
     * must have been requested in this activity instance first.
     */
    private String verificationId;
    /**
     * Holds the "already registered" flag that `Cloud` reports together with the sent code.
     */
    private boolean existingUser;
    /**
     * Seconds left before the send-code button is re-enabled.
     */
    private int countdown;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_account);
        groupLogin = findViewById(R.id.groupLogin);
        groupAccount = findViewById(R.id.groupAccount);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        // Switches the keyboard to the email layout, overriding whatever the layout file set.
        etEmail.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etCode = findViewById(R.id.etCode);
        btnSendCode = findViewById(R.id.btnSendCode);
        tvHint = findViewById(R.id.tvHint);
        tvAccountEmail = findViewById(R.id.tvAccountEmail);
        tvSyncState = findViewById(R.id.tvSyncState);

        // Highlights the settings tab and makes the other three tabs navigate away.
        BottomNav.bind(this, R.id.navSettings);
        findViewById(R.id.tvBack).setOnClickListener(v -> finish());

        btnSendCode.setOnClickListener(v -> sendCode());
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
        findViewById(R.id.btnRegister).setOnClickListener(v -> register());
        findViewById(R.id.btnSyncNow).setOnClickListener(v -> syncNow());
        findViewById(R.id.btnLogout).setOnClickListener(v -> confirmLogout());

        // Runs last, after every view is looked up, because `render` touches the groups and text
        // views.
        render();
    }

    /**
     * In the signed-out branch only the hint changes. The email and sync labels keep old text, but
     * they sit inside the hidden account group.
     */
    private void render() {
        boolean in = Cloud.signedIn(this);
        groupLogin.setVisibility(in ? View.GONE : View.VISIBLE);
        groupAccount.setVisibility(in ? View.VISIBLE : View.GONE);
        if (in) {
            tvAccountEmail.setText(Cloud.email(this));
            tvSyncState.setText("登录状态下改待办会自动同步");
            tvHint.setText("待办已和云端绑定，换设备登录同一个邮箱即可。");
        } else {
            tvHint.setText("登录后待办会存到云端，换手机、重装都能拉回来。");
        }
    }

    /**
     * Tests emptiness before the pattern, so blank input gets the "fill in email" toast rather
     * than the format error. Every `false` return has already shown a toast.
     */
    private boolean checkEmail(String email) {
        if (TextUtils.isEmpty(email)) { toast("先填邮箱"); return false; }
        if (!EMAIL.matcher(email).matches()) { toast("邮箱格式看着不对"); return false; }
        return true;
    }

    private void sendCode() {
        String email = etEmail.getText().toString().trim();
        if (!checkEmail(email)) return;
        // Disabled before the async call, so repeated taps can't send several requests. `onFail`
        // restores the button, while `onSent` leaves it disabled and hands over to the countdown.
        btnSendCode.setEnabled(false);
        btnSendCode.setText("发送中…");
        Cloud.sendCode(this, email, new Cloud.CodeSent() {
            @Override public void onSent(String vid, boolean existsBefore) {
                verificationId = vid;
                existingUser = existsBefore;
                toast(existsBefore ? "验证码已发到 " + email + "（这个邮箱注册过，也可以直接输密码登录）"
                        : "验证码已发到 " + email);
                startCountdown();
            }
            @Override public void onFail(String msg) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText("获取验证码");
                toast(msg);
            }
        });
    }

    /**
     * Trace: `countdown` starts at 60 and the first run shows "60s" at once, then drops to 59 and
     * re-posts after 1000 ms. After "1s" is shown it reaches 0, so the next tick re-enables the
     * button and stops posting, roughly 60 seconds in total.
     */
    private void startCountdown() {
        countdown = 60;
        main.post(new Runnable() {
            @Override public void run() {
                if (countdown <= 0) {
                    btnSendCode.setEnabled(true);
                    btnSendCode.setText("获取验证码");
                    return;
                }
                // The locale is pinned so the digits format the same whatever the device language.
                btnSendCode.setText(String.format(Locale.CHINA, "%ds", countdown));
                countdown--;
                // Re-posts this same `Runnable`, which chains the one-second ticks until
                // `countdown` reaches 0.
                main.postDelayed(this, 1000);
            }
        });
    }

    /**
     * The email is trimmed but the password is taken as typed, so spaces count toward the
     * six-character minimum.
     */
    private void login() {
        String email = etEmail.getText().toString().trim();
        String pwd = etPassword.getText().toString();
        if (!checkEmail(email)) return;
        if (pwd.length() < 6) { toast("密码至少 6 位"); return; }
        tvHint.setText("正在登录…");
        Cloud.signIn(this, email, pwd, new Cloud.Done() {
            @Override public void onOk() {
                tvHint.setText("登录成功，正在同步…");
                afterLogin();
            }
            @Override public void onFail(String msg) {
                tvHint.setText(msg);
                toast(msg);
            }
        });
    }

    private void register() {
        String email = etEmail.getText().toString().trim();
        String pwd = etPassword.getText().toString();
        String code = etCode.getText().toString().trim();
        if (!checkEmail(email)) return;
        if (pwd.length() < 6) { toast("密码至少 6 位"); return; }
        // `verificationId` can only come from an earlier successful `sendCode` callback.
        if (TextUtils.isEmpty(verificationId)) { toast("先点「获取验证码」"); return; }
        if (code.isEmpty()) { toast("填一下邮箱里的验证码"); return; }
        tvHint.setText("正在注册…");
        // `Cloud` receives the stored verification id together with the typed code, email and
        // password in one call.
        Cloud.verifyAndSignUp(this, email, pwd, verificationId, code, new Cloud.Done() {
            @Override public void onOk() {
                tvHint.setText("注册成功，正在同步…");
                afterLogin();
            }
            @Override public void onFail(String msg) {
                tvHint.setText(msg);
                toast(msg);
            }
        });
    }

    /** 登录 / 注册成功后：render 一下 + 立刻同步一次待办。 */
    private void afterLogin() {
        // Re-renders first, so the form switches to the account panel before the sync finishes.
        // The code and password fields are then cleared.
        render();
        etCode.setText("");
        etPassword.setText("");
        CloudSync.syncAsync(this, new CloudSync.Callback() {
            @Override public void onDone(int count) {
                tvSyncState.setText("刚刚同步过 · 本机 " + count + " 条");
                toast("已登录并同步完成");
            }
            @Override public void onError(String msg) {
                tvSyncState.setText("登录成功，但同步没成：" + msg);
            }
        });
    }

    private void syncNow() {
        tvSyncState.setText("正在同步…");
        CloudSync.syncAsync(this, new CloudSync.Callback() {
            @Override public void onDone(int count) {
                tvSyncState.setText("同步完成 · 本机 " + count + " 条");
                toast("同步完成");
            }
            @Override public void onError(String msg) {
                tvSyncState.setText("同步失败：" + msg);
                toast(msg);
            }
        });
    }

    /**
     * Signs out only from the dialog's positive button, then re-renders back to the sign-in form.
     * Cancel dismisses without changes.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录？")
                .setMessage("本机待办会保留，只是不再和云端同步。")
                .setPositiveButton("退出", (d, w) -> {
                    Cloud.signOut(this);
                    render();
                    toast("已退出");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
