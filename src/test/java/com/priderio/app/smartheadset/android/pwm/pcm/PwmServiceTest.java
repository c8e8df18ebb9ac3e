package com.priderio.app.smartheadset.android.pwm.pcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PwmServiceTest {

	private static final String P = "com.priderio.app.smartheadset.android.";
	private final Context app = RuntimeEnvironment.getApplication();
	private ServiceController<PwmService> controller;

	/** The service as the application starts it. */
	private PwmService start() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PwmService.class.getName(), started.getComponent().getClassName());
		controller = Robolectric.buildService(PwmService.class, started).create().startCommand(0, 1);
		return controller.get();
	}

	private List<String> listen(String... actions) {
		final List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(P + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String data = intent.getStringExtra("received_data");
				got.add(intent.getAction().substring(P.length()) + (data != null ? ":" + data : ""));
			}
		}, filter);
		return got;
	}

	/** Lets the burn timer tick until the remaining time changes, or for at most the given time. */
	private long tick(PwmService service, long millis) throws InterruptedException {
		long remaining = service.getRemainingTime();
		for (long t = 0; t < millis && service.getRemainingTime() == remaining; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return service.getRemainingTime();
	}

	@After
	public void stop() {
		if (controller != null) {
			controller.destroy();
		}
	}

	@Test
	public void startsInForegroundAndBinds() {
		PwmService service = start();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertSame(service, ((PwmService.LocalBinder) service.onBind(new Intent(app, PwmService.class))).getService());
	}

	@Test
	public void burnInRunsPausesResumesAndStops() throws Exception {
		PwmService service = start();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		List<String> got = listen("burn.phase_changed");
		service.setBurnTime(24 * 3600 + 1);
		service.startBurn(true);
		assertTrue(service.isPlaying());
		assertEquals(2, service.getBurnPhase());

		assertEquals(24 * 3600, tick(service, 5000));
		assertEquals(3, service.getBurnPhase());
		assertTrue(got.contains("burn.phase_changed"));

		service.pausePlayAudio();
		assertFalse(service.isPlaying());
		assertEquals(24 * 3600, tick(service, 1500));

		service.resumePlayAudio();
		assertTrue(service.isPlaying());
		service.stopPlayAudio();
		assertFalse(service.isPlaying());
	}

	@Test
	public void burnInNeedsAHeadset() {
		PwmService service = start();
		service.startBurn(true);
		assertFalse(service.isPlaying());
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}
}
