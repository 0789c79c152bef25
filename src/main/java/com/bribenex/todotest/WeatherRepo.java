/*
 * Keeps a daily forecast for one saved place: coordinates and a place label live in
 * SharedPreferences next to the last raw forecast JSON and its fetch time, and parseInto turns a
 * body into the static days, today, tomorrow, city and fetchedAt fields. load hands back the
 * stored body at once and, when forced or stale, starts one background fetch whose result is
 * posted on the main thread to every queued callback. setCity geocodes a typed name and setPlace
 * takes coordinates directly. Both save the place first, then fetch, and samePlace discards a
 * result whose place was replaced during the request.
 */
package com.bribenex.todotest;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches 7-day forecasts from Open-Meteo (no API key).
 *  - city → lat/lon resolved once via the Geocoding API, then cached;
 *  - forecasts cached 30 min in SharedPreferences, served instantly
 *    while a background refresh runs.
 */
final class WeatherRepo {

    private static final String SP = "weather_v1";
    private static final String KEY_LAT = "lat", KEY_LON = "lon", KEY_CITY = "city";
    private static final String KEY_PAYLOAD = "payload", KEY_FETCHED = "fetched_at";
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    private static final long FRESH_MS = 30 * 60_000L;
    static final String DEFAULT_CITY = "北京";
    /**
     * coord falls back to these when no coordinates are stored or they fail to parse, so a device
     * that has never chosen a place still gets a forecast.
     */
    private static final double DEFAULT_LAT = 39.9042, DEFAULT_LON = 116.4074;

    /**
     * fromCache is true only for load's immediate delivery of the stored body, which runs on the
     * caller's thread; every network result arrives through MAIN on the main thread.
     */
    interface Callback { void onData(Weather today, Weather tomorrow, String city, boolean fromCache); void onError(String msg); }

    /** Result of the most recent successful parse. */
    static volatile Weather today;
    static volatile Weather tomorrow;
    /** All fetched days, oldest first. */
    static volatile java.util.List<Weather> days = java.util.Collections.emptyList();
    static volatile String city;
    static volatile long fetchedAt = 0;

