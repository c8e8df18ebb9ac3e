package com.priderio.app.smartheadset.android.application;

import com.priderio.app.smartheadset.android.utils.AppUtils;

import java.lang.reflect.Field;

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties): Fresco's SoLoader
 * needs a native library directory, which Robolectric leaves unset, before the app's onCreate.
 * AppUtils keeps the first application's preferences, which each test's new application replaces.
 */
public class HostApplication extends SmartHeadsetAppliaction {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        try {
            Field prefs = AppUtils.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
