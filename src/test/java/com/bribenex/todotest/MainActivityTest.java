package com.bribenex.todotest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Stubs.start();
        WeatherRepo.today = null;
    }

    @Test
    public void startShowsEmptyListAndWeatherPlaceholders() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("还没有待办", ((TextView) a.findViewById(R.id.tvHeaderSub)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals("☁  今天 —", ((TextView) a.findViewById(R.id.tvWeatherToday)).getText().toString());
    }
}
