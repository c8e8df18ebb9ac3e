// Stand-in for IBle of the xtremeprog Android BLE SDK (served by no registry): the BLE client
// calls the app makes, each on the device with the given address. BleService implements it.
package com.xtremeprog.sdk.ble;

import java.util.UUID;

public interface IBle {

	boolean adapterEnabled();

	/** Opens a GATT connection; gatt_connected is broadcast once it is up. */
	boolean requestConnect(String address);

	/** Closes the connection and broadcasts gatt_disconnected. */
	void disconnect(String address);

	void disconnectAllBle();

	/** Queues a service discovery; service_discovered is broadcast when it is done. */
	boolean discoverServices(String address);

	/** A discovered service, or null. */
	BleGattService getService(String address, UUID uuid);

	/** Queues enabling notification; characteristic_notification (or _indication) follows. */
	boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);

	/** Queues writing the characteristic's present value; characteristic_write follows. */
	boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
