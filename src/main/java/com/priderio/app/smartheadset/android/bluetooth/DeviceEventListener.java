/*
 * Callback contract, extending BaseEventListener, through which a Bluetooth device's status, name,
 * raw data bytes and integer events are reported to an implementer.
 */
package com.priderio.app.smartheadset.android.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.priderio.app.smartheadset.android.bluetooth.protocol.listener.BaseEventListener;

public interface DeviceEventListener extends BaseEventListener {


    void onDeviceStatus(BluetoothDevice device, int state);

    void onDeviceName(BluetoothDevice device, String devName);

    void onDeviceData(BluetoothDevice device, byte[] data);

    void onDeviceEvent(BluetoothDevice device, int event);


}
