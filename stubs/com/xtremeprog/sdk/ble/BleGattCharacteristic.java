// Stand-in for BleGattCharacteristic of the xtremeprog Android BLE SDK (served by no registry):
// a GATT characteristic of android.bluetooth, whose value is set before IBle writes it.
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class BleGattCharacteristic {
	private final BluetoothGattCharacteristic characteristic;

	BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
		this.characteristic = characteristic;
	}

	public boolean setValue(byte[] value) {
		return characteristic.setValue(value);
	}

	BluetoothGattCharacteristic getGattCharacteristic() {
		return characteristic;
	}
}
