/*
 * Settings screen that shows four switches bound to Prefs, links to the test, account and hybrid
 * screens, and labels for account state and app version. Each switch is set from its stored value
 * before any listener is attached, then writes changes straight back. The keep-alive switch also
 * syncs KeepAliveService and logs the change. The weather-effects switch recreates the activity.
 */
package com.bribenex.todotest;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Switch swFull = findViewById(R.id.swFull);
        Switch swSound = findViewById(R.id.swSound);
        Switch swKeep = findViewById(R.id.swKeep);
        Switch swFx = findViewById(R.id.swFx);

        Notifier.ensureChannels(this);
        // Listeners are attached only after these initial setChecked calls, so loading the stored
        // values does not write them back or trigger side effects.
        swFull.setChecked(Prefs.fullScreen(this));
        swSound.setChecked(Prefs.sound(this));
        swKeep.setChecked(Prefs.keepAlive(this));
        swFx.setChecked(Prefs.weatherFx(this));

        swFull.setOnCheckedChangeListener((v, checked) -> Prefs.setFullScreen(this, checked));
        swSound.setOnCheckedChangeListener((v, checked) -> Prefs.setSound(this, checked));
        swKeep.setOnCheckedChangeListener((v, checked) -> {
            Prefs.setKeepAlive(this, checked);
            // The service is synced after the preference is written, so it reads the new value.
            KeepAliveService.sync(this);   // 按新开关同步保活服务
            Prefs.log(this, checked ? "已开启常驻保活" : "已关闭常驻保活");
        });
        swFx.setOnCheckedChangeListener((v, checked) -> {
            Prefs.setWeatherFx(this, checked);
            // recreate runs onCreate again, so the switches are re-read from Prefs.
            recreate(); // 重建界面以应用新设置
        });

        BottomNav.bind(this, R.id.navSettings);

        findViewById(R.id.btnTest).setOnClickListener(v ->
                startActivity(new Intent(this, TestActivity.class)));
        findViewById(R.id.btnAccount).setOnClickListener(v ->
                startActivity(new Intent(this, AccountActivity.class)));
        findViewById(R.id.btnHybrid).setOnClickListener(v ->
                startActivity(new Intent(this, HybridActivity.class)));

        TextView tvAccountState = findViewById(R.id.tvAccountState);
        // Signed in shows the account email with sync on. Otherwise the text says the to-dos stay
        // on this phone only.
        tvAccountState.setText(Cloud.signedIn(this)
                ? Cloud.email(this) + " \u00b7 已开启同步"
                : "未登录 \u00b7 待办只存在这台手机");

        TextView tvVersion = findViewById(R.id.tvVersion);
        try {
            // getPackageInfo can throw if the package lookup fails, and the label then falls back
            // to the bare name.
            PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            tvVersion.setText("Helper " + pi.versionName);
        } catch (Exception e) {
            tvVersion.setText("Helper");
        }
    }
}
