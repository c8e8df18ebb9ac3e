/*
 * Tests BurningActivity, the hub with the side menu, under Robolectric with PwmService bound
 * through the shadow application. It covers the menu entries, the headset battery shown from the
 * classic GAIA link and from BLE, the recording dialog before binding, exit, enabling Bluetooth
 * and the update link. startHub has to run before any view lookup: it creates the service,
 * registers its binder for bindService, builds the activity and idles so the bind is delivered.
 * Bluetooth, audio and permission shadows are set before startHub wherever a test needs them
 * present as the hub and service start.
 */
package com.priderio.app.smartheadset.android.menu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.AppSelectorActivity;
import com.priderio.app.smartheadset.android.activities.AppSettingActivity;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.HearingConservationActivity;
import com.priderio.app.smartheadset.android.activities.Screens;
import com.priderio.app.smartheadset.android.activities.UserGuideActivity;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.pcm.BleHeadset;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Set by startHub. It is the same instance whose binder the activity receives, so tests can
	 * drive playback on it directly.
	 */
	private PwmService service;

	/**
	 * Kept so a test can push the hub through further lifecycle steps after setup.
	 */
	private ActivityController<BurningActivity> hubController;

	/** The hub with its side menu, with PwmService bound as the app binds it. */
	private BurningActivity startHub() {
		service = Robolectric.setupService(PwmService.class);
		// Hands the binder from onBind(null) to any bindService call naming PwmService, so the
		// activity's connection receives this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		hubController = Robolectric.buildActivity(BurningActivity.class).setup();
		BurningActivity hub = hubController.get();
		// Runs the bind callback and other posted work before the test looks at views.
		shadowOf(Looper.getMainLooper()).idle();
		return hub;
	}

	/**
	 * Clicks the entry and returns the class name of the activity it started.
	 * getNextStartedActivity consumes that intent, so consecutive calls each see their own launch.
	 * A click that starts nothing ends in a NullPointerException.
	 */
	private String open(Activity hub, int entry) {
		hub.findViewById(entry).performClick();
		return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void entriesOpenTheirScreens() {
		BurningActivity hub = startHub();

		assertEquals(AppSettingActivity.class.getName(), open(hub, R.id.user_setting_layout));
		assertEquals(UserGuideActivity.class.getName(), open(hub, R.id.user_guide_layout));
		assertEquals(AppSelectorActivity.class.getName(), open(hub, R.id.onemore_btn_layout));
		// Without a headset the hearing protection screen still opens, after a warning.
		assertEquals(HearingConservationActivity.class.getName(), open(hub, R.id.ear_btn_layout));
		// The warning shown on the way is the latest toast.
		assertEquals(app.getString(R.string.no_headphone_exception), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void headsetBatteryFromTheGaiaLinkShowsInTheMenu() throws Exception {
		// a classic headset of the "bt" kind is connected on the headset profile
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headset = adapter.getRemoteDevice("EB:07:BF:00:01:00");
		shadowOf(headset).setName("Headset");
		// A shadow headset proxy with the device connected, returned for HEADSET profile requests,
		// so the app sees a classic headset already linked.
		BluetoothHeadset profile = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(profile).addConnectedDevice(headset);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, profile);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		BurningActivity hub = startHub();
		assertFalse(hub.pwmService.isBleActive()); // without BLE the classic manager holds the link

		// the service finds it and opens the GAIA link; the first status poll asks for the battery
		ShadowBluetoothSocket link = shadowOf(headset.createRfcommSocketToServiceRecord(null));
		StringBuilder asked = new StringBuilder();
		InputStream fromApp = link.getOutputStreamSink();
		// Collects the app's writes as hex for up to 100 rounds of 20 ms real time plus 100 ms of
		// looper time, until the battery request frame shows up among the polls.
		for (int i = 0; i < 100 && !asked.toString().contains("ff010000000a0302"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int n = fromApp.available(); n > 0; n--) {
				asked.append(String.format("%02x", fromApp.read()));
			}
		}
		// The collected hex is the failure message, so a failure shows what was sent instead.
		assertTrue(asked.toString(), asked.toString().contains("ff010000000a0302"));

		// the headset answers: acknowledged, 3600 mV
		link.getInputStreamFeeder().write(new byte[]{(byte) 0xFF, 1, 0, 3, 0, 0x0A, (byte) 0x83, 0x02, 0, 0x0E, 0x10});
		View battery = hub.findViewById(R.id.bt_battery_progress);
		// The ring turns visible only after the reply is read and handled on the main looper,
		// hence the polling.
		for (int i = 0; i < 100 && battery.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, battery.getVisibility());
		// The level derived from the reply is kept on the application singleton.
		assertEquals(50, SmartHeadsetAppliaction.getInstance().getBatteryLevel());
	}

	@Test
	public void anAdvertisedHeadsetsLinkEndsTheMenusSearchAndItsBatteryShows() throws Exception {
		// Granted before the hub starts, so the scan the menu runs is allowed.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
		// Must come before startHub so PwmService starts with BLE declared and the BLE service
		// bound.
		BleHeadset.prepare();
		BurningActivity hub = startHub();
		// a TWS headset connects; the app's scan, its spinner turning in the menu, finds it
		// advertising its model, and its headset link comes up
		Screens.linkHeadset(14);
		// The menu's search spinner is hidden once the link is up.
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.bl_load).getVisibility());

		View ring = hub.findViewById(R.id.bt_battery_progress);
		Screens.reportBattery(80);
		Screens.await(() -> ring.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, ring.getVisibility());

		// the hub is left for Settings and resumed, its link still up: the ring stays and shows the next report
		hubController.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, hub.findViewById(R.id.bl_load).getVisibility());
		Screens.reportBattery(60);
		// The ring keeps progress in a private field, so it is read by reflection.
		Screens.await(() -> (int) ReflectionHelpers.getField(ring, "progress") == 60);
		assertEquals(View.VISIBLE, ring.getVisibility());
		assertEquals(60, (int) ReflectionHelpers.getField(ring, "progress"));
		// Thirty seconds of simulated time let every delayed post run; no BLE failure toast may
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ShadowToast.showedToast("BLE Connection Failed"));
	}

	@Test
	public void aRecordingStartedBeforeTheServiceIsBoundShowsItsDialog() {
		// the hub's service is not bound (yet)
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, PwmService.class));
		hubController = Robolectric.buildActivity(BurningActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// the headset button starts a reply
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.priderio.app.smartheadset.android.wx.start.recording"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitStopsTheBurnAndTheServiceAndLeaves() {
		// the burn-in sound plays into a wired headset
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		BurningActivity hub = startHub();
		service.startPlayAudio();
		assertTrue(service.isPlaying());

		hub.findViewById(R.id.exit_btn).performClick();
		// the exit dialog's OK button
		ArrayList<View> confirm = new ArrayList<>();
		// Finds the OK button by its label in the dialog's view tree; the first match is clicked.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(confirm, app.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		confirm.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(service.isPlaying());
		// Stopping is checked two ways: the application recorded a stopService for PwmService, and
		// the service itself called stopSelf.
		assertEquals(PwmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(hub.isFinishing());
	}

	@Test
	public void headsetSearchWithBluetoothOffAsksToTurnItOn() {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		BurningActivity hub = startHub();

		hub.findViewById(R.id.bluetooth_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Enabling is requested through startActivityForResult with the standard request-enable
		// action.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(hub).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void checkForUpdatesOffersTheNewerAppInTheStore() {
		// the server offered a newer app at the start (see AppSettingActivityTest)
		SmartHeadsetAppliaction.getInstance().setAppUpdateAvailable(true);
		BurningActivity hub = startHub();
		hub.findViewById(R.id.check_for_updates_layout).performClick();
		// Only the host of the opened URL is checked.
		assertEquals("app.mi.com", shadowOf(hub).getNextStartedActivity().getData().getHost());
	}
}
