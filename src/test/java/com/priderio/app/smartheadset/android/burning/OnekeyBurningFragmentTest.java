/*
 * Presses the one-key burn button on BurningActivity's current burn-in page and checks the outcome
 * after 3.3 seconds of main looper time. With a wired headset reported, the bound PwmService is
 * playing. Without one, it is not playing and a no-headphone toast is shown.
 */
package com.priderio.app.smartheadset.android.burning;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnekeyBurningFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Presses the burn button of the home page's burn-in tab, with PwmService bound as the app binds it. */
	private PwmService pressBurnButton() {
		// The service is created and its binder registered first, so the activity's bind connects
		// to the same instance the test inspects.
		PwmService service = Robolectric.setupService(PwmService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		BurningActivity activity = Robolectric.buildActivity(BurningActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		OnekeyBurningFragment page = (OnekeyBurningFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		page.getView().findViewById(R.id.btn_onekey_burning).performClick();
		return service;
	}

	@Test
	public void burnStartsAfterTheCountdown() {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		PwmService service = pressBurnButton();
		// Right after the press nothing plays; the burn waits for the countdown.
		assertFalse(service.isPlaying());
		// Advances 3.3 seconds of simulated main looper time, which is enough for the countdown's
		// posted steps to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
		assertTrue(service.isPlaying());
	}

	@Test
	public void noHeadsetNoBurn() {
		// The wired headset is never turned on here, so the press finds no headphones.
		PwmService service = pressBurnButton();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
		assertFalse(service.isPlaying());
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}
}
