/*
 * Exercises HeadsetGattManager against Robolectric's Bluetooth shadows. The first test connects
 * and offers a service with the manager's default write and notify characteristics. It then checks
 * the bytes of a command frame written to the headset. It also checks that a notified answer
 * reaches both the device listener and a local broadcast carrying the command and payload. The
 * second test checks that no adapter is returned when Bluetooth is unsupported.
 */
package com.priderio.app.smartheadset.android.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.priderio.app.smartheadset.android.ble.format.HexUtils;
import com.priderio.app.smartheadset.android.bluetooth.DeviceEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class HeadsetGattManagerTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * The listener and the broadcast receiver append here in arrival order, so a whole sequence
	 * can be compared in one assertion.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Intent> responses = new ArrayList<>();

	/**
	 * Records only connection changes and the length of each data notification; the other
	 * callbacks do nothing.
	 */
	private final DeviceEventListener listener = new DeviceEventListener() {
		public void onConnectionStateChanged(BluetoothDevice device, boolean connected) { events.add("connected " + connected); }
		public void onDeviceStatus(BluetoothDevice device, int state) { }
		public void onDeviceName(BluetoothDevice device, String devName) { }
		public void onDeviceData(BluetoothDevice device, byte[] data) { events.add("data " + data.length); }
		public void onDeviceEvent(BluetoothDevice device, int event) { }
	};

	/** A frame as the headset sends it: 01 00, command, payload length, sequence, XOR, payload. */
	private static byte[] headsetFrame(int cmd, byte... payload) {
		// For command 90 with payload {7} this gives ten bytes: 01 00 00 5A 00 01 00 00, the
		// checksum, then 07; the sequence bytes 6 and 7 stay zero.
		byte[] frame = new byte[9 + payload.length];
		frame[0] = 0x01;
		frame[3] = (byte) cmd;
		frame[5] = (byte) payload.length;
		// The checksum covers only the header, where the sequence bytes are still zero.
		frame[8] = (byte) HexUtils.xorChecksum(frame, 0, 7);
		System.arraycopy(payload, 0, frame, 9, payload.length);
		return frame;
	}

	@Test
	public void sendsCommandFramesAndBroadcastsTheHeadsetsAnswer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The receiver is registered before connecting, so the answer's broadcast cannot be
		// missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				responses.add(intent);
			}
		}, new IntentFilter("com.priderio.app.n2.bluetooth.response"));

		HeadsetGattManager manager = new HeadsetGattManager(context);
		manager.setListener(listener);
		assertTrue(manager.connect(ADDRESS));
		BluetoothGatt gatt = manager.getConnection(ADDRESS).gatt;
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);

		BluetoothGattService service = new BluetoothGattService(HeadsetGattManager.DEFAULT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(HeadsetGattManager.DEFAULT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(HeadsetGattManager.DEFAULT_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// This is the standard Client Characteristic Configuration descriptor, which is written to
		// turn notifications on.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		shadowGatt.notifyConnection(ADDRESS);
		assertTrue(manager.isConnected(ADDRESS));

		// command 90 with one byte: 11 00 | 00 5A | 00 01 | sequence | XOR | 07
		manager.sendCommandById(7);
		byte[] sent = shadowGatt.getLatestWrittenBytes();
		assertEquals(10, sent.length);
		assertArrayEquals(new byte[] {0x11, 0x00, 0x00, 0x5A, 0x00, 0x01}, Arrays.copyOf(sent, 6));
		assertEquals(HexUtils.xorChecksum(sent, 0, 7), sent[8]);
		assertEquals(7, sent[9]);

		// the answer comes after two stray bytes, which the receiver skips
		byte[] frame = headsetFrame(90, (byte) 7);
		// The notification is 12 bytes: 01 33 and then the 10-byte frame. The listener gets all
		// 12, asserted as "data 12", while the broadcast carries only the frame's command and
		// payload.
		byte[] answer = new byte[frame.length + 2];
		answer[0] = 0x01;
		answer[1] = 0x33;
		System.arraycopy(frame, 0, answer, 2, frame.length);
		notify.setValue(answer);
		// The callback is called directly, as the stack would call it when a notification arrives.
		shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, answer);

		// Polls at most 200 times, 10 ms apart (about two seconds). Each round idles the main
		// looper, so posted work, including the local broadcast, runs.
		for (int i = 0; i < 200 && responses.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList("connected true", "data 12"), events);
		assertEquals(1, responses.size());
		// CMD is read as a long; 90 is the command byte 0x5A.
		assertEquals(90L, responses.get(0).getLongExtra("CMD", 0));
		assertArrayEquals(new byte[] {7}, responses.get(0).getByteArrayExtra("DATA"));
	}

	@Test
	public void aPhoneWithoutBluetoothHasNoAdapter() {
		// Robolectric's resetter gives the next test a phone with Bluetooth again
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With Bluetooth unsupported, getBluetoothAdapter gives null.
		assertNull(new HeadsetGattManager(RuntimeEnvironment.getApplication()).getBluetoothAdapter());
	}
}
