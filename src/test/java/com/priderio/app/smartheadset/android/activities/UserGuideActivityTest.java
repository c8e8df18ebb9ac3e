/*
 * Checks that the user guide screen's left earbud label depends on the device's product model. It
 * opens the screen for model 12 and again for model 14, and requires the two labels to differ.
 */
package com.priderio.app.smartheadset.android.activities;

import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    /**
     * The device info is put on the application before the screen starts, so the activity sees
     * this model when it builds its views.
     */
    private String leftName(int productModel) {
        DeviceInfo info = new DeviceInfo();
        info.setProductModel(productModel);
        SmartHeadsetAppliaction.getInstance().setDeviceInfo(info);
        UserGuideActivity activity = Screens.start(UserGuideActivity.class);
        return ((TextView) activity.findViewById(R.id.user_guide_left_name)).getText().toString();
    }

    @Test
    public void earbudNamesFollowTheProductModel() {
        assertNotEquals(leftName(12), leftName(14));
    }
}
