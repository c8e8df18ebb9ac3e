/*
 * Broadcast receiver that starts a Bluetooth LE scan on the action "myBro_start" and logs the
 * address of each device reported. The adapter is looked up lazily from the context of the latest
 * broadcast.
 */
package com.priderio.app.smartheadset.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 测试用广播接收器：收到开始广播后进行BLE扫描
 */
public class MyBro extends BroadcastReceiver {
	private BluetoothAdapter bluetoothAdapter;
	private Context context;

	/**
	 * Cached after the first lookup; it needs context, which is set only in onReceive.
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		if (bluetoothAdapter == null && context != null) {
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = manager.getAdapter();
		}
		return bluetoothAdapter;
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {// 扫描回调
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device!=null&&device.getAddress()!=null) {
				Log.e("测试", device.getAddress());
			}
			
		}
	};

	@Override
	public void onReceive(Context mContext, Intent intent) {
		this.context = mContext;
		// The action is trimmed before being compared with the two action strings.
		String action = intent.getAction().toString().trim();
		if ("myBro_start".equals(action)) {
			Log.e("测试", "开始测试");
			getBluetoothAdapter().startLeScan(scanCallback);
		} else if ("myBro_stop".equals(action)) {
		}
	}



}
