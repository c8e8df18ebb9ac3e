/*
 * Wraps Android logging and an optional daily text log. The info, warn, error and debug calls go
 * straight to Log. While logToFile is true, writeToFile appends a time, level, tag and text entry
 * to a file named by the date plus Log.txt under DeviceConstants.logDir; each append then removes
 * the file dated retentionDays before today. The two WithCaller methods prefix a message with the
 * calling class and method.
 */
package com.priderio.app.smartheadset.android.pwm.log;

import android.util.Log;

import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DebugLog {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static String logFileName = "Log.txt";
    /**
     * Age in days of the one dated log file deleteOldLogs removes; older files are not touched.
     */
    private static int retentionDays = 7;
    private static Boolean logToFile = false;//是否写文件

    /**
     * Removes only the log named for the cutoff date itself, so a day with no writes leaves that
     * day's expiring file in place.
     */
    public static void deleteOldLogs() {
        try {
            String today = dateFormat.format(getCutoffDate());
            AppUtils.ensureDirectory(DeviceConstants.logDir);
            File files = new File(DeviceConstants.logDir, today + logFileName);
            if (files.exists()) {
                files.delete();
            }
        } catch (Exception ex) {
        }
    }


    public static void printErrWithCaller(Object content) {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        // Frame 0 is this method, so frame 1 is the caller whose class and method name prefix the
        // message.
        System.err.println(ste[1].getClassName() + "." + ste[1].getMethodName() + "()==>"
                + content);
    }

    public static void debug(String str) {
        Log.d("pwm", str);
    }

    public static void debug(String tag, String str) {
        // The tag argument is ignored; every message goes under the fixed tag 'pwm'.
        Log.d("pwm", str);
    }

    private static void writeLogFile(String level, String tag, String text) {

        try {
            Date nowTime = new Date();
            String today = dateFormat.format(nowTime);
            String datetime = dateTimeFormat.format(nowTime);
            String logInfo = datetime + "    " + level + "    " + tag + "    " + text
                    + "\n";


            AppUtils.ensureDirectory(DeviceConstants.logDir);
            File logs = new File(DeviceConstants.logDir, today + logFileName);
            // Opened in append mode, so each entry adds to today's file; the entry ends with '\n'
            // and then the platform line separator from newLine.
            FileWriter fw = new FileWriter(logs, true);
            BufferedWriter writer = new BufferedWriter(fw);
            try {
                writer.write(logInfo);
                writer.newLine();
            } finally {
                try {
                    writer.close();
                } finally {
                    fw.close();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        deleteOldLogs();
    }

    private static Date getCutoffDate() {
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int today = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month: on
        // the 3rd, day -4 becomes the 27th of a prior 31-day month.
        cal.set(Calendar.DAY_OF_MONTH, today - retentionDays);
        return cal.getTime();
    }

    public static void printOutWithCaller(Object content) {
        StackTraceElement[] ste = new Throwable().getStackTrace();
        System.out.println(ste[1].getClassName() + "." + ste[1].getMethodName() + "()==>"
                + content);
    }

    public static void writeToFile(String tag, String text) {
        if (logToFile) {
            writeLogFile("LogtoFile", tag, text);
        }
    }

    public static void info(String tag, String text) {
        Log.i(tag, text);
    }

    public static void error(String tag, String text) {
        Log.e(tag, text);
    }

    public static void warn(String tag, String text) {
        Log.w(tag, text);
    }

}
