package com.priderio.app.smartheadset.android.activities;

import android.widget.CompoundButton;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    @Test
    public void warningToneSwitchIsSavedAndApplied() {
        AppSettingActivity activity = Screens.start(AppSettingActivity.class);
        CompoundButton tone = (CompoundButton) activity.findViewById(R.id.warning_tone_btn);
        boolean wanted = !AppUtils.isWarningTone(activity);
        tone.setChecked(wanted);
        assertEquals(wanted, AppUtils.isWarningTone(activity));
        assertEquals(wanted, SmartHeadsetAppliaction.getInstance().isVoiceEnabled());
    }
}
