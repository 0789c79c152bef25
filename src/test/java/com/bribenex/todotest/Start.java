package com.bribenex.todotest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: the stand-ins run, MainActivity starts in Robolectric (its host), and
 * what its first screen shows is printed. Not part of the test suite; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Stubs.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView today = a.findViewById(R.id.tvWeatherToday);
        // The bar ends with a dash until weather arrives; Stubs.await keeps the main looper
        // running meanwhile.
        Stubs.await(() -> !today.getText().toString().endsWith("—"));
        System.out.println("== Helper · MainActivity ==");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view cuts off its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Empty text prints the hint in brackets; with no hint either this gives "[null]",
            // which is skipped.
            String s = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            if (!"[null]".equals(s)) System.out.println(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
