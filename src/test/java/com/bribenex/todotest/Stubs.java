package com.bribenex.todotest;

import stubs.CloudStub;
import stubs.DictStub;
import stubs.WeatherStub;

/** Starts the stand-ins of stubs/ once and points the app's service settings at them. */
final class Stubs {

    private Stubs() {}

    static synchronized void start() throws Exception {
        if (System.getProperty("helper.cloud.url") != null) return;
        String weather = WeatherStub.start();
        System.setProperty("helper.forecast.url", weather);
        System.setProperty("helper.geocoding.url", weather);
        System.setProperty("helper.dict.url", DictStub.start());
        System.setProperty("helper.cloud.url", CloudStub.start());
    }
}
