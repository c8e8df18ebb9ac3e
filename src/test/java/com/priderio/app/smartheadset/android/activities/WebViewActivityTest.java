/*
 * Tests how the burning hub handles a scan result. When the SCAN_RESULT text is a URL, the hub
 * starts WebViewActivity, which loads that URL. When the text is not a URL, nothing is started and
 * a toast says the QR code could not be identified.
 */
package com.priderio.app.smartheadset.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.priderio.app.smartheadset.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds a result intent in the shape the ZXing scanner returns, with the decoded text under
     * SCAN_RESULT.
     */
    private static Intent scan(String text) {
        return new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", text);
    }

    @Test
    public void aScannedUrlOpensInTheWebViewAndOtherTextIsRefused() {
        BurningActivity hub = Screens.start(BurningActivity.class);
        // Drops the activities started while the hub was set up, so the next started activity read
        // below is the one the scan result caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        hub.onActivityResult(1001, Activity.RESULT_OK, scan("http://shop.example/item?id=7"));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent the hub started is used to build the web view screen, so the URL reaches it
        // the same way it would in the app.
        WebViewActivity activity = Screens.start(WebViewActivity.class, page);
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("http://shop.example/item?id=7", shadowOf(web).getLastLoadedUrl());

        hub.onActivityResult(1001, Activity.RESULT_OK, scan("not a link"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(hub.getString(R.string.unable_to_identify_the_qr_code), ShadowToast.getTextOfLatestToast());
    }
}
