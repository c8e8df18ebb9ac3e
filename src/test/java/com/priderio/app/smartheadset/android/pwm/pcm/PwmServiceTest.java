/*
 * Tests PwmService as the application starts it. It covers foreground start and binding, the burn
 * timer's phases and pause, the headset-check toast, BLE and classic GAIA headset links, the
 * firmware version check against a local MusicServer, and speaking a caller's number. listen
 * collects the service's LocalBroadcastManager broadcasts as strings of action suffix plus
 * optional received_data, which the tests search. Work posted to the main looper runs only when a
 * test idles it, so each wait loop sleeps in real time for background threads and then idles.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.CheckBtVersionRsp;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.voice.SpeechManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.MusicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PwmServiceTest {

	/**
	 * Prefix of the app's action names; listen adds it to each suffix and strips it from what it
	 * records.
	 */
	private static final String P = "com.priderio.app.smartheadset.android.";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so stop can destroy the service after each test that started one.
	 */
	private ServiceController<PwmService> controller;

	/** The service as the application starts it. */
	private PwmService start() {
		// Takes the start intent the application recorded at launch, so the service is built with
		// the same intent the app used. The assertion fails if something else was started first.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PwmService.class.getName(), started.getComponent().getClassName());
		// onCreate, then onStartCommand with flags 0 and start id 1.
		controller = Robolectric.buildService(PwmService.class, started).create().startCommand(0, 1);
		return controller.get();
	}

	/**
	 * Records each matching local broadcast as "suffix" or "suffix:data", for example
	 * "bluetooth.headset.received_data:BLE_CONNECTED".
	 */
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
		// Null when a test never called start, as in firmwareVersionCheckIsAnsweredByTheServer.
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
		// One second over 24 hours. The first tick lands the remaining time on exactly 24 * 3600,
		// where the test expects phase 3 and a phase_changed broadcast.
		service.setBurnTime(24 * 3600 + 1);
		service.startBurn(true);
		assertTrue(service.isPlaying());
		assertEquals(2, service.getBurnPhase());

		assertEquals(24 * 3600, tick(service, 5000));
		assertEquals(3, service.getBurnPhase());
		assertTrue(got.contains("burn.phase_changed"));

		service.pausePlayAudio();
		assertFalse(service.isPlaying());
		// While paused, up to 1.5 s pass without the remaining time moving.
		assertEquals(24 * 3600, tick(service, 1500));

		service.resumePlayAudio();
		assertTrue(service.isPlaying());
		service.stopPlayAudio();
		assertFalse(service.isPlaying());
	}

	@Test
	public void burnInNeedsAHeadset() {
		PwmService service = start();
		// No wired headset is reported, so nothing plays and the warning toast shows.
		service.startBurn(true);
		assertFalse(service.isPlaying());
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headsetIsFoundConnectedAndTalksOverBle() throws Exception {
		BleHeadset.prepare();
		PwmService service = start();
		List<String> got = listen("bluetooth.headset.received_data", "reflash.headset");
		BleHeadset headset = BleHeadset.connect();
		assertTrue(service.isHeadsetConnected());
		assertTrue(service.isDataChannelConnected());
		assertTrue(got.contains("bluetooth.headset.received_data:BLE_CONNECTED"));
		assertTrue(got.contains("reflash.headset"));

		// hearing protection query out, the headset's answer back to the screens
		assertTrue(service.getBleManager().sendCommand(new byte[]{(byte) 0x81, 0x04, 0x01}));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[]{(byte) 0x81, 0x04, 0x01}, headset.written());
		headset.answer(new byte[]{(byte) 0x81, (byte) 0x84, 0x01});
		// Received bytes are broadcast as space-separated hex with a trailing space.
		assertTrue(got.contains("bluetooth.headset.received_data:81 84 01 "));
		// After the answer, the application's device object holds mode 1.
		assertEquals(1, SmartHeadsetAppliaction.getInstance().getN2Device().getMode());
	}

	@Test
	public void classicHeadsetReportsItsBatteryOverGaiaBesideBle() throws Exception {
		// With BLE declared, the BLE side is active, yet the classic headset below still reports
		// over GAIA.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		PwmService service = start();
		assertTrue(service.isBleActive());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headset = adapter.getRemoteDevice("EB:07:BF:00:01:00");
		List<String> got = listen("bluetooth.headset.received_data");
		// A global broadcast of the connected action, not a local one.
		app.sendBroadcast(new Intent(P + "bluetooth.connected").putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));

		// the GAIA link opens; after its first status poll the headset answers the battery request (770)
		ShadowBluetoothSocket link = shadowOf(headset.createRfcommSocketToServiceRecord(null));
		// Waits up to 50 rounds for the app's first write on the socket, so the reply below
		// follows a request.
		for (int i = 0; i < 50 && link.getOutputStreamSink().available() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(link.getOutputStreamSink().available() > 0);
		link.getInputStreamFeeder().write(new byte[]{(byte) 0xFF, 1, 0, 3, 0, 0x0A, (byte) 0x83, 0x02, 0, 0x10, 0x04});
		// The application signals a handled battery reply with a bt_battery received_data
		// broadcast.
		for (int i = 0; i < 100 && !got.contains("bluetooth.headset.received_data:bt_battery"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(91, SmartHeadsetAppliaction.getInstance().getBatteryLevel());
	}

	@Test
	public void firmwareVersionCheckIsAnsweredByTheServer() throws Exception {
		// Stopped in the finally block, so a failing assertion does not leave the server running.
		MusicServer server = MusicServer.startLocal();
		try {
			List<String> got = listen("bluetooth.headset.received_data");
			// Passes 10200 as the current version; the server's answer sets update true with
			// version 10300.
			AppUtils.checkBtVersion(10200, LocalBroadcastManager.getInstance(app));
			String checked = "bluetooth.headset.received_data:check_bt_version";
			for (int i = 0; i < 100 && !got.contains(checked); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(got.contains(checked));
			CheckBtVersionRsp answer = SmartHeadsetAppliaction.getInstance().getBtVersion();
			assertTrue(answer.isUpdate());
			assertEquals(10300, answer.getVersion());
		} finally {
			server.stop();
		}
	}

	@Test
	public void incomingNumberIsAnnouncedOnTheHeadset() {
		start();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		// getInstance creates the TextToSpeech that the shadow then returns as the latest
		// instance. Its init listener is called by hand with SUCCESS.
		SpeechManager.getInstance(app);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// A global ringing broadcast carrying the caller's number.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550123"));
		shadowOf(Looper.getMainLooper()).idle();
		// The text spoken is exactly the number from the broadcast.
		assertEquals("5550123", shadowOf(tts).getLastSpokenText());
	}
}
