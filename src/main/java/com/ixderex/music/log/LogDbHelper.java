/*
 * Defines the one logdatas table (_id, added_time, action, log_data) and has SQLiteOpenHelper
 * create it when the database is first opened. Any version upgrade drops and recreates the table,
 * so stored log rows are discarded.
 */
package com.ixderex.music.log;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixderex.utils.LogUtil;

class LogDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "LogDbHelper";

    public static final String TABLE_LOG_DATAS = "logdatas";
    public static final String LOG_COLOMN_ACTION = "action";
    public static final String LOG_COLOMN_DATA = "log_data";
    public static final String LOG_COLOMN_TIME = "added_time";

    public LogDbHelper(final Context context,
                           String dbName,
                           int version) {
        // A null factory gives default cursors; the name and version come from LogDatabaseHelper.
        super(context, dbName, null, version);
    }

    /**
     * Creates database the first time we try to open it.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        LogUtil.d(TAG, "+++DatabaseHelper create new database!!!");
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS lets createTable run without error when the table is already present.
            // An INTEGER PRIMARY KEY _id is filled by SQLite with the row id when an insert omits
            // it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOG_DATAS + "( "
                       + "_id INTEGER PRIMARY KEY, "
                       + LOG_COLOMN_TIME + " INTEGER, "
                       + LOG_COLOMN_ACTION + " TEXT, "
                       + LOG_COLOMN_DATA + " TEXT);");
       } catch (SQLException ex) {
            LogUtil.d(TAG, "++++couldn't create table in downloads database");
            // Rethrown so that opening the database fails instead of going on without the table.
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_DATAS);
        } catch (SQLException ex) {
            LogUtil.d(TAG, "++++ouldn't drop table in downloads database");
            throw ex;
        }
    }

    /**
     * Dropping before creating replaces the old schema entirely, at the cost of every stored row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        LogUtil.d(TAG, "+++updateDatabase,fromVersion:" + oldV + ",toVersion:" + newV);
        dropTable(db);
        createTable(db);
    }
}
