/*
 * Shared test set-up: service URLs reach the app through system properties, and await drives the
 * main looper from the test thread so that work posted to it by background threads gets run.
 */
package com.bribenex.todotest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.CloudStub;
import stubs.DictStub;
import stubs.WeatherStub;

/** Starts the stand-ins of stubs/ once and points the app's service settings at them. */
final class Stubs {

    /** A loopback port that nothing listens on: a service that is down. */
    static final String DOWN = "http://127.0.0.1:9";

    private Stubs() {}

    static synchronized void start() throws Exception {
        if (System.getProperty("helper.cloud.url") != null) return;
        String weather = WeatherStub.start();
        System.setProperty("helper.forecast.url", weather);
        System.setProperty("helper.geocoding.url", weather);
        System.setProperty("helper.dict.url", DictStub.start());
        System.setProperty("helper.cloud.url", CloudStub.start());
    }

    /** Runs the main looper until the background work has answered, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling after each sleep runs what the background work has posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
