// Stand-in for BleGattService of the xtremeprog Android BLE SDK (served by no registry): a
// discovered GATT service of android.bluetooth, as IBle.getService hands it out.
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleGattService {
	private final BluetoothGattService service;

	BleGattService(BluetoothGattService service) {
		this.service = service;
	}

	/** The characteristic with this UUID, or null. */
	public BleGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		return characteristic == null ? null : new BleGattCharacteristic(characteristic);
	}
}
