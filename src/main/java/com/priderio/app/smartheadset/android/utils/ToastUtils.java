/*
 * Shows a short toast from a string resource using the application instance, so callers need no
 * activity context.
 */
package com.priderio.app.smartheadset.android.utils;

import android.widget.Toast;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

/**
 * Short toasts on the application context.
 */
public class ToastUtils {

	public static void show(int resId) {
		Toast.makeText(SmartHeadsetAppliaction.getInstance(), resId, Toast.LENGTH_SHORT).show();
	}
}
