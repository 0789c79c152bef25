/*
 * Shows today's weather and a list of days, and lets the user refresh, type a city or use the
 * device location. onCreate wires the views and starts load(false). Both load and cityCallback
 * route WeatherRepo results into bindHeader, bindToday and bindWeek, taking the day list from
 * WeatherRepo.days rather than from the callback arguments. Location goes through locateMe, which
 * first requests coarse-location permission and is re-entered from onRequestPermissionsResult once
 * permission is granted. onResume refreshes only the city header.
 */
package com.bribenex.todotest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/** 天气：今天、未来几天、换城市、定位。 */
public class WeatherActivity extends BaseActivity {

    /**
     * The request code that onRequestPermissionsResult checks before acting.
     */
    private static final int REQ_LOCATION = 303;

    private TextView tvCity, tvTodayDay, tvTodayGlyph, tvTodayLabel, tvTodayTemp, tvTodayPrecip;
    private LinearLayout weekList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        tvCity = findViewById(R.id.tvCity);
        tvTodayDay = findViewById(R.id.tvTodayDay);
        tvTodayGlyph = findViewById(R.id.tvTodayGlyph);
        tvTodayLabel = findViewById(R.id.tvTodayLabel);
        tvTodayTemp = findViewById(R.id.tvTodayTemp);
        tvTodayPrecip = findViewById(R.id.tvTodayPrecip);
        weekList = findViewById(R.id.weekList);

        BottomNav.bind(this, R.id.navWeather);
        findViewById(R.id.btnRefresh).setOnClickListener(v -> {
            Toast.makeText(this, "正在刷新…", Toast.LENGTH_SHORT).show();
            // The button passes true while onCreate passes false; the flag is simply handed to
            // WeatherRepo.load.
            load(true);
        });
        findViewById(R.id.btnLocate).setOnClickListener(v -> locateMe());
        tvCity.setOnClickListener(v -> askCity());
        // Placeholder text until bindToday replaces it with the date and weekday.
        tvTodayDay.setText("今天");

        load(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the header is refreshed here; the weather views keep whatever the last load bound.
        bindHeader(WeatherRepo.cityName(this));
    }

    private void load(boolean force) {
        WeatherRepo.load(this, force, new WeatherRepo.Callback() {
            @Override
            public void onData(Weather today, Weather tomorrow, String cityName, boolean fromCache) {
                bindHeader(cityName);
                bindToday(today);
                // The day list is read from the static WeatherRepo.days, and the tomorrow argument
                // is not used.
                bindWeek(WeatherRepo.days);
            }

            @Override
            public void onError(String reason) {
                // With no earlier data, the label becomes a placeholder and the reason gets a long
                // toast; otherwise the old data stays on screen and the toast says it is stale.
                if (WeatherRepo.today == null) {
                    tvTodayLabel.setText("暂时取不到");
                    Toast.makeText(WeatherActivity.this, reason, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(WeatherActivity.this,
                            reason + "（显示的是上次数据）", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindHeader(String cityName) {
        boolean located = WeatherRepo.located(this);
        // Appends " · 定位" when WeatherRepo reports a location-based place, for example "杭州 · 定位".
        tvCity.setText(located ? cityName + " · 定位" : cityName);
    }

    private void bindToday(Weather t) {
        // A null day leaves the previous views as they are.
        if (t == null) return;
        tvTodayDay.setText("今天 · " + t.shortDate() + " " + t.weekday());
        tvTodayGlyph.setText(t.glyph());
        tvTodayLabel.setText(t.label());
        tvTodayTemp.setText(t.temp());
        StringBuilder p = new StringBuilder();
        // precip 40 and wind 12 give "降水 40% · 风 12 km/h"; precip 0 with wind 0 gives "无降水".
        p.append(t.precip > 0 ? "降水 " + t.precip + "%" : "无降水");
        if (t.wind > 0) p.append(" · 风 ").append(t.wind).append(" km/h");
        tvTodayPrecip.setText(p.toString());
    }

    private void bindWeek(List<Weather> days) {
        // Rows are cleared first so repeated binds don't duplicate them; an empty or null list
        // leaves the list blank.
        weekList.removeAllViews();
        if (days == null || days.isEmpty()) return;
        LayoutInflater inf = LayoutInflater.from(this);
        for (Weather w : days) {
            // Inflating with the parent but without attaching applies weekList's layout params;
            // addView then attaches the row.
            View row = inf.inflate(R.layout.item_weather_day, weekList, false);
            ((TextView) row.findViewById(R.id.tvDay)).setText(w.weekday());
            ((TextView) row.findViewById(R.id.tvDate)).setText(w.shortDate());
            ((TextView) row.findViewById(R.id.tvGlyph)).setText(w.glyph());
            ((TextView) row.findViewById(R.id.tvLabel)).setText(w.label());
            ((TextView) row.findViewById(R.id.tvTemp)).setText(w.temp());
            weekList.addView(row);
        }
    }

    // ---- 换城市 ----

    private void askCity() {
        EditText et = new EditText(this);
        et.setHint("城市名，比如 杭州");
        et.setSingleLine(true);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setText(WeatherRepo.cityName(this));
        // Places the cursor after the prefilled current city name.
        et.setSelection(et.getText().length());
        LinearLayout box = new LinearLayout(this);
        // 20 dp converted to pixels for the sides, half of it on top and none at the bottom.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(et, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
                .setTitle("换城市")
                .setView(box)
                .setPositiveButton("确定", (d, w) -> {
                    String name = et.getText().toString().trim();
                    // Blank input does nothing, and the dialog closes without changing the city.
                    if (name.isEmpty()) return;
                    Toast.makeText(this, "正在查 " + name + "…", Toast.LENGTH_SHORT).show();
                    WeatherRepo.setCity(this, name, cityCallback());
                })
                .setNeutralButton("用当前位置", (d, w) -> locateMe())
                .setNegativeButton("取消", null)
                .show();
    }

    // ---- 定位 ----

    private void locateMe() {
        // Without permission, this asks for it and returns; a grant calls locateMe again from
        // onRequestPermissionsResult.
        if (!Locator.granted(this)) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQ_LOCATION);
            return;
        }
        Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
        Locator.locate(this, (lat, lon, label) -> {
            // This callback treats a NaN latitude as a failed location fix.
            if (Double.isNaN(lat)) {
                Toast.makeText(this,
                        "定位没成功：确认手机开了定位、并且允许 Helper 定位",
                        Toast.LENGTH_LONG).show();
                return;
            }
            String name = label != null ? label : "当前位置";
            // The header changes immediately, before WeatherRepo answers through cityCallback.
            tvCity.setText(name + " · 定位");
            WeatherRepo.setPlace(this, lat, lon, name, cityCallback());
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_LOCATION) return;
        // An empty result array, as when the request is interrupted, is handled like a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            locateMe();
        } else {
            Toast.makeText(this, "没有定位权限，可以手动输入城市名",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the callback in load, errors here always show the reason, whether or not earlier data
     * exists.
     */
    private WeatherRepo.Callback cityCallback() {
        return new WeatherRepo.Callback() {
            @Override
            public void onData(Weather today, Weather tomorrow, String cityName, boolean fromCache) {
                bindHeader(cityName);
                bindToday(today);
                bindWeek(WeatherRepo.days);
            }
            @Override
            public void onError(String reason) {
                Toast.makeText(WeatherActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        };
    }
}