    private WeatherRepo() {}

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(SP, Context.MODE_PRIVATE); }

    static String cityName(Context c) { return sp(c).getString(KEY_CITY, DEFAULT_CITY); }
    /**
     * Only savePlace writes a latitude, so the default coordinates never count as located.
     */
    static boolean located(Context c) { return sp(c).getString(KEY_LAT, null) != null; }

    /** Load weather (cached first, refreshing in background if stale). */
    static void load(Context ctx, boolean force, Callback cb) {
        Context c = ctx.getApplicationContext();

        // serve cache immediately
        String cached = sp(c).getString(KEY_PAYLOAD, null);
        long cachedAgeMs = System.currentTimeMillis() - sp(c).getLong(KEY_FETCHED, 0);
        if (cached != null) {
            try {
                parseInto(c, cached);
                // Reread from storage because parseInto has just set fetchedAt to the current
                // time.
                fetchedAt = sp(c).getLong(KEY_FETCHED, 0);
                if (cb != null) cb.onData(today, tomorrow, cityName(c), true);
            } catch (Exception e) { /* fall through to fetch */ }
        }
        // Example: a body stored 10 minutes ago is 600,000 ms old, below 1,800,000, so no fetch
        // starts. A stored body that failed to parse still counts as cached here, so only its age
        // decides.
        if (!force && cached != null && cachedAgeMs < FRESH_MS) return;

        // single-flight: coalesce overlapping refreshes into one network
        // round — every late-joining callback rides the in-flight fetch and
        // gets the same result
        if (loading) {
            // A late caller is queued on the fetch already running and is answered when that fetch
            // finishes.
            if (cb != null) synchronized (waiting) { waiting.add(cb); }
            return;
        }
        loading = true;
        // Queued before the thread starts, so the drain after the fetch includes this callback.
        if (cb != null) synchronized (waiting) { waiting.add(cb); }
        new Thread(() -> {
            try {
                // Coordinates are read on the worker thread, so a place saved just before this
                // point is the one fetched.
                double lat = coord(sp(c).getString(KEY_LAT, null), DEFAULT_LAT);
                double lon = coord(sp(c).getString(KEY_LON, null), DEFAULT_LON);
                String body = fetchForecast(lat, lon);
                // Checked before parsing and storing, so a place switch during the request leaves
                // the fields and stored body untouched and the waiting callbacks get an error
                // instead.
                samePlace(c, lat, lon);
                parseInto(c, body);
                sp(c).edit().putString(KEY_PAYLOAD, body)
                        .putLong(KEY_FETCHED, System.currentTimeMillis()).apply();
                // Copied into locals so the posted task delivers this parse's values even if
                // another parse replaces the statics first.
                Weather t = today, tm = tomorrow;
                String name = cityName(c);
                loading = false;
                MAIN.post(() -> drainData(t, tm, name, false));
            } catch (Exception e) {
                String m = describe(e);
                loading = false;
                MAIN.post(() -> drainError(m));
            } finally {
                // This is cleared before posting, so a callback that loads again starts a fetch, and
                // in finally so a failed fetch does not block every later load.
                loading = false;
            }
        }, "weather-fetch").start();
    }

    private static volatile boolean loading = false;
    /**
     * Guarded by its own monitor; load adds to it and the two drain methods empty it.
     */
    private static final java.util.List<Callback> waiting = new java.util.ArrayList<>();
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    private static void drainData(Weather t, Weather tm, String name, boolean fromCache) {
        java.util.List<Callback> cbs;
        // The list is copied and cleared under the lock and the callbacks run outside it, so a
        // callback that calls load queues into a fresh list, not the one being iterated.
        synchronized (waiting) { cbs = new java.util.ArrayList<>(waiting); waiting.clear(); }
        // A throwing callback is ignored so the remaining callbacks still run.
        for (Callback cb : cbs) { try { cb.onData(t, tm, name, fromCache); } catch (Exception ignored) {} }
    }

    private static void drainError(String msg) {
        java.util.List<Callback> cbs;
        synchronized (waiting) { cbs = new java.util.ArrayList<>(waiting); waiting.clear(); }
        for (Callback cb : cbs) { try { cb.onError(msg); } catch (Exception ignored) {} }
    }

    /** User typed a city — geocode it, then refresh. */
    static void setCity(Context ctx, String name, Callback cb) {
        Context c = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                // UTF-8 encoding keeps spaces and non-ASCII names intact in the query string.
                String enc = URLEncoder.encode(name, "UTF-8");
                // A system property can replace the base URL. count=1 requests only the best
                // match.
                String geo = get(System.getProperty("helper.geocoding.url", "https://geocoding-api.open-meteo.com")
                        + "/v1/search?name=" + enc
                        + "&count=1&language=zh&format=json");
                org.json.JSONArray results = new org.json.JSONObject(geo).optJSONArray("results");
                // If the "results" key is missing or empty, the not-found message names the input
                // and the saved place stays as it was.
                if (results == null || results.length() == 0) {
                    MAIN.post(() -> { if (cb != null) cb.onError("没找到「" + name + "」，换个说法试试"); });
                    return;
                }
                org.json.JSONObject r = results.getJSONObject(0);
                double lat = r.getDouble("latitude"), lon = r.getDouble("longitude");
                // If the match has no name, the typed name is used.
                String resolved = r.optString("name", name);
                // Saved before fetching, which also drops the stored body, so the samePlace check
                // of any fetch already running sees the new place and fails.
                savePlace(c, lat, lon, resolved);
                String body = fetchForecast(lat, lon);
                samePlace(c, lat, lon);
                parseInto(c, body);
                sp(c).edit().putString(KEY_PAYLOAD, body)
                        .putLong(KEY_FETCHED, System.currentTimeMillis()).apply();
                Weather t = today, tm = tomorrow;
                // Only this cb is answered. The waiting queue and the loading flag are not
                // touched.
                MAIN.post(() -> { if (cb != null) cb.onData(t, tm, resolved, false); });
            } catch (Exception e) {
                String m = describe(e);
                MAIN.post(() -> { if (cb != null) cb.onError(m); });
            }
        }, "weather-city").start();
    }

    /** Jump to a known place (no geocoding). */
    static void setPlace(Context ctx, double lat, double lon, String label, Callback cb) {
        Context c = ctx.getApplicationContext();
        // Saved on the caller's thread before the fetch thread starts, so an immediate cityName or
        // located call already sees the new place.
        savePlace(c, lat, lon, label);
        new Thread(() -> {
            try {
                String body = fetchForecast(lat, lon);
                samePlace(c, lat, lon);
                parseInto(c, body);
                sp(c).edit().putString(KEY_PAYLOAD, body)
                        .putLong(KEY_FETCHED, System.currentTimeMillis()).apply();
                Weather t = today, tm = tomorrow;
                MAIN.post(() -> { if (cb != null) cb.onData(t, tm, label, false); });
            } catch (Exception e) {
                String m = describe(e);
                MAIN.post(() -> { if (cb != null) cb.onError(m); });
            }
        }, "weather-place").start();
    }

    private static void savePlace(Context c, double lat, double lon, String name) {
        sp(c).edit().putString(KEY_LAT, String.valueOf(lat))
                .putString(KEY_LON, String.valueOf(lon))
                .putString(KEY_CITY, name).remove(KEY_PAYLOAD).apply();
    }

    /** Throws when another place was saved while this forecast was being fetched. */
    private static void samePlace(Context c, double lat, double lon) throws Exception {
        // Exact comparison works because a double written with String.valueOf parses back to the
        // identical value, for example 39.9042.
        if (coord(sp(c).getString(KEY_LAT, null), DEFAULT_LAT) != lat
                || coord(sp(c).getString(KEY_LON, null), DEFAULT_LON) != lon) throw new Exception("地点已更换");
    }

    private static String fetchForecast(double lat, double lon) throws Exception {
        // timezone=auto and forecast_days=7 yield up to seven dates in the place's local time. The
        // base URL can be overridden by a system property.
        String url = System.getProperty("helper.forecast.url", "https://api.open-meteo.com")
                + "/v1/forecast?latitude=" + lat + "&longitude=" + lon
                + "&daily=weather_code,temperature_2m_max,temperature_2m_min"
                + ",precipitation_probability_max,wind_speed_10m_max"
                + "&timezone=auto&forecast_days=7";
        return get(url);
    }

    private static String get(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "Helper-Android");
        try {
            int code = conn.getResponseCode();
            // Any status other than 200 throws, and describe turns the message into the
            // user-facing text.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("服务返回 " + code);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                // Lines are joined without separators, which does not affect JSON parsing.
                String line; while ((line = r.readLine()) != null) sb.append(line);
            }
            return sb.toString();
        } finally { conn.disconnect(); }
    }

    private static void parseInto(Context c, String body) throws Exception {
        org.json.JSONObject daily = new org.json.JSONObject(body).getJSONObject("daily");
        org.json.JSONArray times = daily.getJSONArray("time");
        org.json.JSONArray codes = daily.getJSONArray("weather_code");
        org.json.JSONArray maxes = daily.getJSONArray("temperature_2m_max");
        org.json.JSONArray mins = daily.getJSONArray("temperature_2m_min");
        org.json.JSONArray rainArr = daily.optJSONArray("precipitation_probability_max");
        org.json.JSONArray windArr = daily.optJSONArray("wind_speed_10m_max");
        // At least two days are required because today and tomorrow read indexes 0 and 1.
        if (times.length() < 2) throw new Exception("天气数据不完整");
        java.util.List<Weather> all = new java.util.ArrayList<>(times.length());
        for (int i = 0; i < times.length(); i++) {
            Weather w = Weather.of(times.getString(i), codes.getInt(i),
                    num(maxes, i), num(mins, i),
                    rainArr == null || rainArr.isNull(i) ? 0 : rainArr.getInt(i));
            w.wind = (int) Math.round(num(windArr, i));
            all.add(w);
        }
        // The statics are assigned only after every day has parsed, so an exception in the loop,
        // for example a code array shorter than times, leaves the previous forecast in place.
        days = java.util.Collections.unmodifiableList(all);
        today = all.get(0);
        tomorrow = all.get(1);
        city = cityName(c);
        fetchedAt = System.currentTimeMillis();
        WeatherBackdrop.setKinds(today.kind, tomorrow.kind);
    }

    private static double num(org.json.JSONArray a, int i) {
        // A null array, a JSON null or a non-numeric entry all give 0.
        return a == null || a.isNull(i) ? 0 : a.optDouble(i, 0);
    }

    private static double coord(String s, double d) {
        // A missing or malformed stored string falls back to the default d.
        try { return s == null ? d : Double.parseDouble(s); } catch (Exception e) { return d; }
    }

    private static String describe(Exception e) {
        String m = e.getMessage();
        // If the exception has no message, its simple class name is used, for example
        // JSONException.
        if (m == null || m.isEmpty()) m = e.getClass().getSimpleName();
        // These substrings match common connection failures, which get one network hint. Every
        // other message is shown raw after a prefix.
        if (m.contains("Unable to resolve host") || m.contains("Failed to connect")
                || m.contains("timeout") || m.contains("timed out")) {
            return "连不上天气服务，检查一下网络";
        }
        return "天气获取失败：" + m;
    }
}
