/*
 * Holds one day of forecast data and turns it into display strings. of() fills the fields and
 * derives kind from the WMO code through kindOf. label() reads code while glyph() reads kind, so
 * the two agree only when kind comes from kindOf. weekday() and shortDate() parse date as
 * yyyy-MM-dd and return the raw date string when parsing fails.
 */
package com.bribenex.todotest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 一天的天气。日期用 yyyy-MM-dd。 */
final class Weather {

    // 图标分类
    static final int SUN = 0;
    static final int CLOUD_SUN = 1;
    static final int CLOUD = 2;
    static final int FOG = 3;
    static final int RAIN = 4;
    static final int SNOW = 5;
    static final int STORM = 6;

    String date = "";          // yyyy-MM-dd
    int code = 0;              // WMO 天气码
    /**
     * Holds this default until of() replaces it with kindOf(code).
     */
    int kind = CLOUD_SUN;      // 上面七种之一
    double tmax = 0;
    double tmin = 0;
    int precip = 0;            // 降水概率 %
    /**
     * of() never sets wind, so it stays 0 unless assigned directly; WeatherActivity omits the wind
     * text when it is 0.
     */
    int wind = 0;              // 风速 km/h

    /** 按一天的数据建一个 Weather，kind 由天气码算出。 */
    static Weather of(String date, int code, double tmax, double tmin, int precip) {
        Weather w = new Weather();
        w.date = date;
        w.code = code;
        w.tmax = tmax;
        w.tmin = tmin;
        w.precip = precip;
        w.kind = kindOf(code);
        return w;
    }

    /** 把 WMO 天气码映射到内部 kind。 */
    static int kindOf(int code) {
        // Examples: 53 maps to RAIN, 85 to SNOW and 96 to STORM, while codes in the gaps, such as
        // 10 or 90, fall through to CLOUD.
        if (code == 0) return SUN;
        if (code == 1 || code == 2) return CLOUD_SUN;
        if (code == 3) return CLOUD;
        if (code == 45 || code == 48) return FOG;
        if ((code >= 51 && code <= 57) || (code >= 61 && code <= 67)
                || (code >= 80 && code <= 82)) return RAIN;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return SNOW;
        // Every code of 95 or more counts as STORM, including values label() has no text for, such
        // as 97.
        if (code >= 95) return STORM;
        return CLOUD;
    }

    /**
     * Matches exact codes only, so 52 gets kind RAIN from kindOf but the label "未知".
     */
    String label() {
        switch (code) {
            case 0:
                return "晴";
            case 1:
                return "大体晴";
            case 2:
                return "多云";
            case 3:
                return "阴";
            case 45:
            case 48:
                return "雾";
            case 51:
                return "小毛毛雨";
            case 53:
                return "毛毛雨";
            case 55:
                return "大毛毛雨";
            case 56:
            case 57:
                return "冻毛毛雨";
            case 61:
                return "小雨";
            case 63:
                return "中雨";
            case 65:
                return "大雨";
            case 66:
            case 67:
                return "冻雨";
            case 71:
                return "小雪";
            case 73:
                return "中雪";
            case 75:
                return "大雪";
            case 77:
                return "米雪";
            case 80:
                return "阵雨";
            case 81:
                return "强阵雨";
            case 82:
                return "暴阵雨";
            case 85:
                return "弱阵雪";
            case 86:
                return "强阵雪";
            case 95:
                return "雷阵雨";
            case 96:
            case 99:
                return "雷暴伴冰雹";
            default:
                return "未知";
        }
    }

    String glyph() {
        switch (kind) {
            case SUN:
                return "☀";
            case CLOUD_SUN:
                return "⛅";
            case CLOUD:
                return "☁";
            case FOG:
                return "🌫";
            case RAIN:
                return "🌧";
            case SNOW:
                return "❄";
            case STORM:
                return "⛈";
            default:
                return "☁";
        }
    }

    /** "23° / 31°"，最低在前最高在后。 */
    String temp() {
        // Each value is rounded on its own: tmin 22.5 and tmax 31.4 give "23° / 31°".
        return Math.round(tmin) + "° / " + Math.round(tmax) + "°";
    }

    /** yyyy-MM-dd → "今天" / "明天" / "周三" */
    String weekday() {
        try {
            SimpleDateFormat in = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.CHINA);
            Calendar c = Calendar.getInstance();
            c.setTime(in.parse(date));
            Calendar today = Calendar.getInstance();
            // Both calendars are moved to local midnight, and the millisecond difference is
            // divided by one day and rounded, so a 23- or 25-hour DST day still gives a whole
            // number; past days give a negative value and fall through to a weekday name.
            long diff = Math.round((startOfDay(c) - startOfDay(today)) / 86400000.0);
            if (diff == 0) return "今天";
            if (diff == 1) return "明天";
            String[] w = new String[]{"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one.
            return w[c.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) {
            // An unparseable date is shown as stored.
            return date;
        }
    }

    /** "06-04" */
    String shortDate() {
        try {
            SimpleDateFormat in = new SimpleDateFormat(
                    "yyyy-MM-dd", Locale.CHINA);
            Calendar c = Calendar.getInstance();
            c.setTime(in.parse(date));
            // Calendar.MONTH is zero-based, so June (5) prints as "06".
            return String.format(Locale.CHINA, "%02d-%02d",
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            return date;
        }
    }

    private static long startOfDay(Calendar c) {
        // Working on a clone leaves the caller's Calendar unchanged.
        Calendar x = (Calendar) c.clone();
        x.set(Calendar.HOUR_OF_DAY, 0);
        x.set(Calendar.MINUTE, 0);
        x.set(Calendar.SECOND, 0);
        x.set(Calendar.MILLISECOND, 0);
        return x.getTimeInMillis();
    }
}
