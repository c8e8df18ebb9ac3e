/*
 * Gives static access to the log SQLite database through one shared writable handle, reopened via
 * LogDbHelper when it is missing or closed. Callers insert rows, delete every row, or read back
 * the action and data columns; the returned Cursor belongs to the caller.
 */
package com.ixderex.music.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LogDatabaseHelper {
    private static String DB_NAME = "97ting_log.db";
    private static final int DB_VERSION = 1;
    private static SQLiteDatabase mDb = null;
    /**
     * A closed handle is replaced rather than reused, so calls still work after the database is
     * closed elsewhere.
     */
    private static SQLiteDatabase getDB(Context context) {
        if (mDb == null || !mDb.isOpen()) {
            LogDbHelper helper = new LogDbHelper(context, DB_NAME, DB_VERSION);
            mDb = helper.getWritableDatabase();
        }
        return mDb;
    }

    public static void clearLog(Context context) {
        SQLiteDatabase db = getDB(context);
        String sqls = "delete from logdatas";
        db.execSQL(sqls);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the keys in values must match
     * LogDbHelper's column names.
     */
    public static long insertLog(Context context, ContentValues values) {
        SQLiteDatabase db = getDB(context);
        return db.insert(LogDbHelper.TABLE_LOG_DATAS, null, values);
    }

    public static Cursor queryAllLog(Context context) {
        SQLiteDatabase db = getDB(context);
        String[] selectColumns = new String[] { LogDbHelper.LOG_COLOMN_ACTION,
                LogDbHelper.LOG_COLOMN_DATA };
        /**
         * query all logs
         */
        String selection = null;
        String[] selectArgs = null;
        String orderBy = null;
        String groupBy = null;
        // With all these arguments null, every row is returned unordered, limited to the action
        // and log_data columns, so _id and added_time are not read.
        Cursor cursor = db.query(LogDbHelper.TABLE_LOG_DATAS, selectColumns,
                selection, selectArgs, groupBy, null, orderBy);
        return cursor;
    }

}
