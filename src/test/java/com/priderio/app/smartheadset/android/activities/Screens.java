package com.priderio.app.smartheadset.android.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a screen as the app does: the service it binds is the app's PwmService.
 */
class Screens {

    static PwmService service;

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        bindService();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Creates the app's PwmService and binds it for the screens opened after. */
    static PwmService bindService() {
        service = Robolectric.buildService(PwmService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PwmService.class), service.onBind(null));
        return service;
    }

    /** Starts a screen on the service already bound. */
    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the screen's background work and the main looper run until the condition holds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }
}
