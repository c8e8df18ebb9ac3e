package com.priderio.app.smartheadset.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one private SharedPreferences file. With a null context, reads return the default and
 * writes do nothing.
 */
public class PreferenceStore {

	private SharedPreferences prefs;

	public PreferenceStore(Context context, String name) {
		if (context != null) {
			prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		}
	}

	public static PreferenceStore open(Context context, String name) {
		return new PreferenceStore(context, name);
	}

	public String getString(String key, String defaultValue) {
		if (prefs != null) {
			return prefs.getString(key, defaultValue);
		}
		return defaultValue;
	}

	public void putLong2(String key, long value) {
		if (prefs != null) {
			// apply() writes in the background, so a process killed straight after may lose the
			// value.
			prefs.edit().putLong(key, value).apply();
		}
	}

	public void putString2(String key, String value) {
		if (prefs != null) {
			prefs.edit().putString(key, value).apply();
		}
	}

	public static String getString(Context context, String name, String key, String defaultValue) {
		// open never returns null. A null context is handled inside the store.
		PreferenceStore store = open(context, name);
		if (store != null) {
			return store.getString(key, defaultValue);
		}
		return defaultValue;
	}
	
	public static void putLong3(Context context, String name, String key, long value) {
		PreferenceStore store = open(context, name);
		if (store != null) {
			store.putLong2(key, value);
		}
	}
	
	public static void putString3(Context context, String name, String key, String value) {
		PreferenceStore store = open(context, name);
		if (store != null) {
			store.putString2(key, value);
		}
	}
}
