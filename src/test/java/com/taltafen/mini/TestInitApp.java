package com.taltafen.mini;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric (robolectric.properties): Fresco's SoLoader needs test mode there,
 * since the Robolectric app has no native library dir.
 */
public class TestInitApp extends InitApp {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
