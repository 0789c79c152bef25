package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherActivity w;

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        // WeatherRepo.today is static, so clearing it keeps one test's data from answering the
        // next.
        WeatherRepo.today = null;
    }

    private String text(int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    private WeatherActivity open() throws Exception {
        w = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // Ends on either outcome: rows in the week list mean data arrived, 暂时取不到 in the today
        // label means the load failed; otherwise Stubs.await fails after its time limit.
        Stubs.await(() -> ((LinearLayout) w.findViewById(R.id.weekList)).getChildCount() > 0
                || text(R.id.tvTodayLabel).equals("暂时取不到"));
        return w;
    }

    /**
     * Must run after Stubs.start: the saved value is put back in finally even when the body
     * throws, and System.setProperty rejects null.
     */
    private static void down(String prop, ThrowingRunnable r) throws Exception {
        String was = System.getProperty(prop);
        System.setProperty(prop, Stubs.DOWN);
        try {
            r.run();
        } finally {
            System.setProperty(prop, was);
        }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void loadsTodayAndTheWeekThenServesTheCacheAndRefreshes() throws Exception {
        open();
        assertEquals("北京", text(R.id.tvCity));
        Weather t = WeatherRepo.today;
        assertEquals("今天 · " + t.shortDate() + " 今天", text(R.id.tvTodayDay));
        assertEquals(t.glyph(), text(R.id.tvTodayGlyph));
        assertEquals(t.label(), text(R.id.tvTodayLabel));
        assertEquals(t.temp(), text(R.id.tvTodayTemp));
        assertTrue(text(R.id.tvTodayPrecip).contains("风 " + t.wind + " km/h"));
        LinearLayout week = w.findViewById(R.id.weekList);
        assertEquals(7, week.getChildCount());
        // Row 1 of the seven day rows is labelled 明天.
        assertEquals("明天", ((TextView) week.getChildAt(1).findViewById(R.id.tvDay)).getText().toString());

        // within 30 minutes the cache answers, even with the service down; 刷新 asks again
        down("helper.forecast.url", () -> {
            open();
            assertEquals(t.temp(), text(R.id.tvTodayTemp));
            // With the forecast URL still dead, the refresh fails and the toast says the old data
            // is shown.
            w.findViewById(R.id.btnRefresh).performClick();
            Stubs.await(() -> ShadowToast.getTextOfLatestToast().endsWith("（显示的是上次数据）"));
        });
    }

    @Test
    public void serviceDownWithNoDataSaysSo() throws Exception {
        down("helper.forecast.url", this::open);
        assertEquals("暂时取不到", text(R.id.tvTodayLabel));
    }

    @Test
    public void changeCityByName() throws Exception {
        open();
        w.findViewById(R.id.tvCity).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The city dialog's custom view is a LinearLayout whose first child is the name field.
        EditText et = (EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0);
        // A name of blanks only leaves the city at 北京.
        et.setText("  ");
        MainActivityTest.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("北京", WeatherRepo.cityName(app));

        w.findViewById(R.id.tvCity).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("火星城");
        MainActivityTest.press(d, AlertDialog.BUTTON_POSITIVE);
        Stubs.await(() -> "没找到「火星城」，换个说法试试".equals(ShadowToast.getTextOfLatestToast()));

        w.findViewById(R.id.tvCity).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText("哈尔滨");
        MainActivityTest.press(d, AlertDialog.BUTTON_POSITIVE);
        // A found name moves the place: the label gains · 定位 and the latitude from the search is
        // saved as a string in weather_v1.
        Stubs.await(() -> text(R.id.tvCity).equals("哈尔滨 · 定位"));
        assertEquals("哈尔滨", WeatherRepo.cityName(app));
        assertEquals("45.8038", app.getSharedPreferences("weather_v1", Context.MODE_PRIVATE).getString("lat", null));
        assertEquals(WeatherRepo.today.temp(), text(R.id.tvTodayTemp));
    }

    @Test
    public void placeChangedWhileARefreshIsOutKeepsTheNewPlace() throws Exception {
        String real = System.getProperty("helper.forecast.url");
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            asked.countDown();
            try { answer.await(); } catch (InterruptedException ignored) {}
            byte[] b = new URL(real + ex.getRequestURI()).openStream().readAllBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        slow.start();
        System.setProperty("helper.forecast.url", "http://127.0.0.1:" + slow.getAddress().getPort());
        // Array slots let the anonymous callbacks set them: 0 for the old load, 1 for setPlace.
        boolean[] done = new boolean[2];
        WeatherRepo.Callback old = new WeatherRepo.Callback() {
            @Override public void onData(Weather t, Weather tm, String c, boolean cached) { done[0] = true; }
            @Override public void onError(String msg) { done[0] = true; }
        };
        try {
            WeatherRepo.load(app, true, old);
            asked.await();
        } finally {
            System.setProperty("helper.forecast.url", real);
        }
        WeatherRepo.setPlace(app, 31.2304, 121.4737, "上海", new WeatherRepo.Callback() {
            @Override public void onData(Weather t, Weather tm, String c, boolean cached) { done[1] = true; }
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        Stubs.await(() -> done[1]);
        String shanghai = WeatherRepo.today.temp();
        // Releasing the held answer now makes it arrive after Shanghai's data.
        answer.countDown();
        Stubs.await(() -> done[0]);
        slow.stop(0);

        // The last load must still give Shanghai's temperature, showing the late answer for the
        // previous place did not replace it.
        WeatherRepo.load(app, false, null);
        assertEquals(shanghai, WeatherRepo.today.temp());
    }

    @Test
    public void locateAsksThenUsesTheFix() throws Exception {
        open();
        w.findViewById(R.id.btnLocate).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(w).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand and answered with a toast pointing to manual entry.
        w.onRequestPermissionsResult(303, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有定位权限，可以手动输入城市名", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        w.findViewById(R.id.btnLocate).performClick();
        // Once granted, before any fix is simulated, the locate attempt ends with a 定位没成功 toast.
        Stubs.await(() -> ShadowToast.getTextOfLatestToast().startsWith("定位没成功"));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // A network fix at Shanghai's coordinates is fed to the shadow LocationManager; the next
        // click turns it into the place 当前位置.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        w.findViewById(R.id.btnLocate).performClick();
        Stubs.await(() -> WeatherRepo.cityName(app).equals("当前位置") && WeatherRepo.today != null
                && text(R.id.tvTodayTemp).equals(WeatherRepo.today.temp()));
        assertEquals("当前位置 · 定位", text(R.id.tvCity));
        assertTrue(WeatherRepo.located(app));
    }

    @Test
    public void mainBarAndBackdropFollowTheSameData() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView today = m.findViewById(R.id.tvWeatherToday);
        Stubs.await(() -> !today.getText().toString().endsWith("—"));
        // Each bar line is glyph, two spaces, 今天 or 明天, a space and the temperature, from the same
        // WeatherRepo values.
        assertEquals(WeatherRepo.today.glyph() + "  今天 " + WeatherRepo.today.temp(), today.getText().toString());
        assertEquals(WeatherRepo.tomorrow.glyph() + "  明天 " + WeatherRepo.tomorrow.temp(),
                ((TextView) m.findViewById(R.id.tvWeatherTomorrow)).getText().toString());
        // The backdrop's static fields sTop and sBottom hold today's and tomorrow's kind.
        assertEquals(WeatherRepo.today.kind, kind("sTop"));
        assertEquals(WeatherRepo.tomorrow.kind, kind("sBottom"));
    }

    private static int kind(String half) throws Exception {
        Field f = WeatherBackdrop.class.getDeclaredField(half);
        f.setAccessible(true);
        return f.getInt(null);
    }
}
