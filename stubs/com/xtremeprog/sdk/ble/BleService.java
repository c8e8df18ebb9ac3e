// Stand-in for BleService of the xtremeprog Android BLE SDK (served by no registry): a bound
// service that runs IBle on the platform's GATT client (android.bluetooth) and reports each event
// as a global broadcast of the actions in getIntentFilter(), with the device's address in the
// extra ADDRESS and data in VALUE. GATT requests run one at a time, in the order they were made.
package com.xtremeprog.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public class BleService extends Service implements IBle {

	/** The BLE stacks a phone may offer; only ANDROID is run here. */
	public enum BLESDK {
		ANDROID, SAMSUNG, BROADCOM, NOT_SUPPORTED
	}

	private static final String PREFIX = "com.xtremeprog.sdk.ble.";
	private static final String NOT_SUPPORTED = PREFIX + "not_supported";
	private static final String NO_BT_ADAPTER = PREFIX + "no_bt_adapter";
	private static final String GATT_CONNECTED = PREFIX + "gatt_connected";
	private static final String GATT_DISCONNECTED = PREFIX + "gatt_disconnected";
	private static final String SERVICE_DISCOVERED = PREFIX + "service_discovered";
	private static final String CHARACTERISTIC_CHANGED = PREFIX + "characteristic_changed";
	private static final String CHARACTERISTIC_NOTIFICATION = PREFIX + "characteristic_notification";
	private static final String CHARACTERISTIC_INDICATION = PREFIX + "characteristic_indication";
	private static final String CHARACTERISTIC_WRITE = PREFIX + "characteristic_write";
	/** Sent by the app's own scanner, which shares this filter. */
	private static final String DEVICE_FOUND = PREFIX + "device_found";
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{NOT_SUPPORTED, NO_BT_ADAPTER, DEVICE_FOUND, GATT_CONNECTED,
				GATT_DISCONNECTED, SERVICE_DISCOVERED, CHARACTERISTIC_CHANGED,
				CHARACTERISTIC_NOTIFICATION, CHARACTERISTIC_INDICATION, CHARACTERISTIC_WRITE}) {
			filter.addAction(action);
		}
		return filter;
	}

	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<>();
	private final LinkedList<BooleanSupplier> requests = new LinkedList<>();
	private boolean requestRunning = false;
	private BluetoothAdapter adapter;

	@Override
	public void onCreate() {
		super.onCreate();
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			sendBroadcast(new Intent(NO_BT_ADAPTER));
		} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			sendBroadcast(new Intent(NOT_SUPPORTED));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		disconnectAllBle();
		super.onDestroy();
	}

	public IBle getBle() {
		return this;
	}

	@Override
	public boolean adapterEnabled() {
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean requestConnect(String address) {
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		BluetoothGatt gatt = gatts.get(address);
		if (gatt != null) {
			return gatt.connect();
		}
		gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		if (gatt == null) {
			return false;
		}
		gatts.put(address, gatt);
		return true;
	}

	@Override
	public void disconnect(String address) {
		BluetoothGatt gatt = gatts.remove(address);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			sendBroadcast(new Intent(GATT_DISCONNECTED).putExtra("ADDRESS", address));
		}
	}

	@Override
	public void disconnectAllBle() {
		for (String address : new ArrayList<>(gatts.keySet())) {
			disconnect(address);
		}
	}

	@Override
	public boolean discoverServices(final String address) {
		if (!gatts.containsKey(address)) {
			return false;
		}
		queue(() -> {
			BluetoothGatt gatt = gatts.get(address);
			return gatt != null && gatt.discoverServices();
		});
		return true;
	}

	@Override
	public BleGattService getService(String address, UUID uuid) {
		BluetoothGatt gatt = gatts.get(address);
		BluetoothGattService service = gatt == null ? null : gatt.getService(uuid);
		return service == null ? null : new BleGattService(service);
	}

	@Override
	public boolean requestCharacteristicNotification(final String address,
			BleGattCharacteristic characteristic) {
		if (!gatts.containsKey(address)) {
			return false;
		}
		final BluetoothGattCharacteristic gattCharacteristic = characteristic.getGattCharacteristic();
		queue(() -> {
			BluetoothGatt gatt = gatts.get(address);
			if (gatt == null) {
				return false;
			}
			boolean enabled = gatt.setCharacteristicNotification(gattCharacteristic, true);
			BluetoothGattDescriptor config = gattCharacteristic.getDescriptor(CLIENT_CONFIG);
			if (!enabled || config == null) {
				// Nothing to write on the device: the local state is the result.
				sendBroadcast(event(notificationAction(gattCharacteristic), gatt, gattCharacteristic)
						.putExtra("VALUE", enabled));
				return false;
			}
			config.setValue(notificationAction(gattCharacteristic).equals(CHARACTERISTIC_INDICATION)
					? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
					: BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(config);
		});
		return true;
	}

	@Override
	public boolean requestWriteCharacteristic(final String address,
			BleGattCharacteristic characteristic, String remark) {
		if (!gatts.containsKey(address)) {
			return false;
		}
		final BluetoothGattCharacteristic gattCharacteristic = characteristic.getGattCharacteristic();
		// The value is taken now: the caller may set another one before this request runs.
		final byte[] value = gattCharacteristic.getValue();
		queue(() -> {
			BluetoothGatt gatt = gatts.get(address);
			return gatt != null && gattCharacteristic.setValue(value)
					&& gatt.writeCharacteristic(gattCharacteristic);
		});
		return true;
	}

	private static String notificationAction(BluetoothGattCharacteristic characteristic) {
		int properties = characteristic.getProperties();
		return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
				&& (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
				? CHARACTERISTIC_INDICATION : CHARACTERISTIC_NOTIFICATION;
	}

	private static Intent event(String action, BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action).putExtra("ADDRESS", gatt.getDevice().getAddress());
		return characteristic == null ? intent
				: intent.putExtra("UUID", characteristic.getUuid().toString());
	}

	/** Adds a request; one that does not start is dropped. Runs on the main thread. */
	private void queue(BooleanSupplier request) {
		requests.add(request);
		if (!requestRunning) {
			nextRequest();
		}
	}

	private void nextRequest() {
		requestRunning = false;
		while (!requestRunning && !requests.isEmpty()) {
			requestRunning = requests.poll().getAsBoolean();
		}
	}

	/** Called on the GATT callback thread when the running request has finished. */
	private void requestDone() {
		handler.post(this::nextRequest);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			final String address = gatt.getDevice().getAddress();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(event(GATT_CONNECTED, gatt, null));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Lost by the device: a request left running on this link gets no callback.
				handler.post(() -> {
					if (gatts.containsKey(address)) {
						disconnect(address);
						nextRequest();
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(event(SERVICE_DISCOVERED, gatt, null));
			}
			requestDone();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, byte[] value) {
			sendBroadcast(event(CHARACTERISTIC_CHANGED, gatt, characteristic).putExtra("VALUE", value));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			sendBroadcast(event(CHARACTERISTIC_WRITE, gatt, characteristic).putExtra("STATUS", status));
			requestDone();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
			if (CLIENT_CONFIG.equals(descriptor.getUuid())) {
				sendBroadcast(event(notificationAction(characteristic), gatt, characteristic)
						.putExtra("VALUE", status == BluetoothGatt.GATT_SUCCESS));
			}
			requestDone();
		}
	};
}
