/*
 * Simulates the headset's two radios with Robolectric shadows. The classic side arrives as a
 * connection broadcast. The BLE side arrives as a scan result plus a shadow GATT offering one
 * writable and one notifying characteristic. A BleHeadset keeps that GATT and the notifying
 * characteristic, so written reads back the app's last write and answer feeds a notification into
 * the app's own GATT callback. Each step idles the main looper after acting, so the app's posted
 * handlers run before the next step relies on them.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;
import com.xtremeprog.sdk.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a headset over the BLE stand-in: prepare() before PwmService starts (the phone has BLE,
 * the app's BLE service is bound), then connect(): the classic side connects, the scan finds the
 * BLE side and its GATT link comes up.
 */
public class BleHeadset {

	/**
	 * The GATT the app opened on the BLE side; its shadow records writes and holds the app's
	 * callback.
	 */
	public final BluetoothGatt gatt;
	public final BluetoothGattCharacteristic fromHeadset;

	private BleHeadset(BluetoothGatt gatt, BluetoothGattCharacteristic fromHeadset) {
		this.gatt = gatt;
		this.fromHeadset = fromHeadset;
	}

	/**
	 * Registers a BleService binder for bindService before asking the application to bind, so the
	 * application's connection receives this instance. It then marks the package manager as
	 * supporting BLE.
	 */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		BleService ble = Robolectric.setupService(BleService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), ble.onBind(null));
		SmartHeadsetAppliaction.getInstance().bindBleService();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	public static BleHeadset connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice headset = adapter.getRemoteDevice("B0:18:6F:00:00:10");
		shadowOf(headset).setName("802BT");
		// The app's custom connected action, carrying the device and connection-state extras.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.priderio.app.smartheadset.android.bluetooth.connected")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		// Four simulated seconds give the app time to react to the classic link and register the
		// LE scan callbacks the next step calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// the scan finds the headset's BLE side, named after its classic address
		BluetoothDevice bleSide = adapter.getRemoteDevice("B0:18:6F:00:10:10");
		shadowOf(bleSide).setName("1MORE BLE 000010");
		// A result with RSSI -50, no scan record and timestamp 0.
		ScanResult found = new ScanResult(bleSide, null, -50, 0);
		// Hands the result to every registered callback as a batch. With none registered, no GATT
		// is opened and get(0) below throws.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onBatchScanResults(Collections.singletonList(found));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The first GATT the app opened to the BLE side.
		BluetoothGatt gatt = shadowOf(bleSide).getBluetoothGatts().get(0);
		// Going by the properties set below, the app writes to the characteristic with
		// readCharUuid and receives notifications on the one with writeCharUuid.
		BluetoothGattService fff0 = new BluetoothGattService(DeviceConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic toHeadset = new BluetoothGattCharacteristic(DeviceConstants.readCharUuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic fromHeadset = new BluetoothGattCharacteristic(DeviceConstants.writeCharUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		fff0.addCharacteristic(toHeadset);
		fff0.addCharacteristic(fromHeadset);
		shadowOf(gatt).addDiscoverableService(fff0);
		shadowOf(gatt).allowCharacteristicNotification(fromHeadset);
		// Reports the link as connected; one simulated second lets the app's posted reaction run
		// before the object is returned.
		shadowOf(gatt).notifyConnection(bleSide.getAddress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return new BleHeadset(gatt, fromHeadset);
	}

	/** The last frame the app wrote to the headset. */
	public byte[] written() {
		// Only the latest write is kept, so callers check right after each send.
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** The headset notifies a frame. */
	public void answer(byte[] frame) {
		// Calls the callback the app registered with a change on fromHeadset, then idles so work
		// posted from it runs.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fromHeadset, frame);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
