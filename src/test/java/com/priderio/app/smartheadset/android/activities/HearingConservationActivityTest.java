package com.priderio.app.smartheadset.android.activities;

import android.view.View;

import com.priderio.app.smartheadset.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HearingConservationActivityTest {

    @Test
    public void withNoHeadsetOnlyTheEarPictureShows() {
        HearingConservationActivity activity = Screens.start(HearingConservationActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.hearing_conservation_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ear_img_layout).getVisibility());
    }
}
