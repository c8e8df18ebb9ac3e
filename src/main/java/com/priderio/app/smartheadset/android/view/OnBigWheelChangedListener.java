/*
 * Callback that receives a wheel's old and new current item when it changes.
 */
package com.priderio.app.smartheadset.android.view;

public interface OnBigWheelChangedListener {
	void onChanged(BigWheelView wheel, int oldValue, int newValue);
}
