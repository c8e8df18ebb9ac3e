/*
 * Logging entry points taking a tag and a message; every method body is empty, so calls have no
 * effect.
 */
package com.priderio.app.smartheadset.android.callback.log;

public class DebugLog {
    public static void info(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void warn(String tag, String message) {
    }
}
