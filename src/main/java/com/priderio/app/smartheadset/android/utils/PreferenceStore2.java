/*
 * Gives static access to one private SharedPreferences file, which is opened from the application
 * instance on first use and then cached. Reads return an empty string for absent keys, and writes
 * are applied asynchronously.
 */
package com.priderio.app.smartheadset.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

public class PreferenceStore2 {
    private static SharedPreferences preferences = null;

    private static SharedPreferences getPreferences() {
	if (preferences == null) {
	    preferences = SmartHeadsetAppliaction.getInstance()
		    .getSharedPreferences("SmartHeadsetAppliaction", Context.MODE_PRIVATE);
	}
	return preferences;
    }

    public static String getString2(String key) {
	return getPreferences().getString(key, "");
    }

    public static void putString(String key, String value) {
	// A null value is skipped rather than stored, so any existing entry keeps its old value.
	if (value != null) {
	    SharedPreferences.Editor editor = getPreferences().edit();
	    editor.putString(key, value);
	    editor.apply();
	}
    }
}
