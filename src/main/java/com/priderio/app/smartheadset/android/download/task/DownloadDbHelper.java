/*
 * Opens the SQLite database "filedownloader" at version 1 and, on first creation, makes the
 * downloadinfo table with one row per download task.
 */
package com.priderio.app.smartheadset.android.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {

    private static final int version = 1;
    private static final SQLiteDatabase.CursorFactory cursorFactory = null;

    public DownloadDbHelper(Context applicationContext) {
        super(applicationContext, "filedownloader", cursorFactory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except id is VARCHAR, including fileSize and downLoadSize, so callers
        // convert sizes to and from text.
        String sql = "CREATE TABLE IF NOT EXISTS downloadinfo " +
                "(id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
                "userID VARCHAR, " +
                "taskID VARCHAR, " +
                "url VARCHAR, " +
                "filePath VARCHAR, " +
                "fileName VARCHAR, " +
                "fileSize VARCHAR, " +
                "downLoadSize VARCHAR )";

        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
