// Stand-in for the weather service that WeatherRepo calls (not the real service): the forecast
// and geocoding paths and JSON fields that the app reads. Forecasts are computed from the place
// and the dates asked for; geocoding looks names up in a small table of cities, and an unknown
// name gives no results.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherStub {

    private static final Object[][] CITIES = {
            {"北京", 39.9042, 116.4074}, {"上海", 31.2304, 121.4737}, {"杭州", 30.2741, 120.1551},
            {"广州", 23.1291, 113.2644}, {"哈尔滨", 45.8038, 126.5349},
    };
    private static final int[] CODES = {0, 1, 2, 3, 45, 61, 63, 71, 80, 95};

    private WeatherStub() {}

    /** Starts the service; returns the base URL for both the forecast and the geocoding paths. */
    public static String start() throws IOException {
        return Http.start(WeatherStub::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = Http.query(ex);
        JSONObject out = new JSONObject();
        if (ex.getRequestURI().getPath().equals("/v1/search")) {
            for (Object[] c : CITIES) {
                if (!c[0].equals(q.get("name"))) continue;
                out.put("results", new JSONArray().put(new JSONObject()
                        .put("name", c[0]).put("latitude", c[1]).put("longitude", c[2])));
            }
            Http.send(ex, 200, out.toString());
            return;
        }
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        int n = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        JSONArray time = new JSONArray(), code = new JSONArray(), max = new JSONArray(),
                min = new JSONArray(), rain = new JSONArray(), wind = new JSONArray();
        for (int i = 0; i < n; i++) {
            LocalDate d = LocalDate.now().plusDays(i);
            int seed = Math.abs((int) Math.round(lat * 100) * 31 + (int) Math.round(lon * 100) * 17
                    + (int) d.toEpochDay() * 13);
            int wmo = CODES[seed % CODES.length];
            // warmer towards the equator and in summer
            double t = 30 - Math.abs(lat) * 0.4 - 10 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 15) / 365.0);
            time.put(d.toString());
            code.put(wmo);
            max.put(Math.round((t + seed % 4) * 10) / 10.0);
            min.put(Math.round((t - 7 - seed % 3) * 10) / 10.0);
            rain.put(wmo >= 61 ? 60 + seed % 40 : seed % 20);
            wind.put(5 + seed % 25);
        }
        out.put("daily", new JSONObject().put("time", time).put("weather_code", code)
                .put("temperature_2m_max", max).put("temperature_2m_min", min)
                .put("precipitation_probability_max", rain).put("wind_speed_10m_max", wind));
        Http.send(ex, 200, out.toString());
    }
}
