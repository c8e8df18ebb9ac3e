/*
 * Checks that tapping an app on the selector screen saves its package name where
 * AppUtils.getSelectedApp reads it. The test gives the app's own package an icon in the shadow
 * package manager and waits until the container shows an entry. It then taps the first entry and
 * expects the app's own package name back.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSelectorActivityTest {

    @Test
    public void tappedAppIsSavedAsTheButtonsApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable());
        final AppSelectorActivity activity = Screens.start(AppSelectorActivity.class);
        final ViewGroup apps = (ViewGroup) activity.findViewById(R.id.app_container);
        Screens.await(() -> apps.getChildCount() > 0);
        apps.getChildAt(0).performClick();
        assertEquals(activity.getPackageName(), AppUtils.getSelectedApp(activity));
    }
}
