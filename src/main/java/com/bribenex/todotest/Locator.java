/*
 * Finds the device's rough location on a worker thread. It does not ask for a new fix; it takes
 * the newest last-known fix across the enabled providers. It then reverse-geocodes that fix to a
 * city name and delivers latitude, longitude and label on the UI thread. Callers should check
 * granted first, because without the permission the lookup fails and the result is NaN with a null
 * label.
 */
package com.bribenex.todotest;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/** 定位：LocationManager 给经纬度，Geocoder 给地名。拿不到位置时纬度为 NaN。 */
final class Locator {

    interface Callback { void onLocated(double lat, double lon, String label); }

    private Locator() {}

    static boolean granted(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 取各定位源里最新的一次位置，后台查地名，回主线程作答。 */
    static void locate(Activity a, Callback cb) {
        new Thread(() -> {
            Location best = null;
            String label = null;
            try {
                LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are searched, and the fix with the latest time wins; for
                // example, a GPS fix at 10:00 and a network fix at 10:05 give the network one.
                for (String p : lm.getProviders(true)) {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
                if (best != null) {
                    List<Address> r = new Geocoder(a, Locale.CHINA)
                            .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                    // label stays null when the geocoder returns nothing, and getLocality itself
                    // can return null.
                    if (r != null && !r.isEmpty()) label = r.get(0).getLocality();
                }
            } catch (Exception ignored) { }
            double lat = best == null ? Double.NaN : best.getLatitude();
            double lon = best == null ? Double.NaN : best.getLongitude();
            // These are copied into final locals so the lambda posted to the UI thread can capture
            // them.
            String name = label;
            a.runOnUiThread(() -> cb.onLocated(lat, lon, name));
        }, "locate").start();
    }
}
