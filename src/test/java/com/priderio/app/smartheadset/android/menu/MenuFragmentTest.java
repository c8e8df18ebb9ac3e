package com.priderio.app.smartheadset.android.menu;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.AppSelectorActivity;
import com.priderio.app.smartheadset.android.activities.AppSettingActivity;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.HearingConservationActivity;
import com.priderio.app.smartheadset.android.activities.UserGuideActivity;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String open(Activity hub, int entry) {
		hub.findViewById(entry).performClick();
		return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreens() {
		PwmService service = Robolectric.setupService(PwmService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		BurningActivity hub = Robolectric.buildActivity(BurningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AppSettingActivity.class.getName(), open(hub, R.id.user_setting_layout));
		assertEquals(UserGuideActivity.class.getName(), open(hub, R.id.user_guide_layout));
		assertEquals(AppSelectorActivity.class.getName(), open(hub, R.id.onemore_btn_layout));
		// Without a headset the hearing protection screen still opens, after a warning.
		assertEquals(HearingConservationActivity.class.getName(), open(hub, R.id.ear_btn_layout));
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}
}
