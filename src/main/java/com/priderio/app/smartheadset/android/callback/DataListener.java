/*
 * Callback that receives a raw byte payload together with a device address string.
 */
package com.priderio.app.smartheadset.android.callback;

public interface DataListener {
	public void onData(String mac, byte[] data);

}
