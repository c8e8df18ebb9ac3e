/*
 * Runs the real launch path in one test. The local music server is started, PwmService is created
 * and registered for binding, and the app's requested permissions are granted before MainActivity
 * starts from the launcher intent. After six seconds of main-looper time the splash must have
 * started BurningActivity, which is built from that intent and must show HomeFragment in its
 * content frame before the sliding menu is opened. The finally block stops the server even when an
 * assert fails.
 */
package com.priderio.app.smartheadset.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priderio.app.smartheadset.android.burning.HomeFragment;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.MusicServer;

/**
 * The app's start from its launcher intent, with the stand-in server on: splash, then the hub
 * with its home content and side menu. Each screen it shows is saved as a PNG under
 * target/screens/ (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherReachesTheHubWithHomeAndMenu() throws Exception {
        MusicServer server = MusicServer.startLocal();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The service the application started is the one the screens bind.
            PwmService service = Robolectric.buildService(PwmService.class).create().get();
            // The service is built here so that its binder can be registered as the answer to
            // bindService for its component name.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));

            // A phone on which the app's permissions were granted at an earlier start.
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // windowFocusChanged(true) gives the splash window focus, as it would have on a
            // device.
            MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true).get();
            save(splash, "1-splash");
            // Advances the main looper six seconds, enough time for the splash to start the next
            // screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

            // Under Robolectric a started activity is only recorded, so the hub is built from the
            // recorded intent.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(BurningActivity.class.getName(), next.getComponent().getClassName());
            BurningActivity hub = Robolectric.buildActivity(BurningActivity.class, next).setup().get();
            // Runs posted work so the home fragment is attached before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(hub.getSupportFragmentManager().findFragmentById(com.priderio.app.smartheadset.android.R.id.content_frame) instanceof HomeFragment);
            save(hub, "2-hub");

            hub.getSlidingMenu().showMenu();
            // One second of looper time lets the menu finish opening before isMenuShowing is
            // asserted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(hub.getSlidingMenu().isMenuShowing());
            save(hub, "3-menu");
        } finally {
            server.stop();
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Measures and lays out at exactly 480x800 so the view fills the same size as the bitmap
        // it is drawn into.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs creates target/screens on first use; its return value is ignored because the
        // directory may already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
