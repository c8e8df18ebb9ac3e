package com.priderio.app.smartheadset.android.menu;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private String open(Activity hub, int entry) {
		hub.findViewById(entry).performClick();
		return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
	}

	private final PwmService service = Robolectric.setupService(PwmService.class);

	/** The hub with its side menu, with PwmService bound as the app binds it. */
	private BurningActivity openHub() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		BurningActivity hub = Robolectric.buildActivity(BurningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return hub;
	}

	@Test
	public void entriesOpenTheirScreens() {
		BurningActivity hub = openHub();

		assertEquals(AppSettingActivity.class.getName(), open(hub, R.id.user_setting_layout));
		assertEquals(UserGuideActivity.class.getName(), open(hub, R.id.user_guide_layout));
		assertEquals(AppSelectorActivity.class.getName(), open(hub, R.id.onemore_btn_layout));
		// Without a headset the hearing protection screen still opens, after a warning.
		assertEquals(HearingConservationActivity.class.getName(), open(hub, R.id.ear_btn_layout));
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitStopsTheBurnAndTheServiceAndLeaves() {
		// the burn-in sound plays into a wired headset
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		BurningActivity hub = openHub();
		service.startPlayAudio();
		assertTrue(service.isPlaying());

		hub.findViewById(R.id.exit_btn).performClick();
		// the exit dialog's OK button
		ArrayList<View> confirm = new ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(confirm, app.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		confirm.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(service.isPlaying());
		assertEquals(PwmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(hub.isFinishing());
	}
}
