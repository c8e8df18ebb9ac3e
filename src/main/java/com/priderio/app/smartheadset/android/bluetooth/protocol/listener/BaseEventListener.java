package com.priderio.app.smartheadset.android.bluetooth.protocol.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Link callbacks that the GATT manager raises for every device it is connected to.
 */
public interface BaseEventListener {

    void onConnectionStateChanged(BluetoothDevice device, boolean connected);
}
