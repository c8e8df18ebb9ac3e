package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.HeadsetGattManager;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Firmware update of the TWS models: download, MD5, the earbuds' versions, OTA mode, both earbuds over their own links. */
@RunWith(RobolectricTestRunner.class)
public class E1026UpdateActivityTest {

	private static final int MODEL = 12;
	private static final String RIGHT = "C0:11:22:33:44:56";

	private final Application app = RuntimeEnvironment.getApplication();
	@ClassRule
	public static final ExternalResource server = Screens.server();
	private PwmService service;

	@After
	public void stop() {
		service.getTwsOtaManager().stopWriteThread();
	}

	/** An earbud's updater at the other end of its link: it answers each write the app makes. */
	private static class Earbud {
		final BluetoothGatt gatt;
		final BluetoothGattCharacteristic channel;
		final List<byte[]> written;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		int answered = 0;
		int length;

		Earbud(BluetoothGatt gatt) {
			this.gatt = gatt;
			BluetoothGattService primary = new BluetoothGattService(HeadsetGattManager.DEFAULT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			primary.addCharacteristic(new BluetoothGattCharacteristic(HeadsetGattManager.DEFAULT_WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
			BluetoothGattService vendor = new BluetoothGattService(HeadsetGattManager.VENDOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			channel = new BluetoothGattCharacteristic(HeadsetGattManager.VENDOR_CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
			channel.addDescriptor(new BluetoothGattDescriptor(DeviceConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
			vendor.addCharacteristic(channel);
			shadowOf(gatt).addDiscoverableService(primary);
			shadowOf(gatt).addDiscoverableService(vendor);
			shadowOf(gatt).allowCharacteristicNotification(channel);
			written = Screens.recordWrites(gatt);
			shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		}

		/**
		 * Answers the writes not answered yet: the versions (both earbuds at 1.2.5), the start, then it
		 * asks for the firmware 200 bytes at a time until it has the file's length, and reports done.
		 */
		void play() {
			while (answered < written.size()) {
				byte[] w = written.get(answered++);
				if (w[1] == 0x00) {
					Screens.answer(gatt, channel, 0xAA, 0x00, 0, 0, 1, 2, 5, 80, 1, 2, 5, 80);
				} else if (w[1] == 0x40) {
					Screens.answer(gatt, channel, 0xAA, 0x40);
				} else if (w[1] == 0x41) {
					length = ((w[3] & 0xff) << 16) | ((w[4] & 0xff) << 8) | (w[5] & 0xff);
					Screens.answer(gatt, channel, 0xAA, 0x41, 5, 1, 200, 0, 0, 0);
				} else if (w[1] == 0x42) {
					received.write(w, 3, w.length - 3);
					int offset = received.size();
					if (offset < length) {
						Screens.answer(gatt, channel, 0xAA, 0x42, 5, 2, 200, offset >> 16, (offset >> 8) & 0xff, offset & 0xff);
					} else {
						Screens.answer(gatt, channel, 0xAA, 0x42, 5, 3);
					}
				}
			}
		}
	}

	/** The earbud's link the app's TWS manager has opened, once it is there. */
	private BluetoothGatt awaitLink(String address, BluetoothGatt other) throws Exception {
		HeadsetGattManager earbuds = service.getTwsOtaManager();
		Screens.awaitClock(() -> earbuds.getConnection(address) != null && earbuds.getConnection(address).gatt != other);
		return earbuds.getConnection(address).gatt;
	}

	@Test
	public void bothEarbudsGetTheServersFirmwareInOtaMode() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] firmware = Files.readAllBytes(new File("stubs/server/files/fw-12-20107.bin").toPath());
		// the TWS headset (no data link), found by its left earbud, at 1.2.5: Settings opens this screen
		E1026UpdateActivity screen = Screens.openFirmwareUpdate(MODEL, "1.2.5", false);
		service = Screens.service;
		Screens.reportBattery(80);
		String left = SmartHeadsetAppliaction.getInstance().getDeviceInfo().getDevice().getAddress();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Screens.awaitClock(() -> ((TextView) screen.findViewById(R.id.version_update)).getText().toString().contains("v2.1.7"));
		screen.findViewById(R.id.update_btn).performClick();

		// downloaded and MD5-checked; the screen opens the left earbud's link and asks for both versions
		Earbud leftBud = new Earbud(awaitLink(left, null));
		Screens.awaitClock(() -> !leftBud.written.isEmpty());
		assertArrayEquals(firmware, Files.readAllBytes(new File(DeviceConstants.firmwareDir + "/ota.hex").toPath()));
		assertArrayEquals(Screens.bytes(0xAA, 0x00), leftBud.written.get(0));
		leftBud.play();

		// both need 2.1.7: the prepare step drops the link and the earbuds restart in OTA mode; the app
		// opens the left one's link again and its scan finds the right one advertising
		BluetoothGatt leftAgain = awaitLink(left, leftBud.gatt);
		Screens.awaitClock(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		Screens.advertise(adapter.getRemoteDevice(RIGHT), MODEL);
		Earbud rightOta = new Earbud(awaitLink(RIGHT, null));
		Earbud leftOta = new Earbud(leftAgain);

		Screens.awaitClock(() -> {
			leftOta.play();
			rightOta.play();
			return screen.findViewById(R.id.update_result_layout).isShown();
		});
		assertEquals(screen.getString(R.string.bluetooth_update_success), ((TextView) screen.findViewById(R.id.result1)).getText().toString());
		assertArrayEquals(firmware, leftOta.received.toByteArray());
		assertArrayEquals(firmware, rightOta.received.toByteArray());
		assertEquals(20107, SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode());
	}
}
