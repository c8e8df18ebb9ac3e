package com.priderio.app.smartheadset.android.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.priderio.app.smartheadset.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void loadsTheUrlItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("web_url", "http://shop.example/item?id=7");
        intent.putExtra("web_title", "shop");
        WebViewActivity activity = Screens.start(WebViewActivity.class, intent);
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals("http://shop.example/item?id=7", shadowOf(web).getLastLoadedUrl());
    }
}
