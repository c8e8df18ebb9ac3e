/*
 * Drives GattConnector through connect, service discovery, enabling a notification, a write and an
 * incoming notification, all against Robolectric's shadow GATT. Each callback is recorded as a
 * tagged string, and the test ends by comparing the whole list. That comparison checks which
 * callbacks fired, with what values, and in what order.
 */
package app.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import app.prefs.listener.IntCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GattConnectorTest {

	/**
	 * Random UUIDs are enough because the shadow GATT only knows the service and characteristics
	 * this test adds.
	 */
	private static final UUID SERVICE = UUID.randomUUID();
	private static final UUID WRITE = UUID.randomUUID();
	private static final UUID NOTIFY = UUID.randomUUID();

	/** Records each callback as the OTA screen receives it. */
	private final List<String> events = new ArrayList<>();

	/**
	 * Each method records its callback as a tag plus its values. An unexpected callback therefore
	 * shows up as an extra entry in the final list.
	 */
	private final IntCallback callback = new IntCallback() {
		public void acceptBoolean(boolean value) { events.add("connected " + value); }
		public void acceptBytes(byte[] data) { events.add("data " + new String(data)); }
		public void acceptInt(int value) { events.add("discovered " + value); }
		public void acceptIntPair(int first, int second) { events.add("mtu " + first + " " + second); }
		public void acceptCount(int count) { events.add("notify " + count); }
		public void acceptFlags(int flags) { events.add("written " + flags); }
	};

	@Test
	public void connectsDiscoversEnablesNotificationWritesAndReceives() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		GattConnector connector = new GattConnector();
		connector.setCallback(callback);

		// connect must return true and open a GATT on the shadow device; get(0) takes the first
		// GATT registered there.
		assertTrue(connector.connect(RuntimeEnvironment.getApplication(), device));
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		// notifyConnection fires the connection-state callback, which yields "connected true".
		shadowGatt.notifyConnection(device.getAddress());

		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// 0x2902 is the standard Client Characteristic Configuration Descriptor, which a central
		// writes to turn notifications on.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadowGatt.addDiscoverableService(service);
		// Without this, the shadow refuses setCharacteristicNotification for this characteristic.
		shadowGatt.allowCharacteristicNotification(notify);

		// Before discovery the GATT has no services, so the lookup fails.
		assertFalse(connector.hasService(SERVICE, WRITE));
		assertTrue(connector.discoverServices());
		assertTrue(connector.hasService(SERVICE, WRITE));
		assertTrue(connector.enableCharacteristicNotification(SERVICE, WRITE, NOTIFY));
		assertTrue(connector.write("ota".getBytes()));
		assertArrayEquals("ota".getBytes(), shadowGatt.getLatestWrittenBytes());

		// The value is set on the characteristic as well as passed in the call, so it can be read
		// either way.
		notify.setValue("ack".getBytes());
		// Calls the stored GATT callback directly to simulate the headset sending "ack".
		shadowGatt.getGattCallback().onCharacteristicChanged(gatt, notify, "ack".getBytes());

		// No "mtu" entry is expected because the test never changes the MTU.
		assertEquals(List.of("connected true", "discovered 0", "notify 0", "written 0", "data ack"), events);
	}
}
