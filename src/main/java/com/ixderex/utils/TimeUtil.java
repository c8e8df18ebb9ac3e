package com.ixderex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtil {

    /**
     * Milliseconds of text read with pattern in the default time zone, or 0 when text is empty or
     * does not match.
     */
    public static long parse(String text, String pattern) {
        if (TextUtil.isEmpty(text)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
