package com.priderio.app.smartheadset.android.application;

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties): Fresco's SoLoader
 * needs a native library directory, which Robolectric leaves unset, before the app's onCreate.
 */
public class HostApplication extends SmartHeadsetAppliaction {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        super.onCreate();
    }
}
