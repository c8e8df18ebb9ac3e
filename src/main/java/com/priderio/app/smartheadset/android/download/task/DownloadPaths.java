/*
 * Builds download locations under one fixed user folder inside the filedownloader root, cleans
 * file names of characters that paths cannot hold, and turns task ids into short hex keys.
 */
package com.priderio.app.smartheadset.android.download.task;

import com.priderio.app.smartheadset.android.utils.DeviceConstants;

/**
 * 下载主文件夹
 */
public class DownloadPaths {

    /**
     * Joined to externalRootDir with no separator, so the result depends on that value ending in
     * one.
     */
    public static final  String downloadRoot = DeviceConstants.externalRootDir + "filedownloader";
    /**
     * 用户的文件夹
     */
    private static String userFolder = "luffy";
    /**
     * 文件下载时的临时文件夹
     */
    private static String fileTempDir = downloadRoot + "/" + userFolder + "/FILETEMP";
    /**
     * 临时文件夹
     */
    private static String tempDirectory = downloadRoot + "/" + userFolder + "/TEMPDir";

    /**
     * Characters stripped from file names by removeIllegalChars.
     */
    private static final String[] illegalChars = {
        "/", "\\", "*", "?",
        "<", ">", "\"", "|"
    };
    
    public static String getFileTempDir() {
        return fileTempDir;
    }

    /**
	 * 去掉系统非法字符
	 */
	public static String removeIllegalChars(String fileName) {
		// Null is returned unchanged; "a/b?.mp3" becomes "ab.mp3".
		String result = fileName;

		if (fileName != null) {
			for (String c : illegalChars) {
				if (result.contains(c)) {
					result = result.replace(c, "");
				}
			}
		}

		return result;
	}

    public static String getTempDirectory() {
        return tempDirectory;
    }

    /**
     * Where a task's file is saved when its caller gives no path.
     */
    public static String getDownloadDir() {
        return downloadRoot + "/" + userFolder;
    }

    /**
     * A file-name-safe key for a task id.
     */
    public static String hashId(String id) {
        // Hex of String.hashCode: "a" hashes to 97 and gives "61", and negative hashes give eight
        // digits, such as "ffffffff" for -1. Different ids can share a key, and a null id throws.
        return Integer.toHexString(id.hashCode());
    }
}
