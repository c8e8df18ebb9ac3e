/*
 * Sends log lines to the Android log only while a process-wide debug flag is on. The flag starts
 * off, so nothing is written until setDebugMode(true) is called.
 */
package com.ixderex.utils;

import android.util.Log;

/**
 * 日志工具，只在调试模式下输出
 */
public class LogUtil {

    private static final String TAG = "MusicSDK";

    private static boolean sDebugMode = false;

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void d(String msg) {
        // Messages without a tag go under the shared SDK tag.
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebugMode) {
            // String.valueOf turns a null msg into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (sDebugMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sDebugMode) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sDebugMode) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
