package com.valrorio.quickconnect.android;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new application for every test in one JVM, where ACRA keeps its static
 * state: it is cleared before the app's own onCreate runs ACRA.init again.
 */
public class TestQuick1XDroidApp extends Quick1XDroidApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        super.onCreate();
    }
}
