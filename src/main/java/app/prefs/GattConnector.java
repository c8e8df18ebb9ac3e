/*
 * Wraps a single BluetoothGatt link and turns each asynchronous GATT event into a call on one
 * IntCallback. The calls are expected in this order: connect, then discoverServices, then
 * requestMtu or enableCharacteristicNotification, then write. Each of these returns only whether
 * the request was started, and its result arrives later through the callback. The gatt and
 * writeCharacteristic fields are shared state, and close resets both of them.
 */
package app.prefs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

import app.prefs.listener.IntCallback;
import app.prefs.listener.ValueCallback;

/**
 * A raw BluetoothGatt link for the OTA screens. It reports back through the IntCallback:
 * acceptBoolean = connection state, acceptInt = services discovered (status), acceptIntPair =
 * MTU changed (status, mtu), acceptCount = notification enabled (status), acceptFlags = write
 * done (status), acceptBytes = notification data.
 */
public class GattConnector {

	/**
	 * The standard Client Characteristic Configuration descriptor, which is written to switch
	 * notifications on.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Null before connect, after close, or when connectGatt returned null.
	 */
	private BluetoothGatt gatt;
	/**
	 * Set only in enableCharacteristicNotification and cleared by close. write needs it to be set.
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	private IntCallback callback;

	/**
	 * Every event is dropped while no callback is set.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (callback != null) {
				// Any state other than connected, including connecting, is reported as false, and
				// status is not passed on.
				callback.acceptBoolean(newState == BluetoothProfile.STATE_CONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (callback != null) {
				callback.acceptInt(status);
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			if (callback != null) {
				callback.acceptIntPair(status, mtu);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (callback != null) {
				callback.acceptCount(status);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (callback != null) {
				callback.acceptFlags(status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			if (callback != null) {
				// Passes on the characteristic's value that getValue returns when the notification
				// is handled.
				callback.acceptBytes(characteristic.getValue());
			}
		}
	};

	public void setCallback(IntCallback callback) {
		this.callback = callback;
	}

	/**
	 * Compares by identity, so it clears the callback only when that exact object is registered.
	 */
	public void removeListener(ValueCallback listener) {
		if (callback == listener) {
			callback = null;
		}
	}

	public boolean connect(Context context, BluetoothDevice device) {
		// Releases any earlier link first, so a second connect never leaves two links open.
		close();
		// autoConnect is false, so this is a direct connection attempt.
		gatt = device.connectGatt(context, false, gattCallback);
		return gatt != null;
	}

	public boolean discoverServices() {
		return gatt != null && gatt.discoverServices();
	}

	/**
	 * Returns false before services are discovered, because getService then gives null.
	 */
	public boolean hasService(UUID service, UUID characteristic) {
		BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
		return gattService != null && gattService.getCharacteristic(characteristic) != null;
	}

	public boolean requestMtu(int mtu) {
		return gatt != null && gatt.requestMtu(mtu);
	}

	public boolean enableCharacteristicNotification(UUID service, UUID write, UUID notify) {
		if (!hasService(service, write) || !hasService(service, notify)) {
			return false;
		}
		BluetoothGattService gattService = gatt.getService(service);
		// This field is set even when a later step in this method fails.
		writeCharacteristic = gattService.getCharacteristic(write);
		BluetoothGattCharacteristic notifyCharacteristic = gattService.getCharacteristic(notify);
		BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
		// If the descriptor is missing, false is returned after notifications have already been
		// enabled locally.
		if (!gatt.setCharacteristicNotification(notifyCharacteristic, true) || descriptor == null) {
			return false;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The result of the descriptor write arrives through acceptCount.
		return gatt.writeDescriptor(descriptor);
	}

	public boolean write(byte[] data) {
		if (gatt == null || writeCharacteristic == null) {
			return false;
		}
		writeCharacteristic.setValue(data);
		// The write result arrives through acceptFlags.
		return gatt.writeCharacteristic(writeCharacteristic);
	}

	/**
	 * Keeps the gatt object, so connect or close is still needed to release it.
	 */
	public void disconnect() {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		writeCharacteristic = null;
	}
}
