package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.ble.HeadsetGattManager;
import com.priderio.app.smartheadset.android.entities.DeviceInfo;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import server.MusicServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Firmware update of the TWS models: download, MD5, the earbuds' versions, the earbud OTA protocol. */
@RunWith(RobolectricTestRunner.class)
public class E1026UpdateActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** What the app writes to the earbud, in order. */
	private List<byte[]> written;
	private MusicServer server;
	private PwmService service;

	@After
	public void stop() {
		server.stop();
		service.getTwsOtaManager().stopWriteThread();
	}

	/** The earbud's vendor service on its link, every write recorded. */
	private BluetoothGattCharacteristic playEarbud(BluetoothGatt gatt) {
		BluetoothGattService primary = new BluetoothGattService(HeadsetGattManager.DEFAULT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		primary.addCharacteristic(new BluetoothGattCharacteristic(HeadsetGattManager.DEFAULT_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattService vendor = new BluetoothGattService(HeadsetGattManager.VENDOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic channel = new BluetoothGattCharacteristic(HeadsetGattManager.VENDOR_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		channel.addDescriptor(new BluetoothGattDescriptor(DeviceConstants.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
		vendor.addCharacteristic(channel);
		shadowOf(gatt).addDiscoverableService(primary);
		shadowOf(gatt).addDiscoverableService(vendor);
		shadowOf(gatt).allowCharacteristicNotification(channel);
		written = Screens.recordWrites(gatt);
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		return channel;
	}

	private byte[] last() {
		return written.get(written.size() - 1);
	}

	@Test
	public void downloadsChecksQueriesTheEarbudsAndUpdatesTheOneThatNeedsIt() throws Exception {
		server = MusicServer.startLocal();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// a TWS headset (model 12), as the settings screen routes it here
		DeviceInfo tws = new DeviceInfo();
		tws.setProductModel(DeviceInfo.E1026_PLUS_PRODUCT);
		SmartHeadsetAppliaction.getInstance().setDeviceInfo(tws);
		byte[] firmware = Files.readAllBytes(new File("stubs/server/files/fw-0-10300.bin").toPath());

		service = Screens.bind();
		BluetoothGatt headset = Screens.linkHeadset();
		Screens.reportBattery(80);
		// the TWS manager's link to the connected earbud: the screen expects it in place (no app code opens it yet)
		HeadsetGattManager earbuds = service.getTwsOtaManager();
		earbuds.connect(headset.getDevice().getAddress());
		BluetoothGatt gatt = earbuds.getConnection(headset.getDevice().getAddress()).gatt;
		BluetoothGattCharacteristic channel = playEarbud(gatt);

		// the screen asks the server for the firmware itself
		E1026UpdateActivity screen = Screens.open(E1026UpdateActivity.class, new Intent(app, E1026UpdateActivity.class));
		Screens.awaitClock(() -> ((TextView) screen.findViewById(R.id.version_update)).getText().toString().contains("v1.3.0"));
		screen.findViewById(R.id.update_btn).performClick();

		// downloaded and MD5-checked, then the earbuds are asked for their versions
		Screens.awaitClock(() -> !written.isEmpty());
		assertArrayEquals(firmware, Files.readAllBytes(new File(DeviceConstants.firmwareDir + "/ota.hex").toPath()));
		assertArrayEquals(Screens.bytes(0xAA, 0x00), written.get(0));

		// the other earbud has 1.3.0 already, this one 1.2.0: only this one is updated
		Screens.answer(gatt, channel, 0xAA, 0x00, 0, 0, 1, 3, 0, 80, 1, 2, 0, 80);
		Screens.awaitClock(() -> written.size() == 2);
		assertArrayEquals(Screens.bytes(0xAA, 0x40), last());
		Screens.answer(gatt, channel, 0xAA, 0x40);
		Screens.awaitClock(() -> written.size() == 3);
		assertArrayEquals(Screens.bytes(0xAA, 0x41, 3, 0x00, 0x02, 0x58), last());

		// the earbud asks for 16 bytes at 0, then for 16 at 300 (half way)
		Screens.answer(gatt, channel, 0xAA, 0x41, 5, 1, 16, 0, 0, 0);
		Screens.awaitClock(() -> written.size() == 4);
		assertArrayEquals(Arrays.copyOfRange(firmware, 0, 16), Arrays.copyOfRange(last(), 3, 19));
		assertArrayEquals(Screens.bytes(0xAA, 0x42, 16), Arrays.copyOf(last(), 3));
		Screens.answer(gatt, channel, 0xAA, 0x42, 5, 2, 16, 0, 0x01, 0x2C);
		Screens.awaitClock(() -> written.size() == 5);
		assertArrayEquals(Arrays.copyOfRange(firmware, 300, 316), Arrays.copyOfRange(last(), 3, 19));
		Screens.awaitClock(() -> ((ProgressBar) screen.findViewById(R.id.update_progress)).getProgress() == 50);

		// done: success shown and the headset's version is the new one
		Screens.answer(gatt, channel, 0xAA, 0x42, 5, 3);
		Screens.awaitClock(() -> ((TextView) screen.findViewById(R.id.result1)).getText().toString().equals(screen.getString(R.string.bluetooth_update_success)));
		assertEquals(10300, SmartHeadsetAppliaction.getInstance().getN2Device().getVersionCode());
	}
}
