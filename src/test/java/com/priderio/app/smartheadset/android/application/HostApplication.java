package com.priderio.app.smartheadset.android.application;

import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import java.lang.reflect.Field;

/**
 * The manifest's application as Robolectric hosts it (robolectric.properties): Fresco's SoLoader
 * needs a native library directory, which Robolectric leaves unset, before the app's onCreate.
 * AppUtils keeps the first application's preferences, and SpeechManager the speech engine it made
 * with an earlier application, which each test's new application replaces.
 */
public class HostApplication extends SmartHeadsetAppliaction {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
        try {
            set(AppUtils.class, "prefs", null);
            set(SpeechManager.class, "synthesizerReady", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
