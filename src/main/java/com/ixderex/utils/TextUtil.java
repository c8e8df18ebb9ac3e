package com.ixderex.utils;

/**
 * 字符串工具
 */
public class TextUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Trimmed text for a request parameter; null becomes "".
     */
    public static String trimStrs(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Drops one comma left at the end of a comma-joined list; an empty list stays empty.
     */
    public static void dropTrailingComma(StringBuilder list) {
        if (list.length() > 0 && list.charAt(list.length() - 1) == ',') {
            list.setLength(list.length() - 1);
        }
    }
}
