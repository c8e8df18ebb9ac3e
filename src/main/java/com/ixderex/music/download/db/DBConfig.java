package com.ixderex.music.download.db;

import android.net.Uri;

/**
 * Uris of the download database (DBHelper routes them to its tables).
 */
public class DBConfig {

    private static final String AUTHORITY = "TingMp3";

    public static final class DownloadItemColumns {

        /**
         * content://TingMp3/download, the download table; a row is this plus "/" and its _id.
         */
        public static Uri getContentUri() {
            return Uri.parse("content://" + AUTHORITY + "/" + DBHelper.TABLE_DOWNLOAD);
        }
    }
}
