/*
 * Holds the shared string encoding, and loading the class turns on debug logging.
 */
package com.ixderex.music;

import com.ixderex.utils.LogUtil;

public class Config {
    
    // string encoding
    public static String ENCODING = "UTF-8";

    static {
        LogUtil.setDebugMode(true);
    }
}
