/*
 * Reads app settings from the private app_config preferences file, choosing the typed getter from
 * the runtime type of the supplied default.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
	}

	public static Object getPreferenceValue(Context context, String key, Object def) {
		SharedPreferences preferences = getPreferences(context);
		// Short and Byte defaults come back as Integer and Double as Float, so 2.5d returns 2.5f;
		// a null or other-typed default returns null without reading.
		if ((def instanceof Integer) || (def instanceof Short) || (def instanceof Byte)) {
			return Integer.valueOf(preferences.getInt(key, ((Number) def).intValue()));
		} else if ((def instanceof Float) || (def instanceof Double)) {
			return Float.valueOf(preferences.getFloat(key, ((Number) def).floatValue()));
		} else if (def instanceof Long) {
			return Long.valueOf(preferences.getLong(key, (Long) def));
		} else if (def instanceof Boolean) {
			return Boolean.valueOf(preferences.getBoolean(key, (Boolean) def));
		} else if (def instanceof String) {
			return preferences.getString(key, (String) def);
		}
		return null;
	}

}
