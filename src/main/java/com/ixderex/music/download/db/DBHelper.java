/*
 * Keeps one SQLite database holding a single download table and serves insert, query, update and
 * delete requests addressed by content URIs. The singleton is built once, and its constructor
 * opens the writable database at once, which runs onCreate or onUpgrade as needed and stores the
 * handle in mDatabase. Each data method maps its URI through the shared UriMatcher and returns
 * null or 0 when the handle is missing or closed. Otherwise it works on TABLE_DOWNLOAD and
 * notifies the content resolver so observers of the URI can refresh. Query results come back
 * wrapped so cross-process window calls reach the underlying cursor.
 */
package com.ixderex.music.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.ixderex.utils.LogUtil;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DownloadDatabaseHelper";

    public static final int DATABASE_VERSION = 2;

    public static final String DATABASE_NAME = "TingMp3DB.db";

    public static final int DOWNLOAD_ITEMS = 0x4;

    public static final int DOWNLOAD_ITEM_ID = 0x5;

    public static final String TABLE_DOWNLOAD = "download";

    /**
     * Maps URIs under authority TingMp3: the path download gives DOWNLOAD_ITEMS and
     * download/<number> gives DOWNLOAD_ITEM_ID. Anything else yields NO_MATCH (-1), which every
     * data method treats as a no-op.
     */
    private static final UriMatcher URI_MATCHER;

    static {
        // uri维护
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI("TingMp3", TABLE_DOWNLOAD, DOWNLOAD_ITEMS);
        URI_MATCHER.addURI("TingMp3", TABLE_DOWNLOAD+ "/#", DOWNLOAD_ITEM_ID);
    }

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed helper
     * to other threads.
     */
    private static volatile DBHelper instance = null;

    private Context mContext;

    /**
     * Writable handle opened by the constructor; it stays null when opening fails, and every data
     * method then returns null or 0.
     */
    private SQLiteDatabase mDatabase = null;

    DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
        mContext = context;
        // Opening here means the database file is created or upgraded when the singleton is built,
        // not on first use.
        openDataBase();
    }

    /**
     * 创建表
     */
    private void createTable(SQLiteDatabase db) {
        try {

            // IF NOT EXISTS keeps a repeated call harmless. _id INTEGER PRIMARY KEY makes the
            // column the row id that insertInternal appends to the content URI.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + "("
                    + " _id INTEGER PRIMARY KEY,"
                    + "_data TEXT ,"
                    + "url TEXT , "
                    + "url_md TEXT ,"
                    + "singer_img TEXT,"
                    + "lyric_url TEXT , "
                    + "track_title TEXT,"
                    + "artist TEXT,"
                    + "album TEXST,"
                    + "file_type INTEGER , "
                    + "postfix TEXT ,"
                    + "total_bytes INTEGER,"
                    + "current_bytes INTEGER, "
                    + "save_path TEXT ,"
                    + "save_name TEXT,"
                    + "file_name TEXT,"
                    + "visibility INTEGER,"
                    + "control INTEGER,"
                    + "status INTEGER,"
                    + "added_time INTEGER,"
                    + "last_mod INTEGER ,"
                    + "scanned INTEGER ,"
                    + "bitrate TEXT ,"
                    + "song_id INTEGER " + ");");

        } catch (SQLException e) {
            LogUtil.d(TAG, "++++couldn't create table in downloads database");
            // Rethrown after logging so the open that triggered onCreate or onUpgrade fails,
            // instead of leaving a database with no table.
            throw e;
        }

    }

    /**
     * 删除表
     */
    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
        } catch (SQLException ex) {
            LogUtil.d(TAG, "++++ouldn't drop table in downloads database");
            throw ex;
        }
    }

    /**
     * Only the first call's context, name and version are used; later calls return the same
     * instance whatever they pass.
     */
    public static DBHelper getInstance(Context context, String db_name, int db_version) {
        if (instance == null) {
            synchronized (DBHelper.class) {
                if (instance == null) {
                    instance = new DBHelper(context, db_name, db_version);
                }
            }
        }
        return instance;
    }

    /**
     * 插入数据库
     */
    private Uri insertInternal(Uri uri, ContentValues contentValues) {
        Uri newUri = null;
        long rowId = 0;
        try {
            int table = URI_MATCHER.match(uri);
            LogUtil.d(TAG, "+++insertInternal,uri:" + uri + ",match:" + table);

            if (mDatabase == null || !mDatabase.isOpen()) {
                return null;
            }
            switch (table) {
                case DOWNLOAD_ITEMS: {
                    // SQLiteDatabase.insert returns -1 on failure, so only a positive id builds
                    // the item URI; for example, id 12 gives the content URI followed by /12.
                    rowId = mDatabase.insert(TABLE_DOWNLOAD, "", contentValues);
                    if (rowId > 0) {
                        newUri = Uri.parse(DBConfig.DownloadItemColumns.getContentUri() + "/" + rowId);
                        // Notifies observers of the new row; insert then notifies the URI the
                        // caller passed as well.
                        mContext.getContentResolver().notifyChange(newUri, null);
                        LogUtil.d(TAG, "+++insert DOWNLOAD_ITEMS,newUri:" + newUri);
                    }
                }
                break;

                default: {
                }
                break;
            }
        } catch (Exception e) {
            // Any exception is swallowed and the method returns null, as if nothing was inserted.
            e.printStackTrace();
        }
        return newUri;
    }

    public void closeDataBase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            try {
                mDatabase.close();
            } catch (Exception e) {
                mDatabase.close();
                LogUtil.e(TAG, "closeDataBase error");
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除数据
     */
    public int delete(Uri uri, String s, String[] as) {
        int count = 0;
        int match = URI_MATCHER.match(uri);
        LogUtil.d(TAG, "+++delete,uri:" + uri);

        if (mDatabase == null || !mDatabase.isOpen()) {
            return count;
        }
        switch (match) {
            case DOWNLOAD_ITEMS: {
                // Deletes every row matching selection s with arguments as, and a null selection
                // removes all rows. Observers are notified even when nothing was deleted, and an
                // item-id URI falls to default and deletes nothing.
                count = mDatabase.delete(TABLE_DOWNLOAD, s, as);
                mContext.getContentResolver().notifyChange(uri, null);
            }
            break;

            default: {

            }
            break;
        }

        return count;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        closeDataBase();
    }

    /**
     * 插入数据具体实现
     */
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri newUri = insertInternal(uri, contentValues);
        if (newUri != null) {
            // Only a successful insert notifies here, so a failed or unmatched insert raises no
            // change event.
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return newUri;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        LogUtil.d(TAG, "+++DatabaseHelper create new database!!!");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, "+++updateDatabase,fromVersion:" + oldVersion + ",toVersion:" + newVersion);
        // Every version change, for example 1 to 2, discards all stored downloads and recreates an
        // empty table.
        dropTable(db);
        createTable(db);
    }

    public void openDataBase() {

        try {
            // getWritableDatabase runs onCreate or onUpgrade on first open; both caught failure
            // types leave mDatabase null.
            mDatabase = DBHelper.this.getWritableDatabase();
            LogUtil.d(TAG, "+++DatabaseHelper open database!!!");
        } catch (IllegalStateException e) {
            // Database open failure
            mDatabase = null;
        } catch (SQLiteException e) {
            // Database open failure
            mDatabase = null;
        }
    }

    /**
     * 获取数据
     */
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int table = URI_MATCHER.match(url);
        LogUtil.d(TAG, "+++query,url:" + url + ",table:" + table);
        SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        if (mDatabase == null || !mDatabase.isOpen()) {
            return null;
        }
        // Only the collection URI is queried; an item-id URI returns null.
        switch (table) {
            // downloads表
            case DOWNLOAD_ITEMS:
                String orderBy;
                // A null or empty sortOrder falls back to newest first by added_time.
                if (sortOrder == null || sortOrder.length() == 0) {
                    orderBy = "added_time DESC";
                } else {
                    orderBy = sortOrder;
                }
                sqlBuilder.setTables(TABLE_DOWNLOAD);
                if (selectionArgs != null) {
                    for (int i = 0, length = selectionArgs.length; i < length; i++) {
                        LogUtil.d(TAG, "query string selectionArgs: " + selectionArgs[i]);
                    }
                }
                cursor = sqlBuilder.query(mDatabase, projectionIn, selection, selectionArgs, null, null, orderBy, null);
                if (cursor != null) {
                    // Wrapped so the result also implements CrossProcessCursor.
                    cursor = new ReadOnlyCursorWrapper(cursor);
                }
                break;

            default: {
            }
            break;
        }
        return cursor;
    }

    /**
     * 更新数据
     */
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        int count = 0;
        int match = URI_MATCHER.match(uri);
        LogUtil.d(TAG, "+++update,uri:" + uri + ",match:" + match);
        if (mDatabase == null || !mDatabase.isOpen()) {
            return count;
        }
        switch (match) {
            case DOWNLOAD_ITEMS: {
                if (contentvalues.size() > 0) {
                    try {
                        // Exceptions here are caught and reported as 0 rows updated.
                        count = mDatabase.update(TABLE_DOWNLOAD, contentvalues, s, as);
                    } catch (Exception e) {
                        e.printStackTrace();
                        count = 0;
                    }
                }
                // Observers are notified even when contentvalues is empty and no update ran.
                mContext.getContentResolver().notifyChange(uri, null);
            }
            break;

            case DOWNLOAD_ITEM_ID: {
                String where = "_id = " + Long.parseLong(uri.getPathSegments().get(1));
                if (contentvalues.size() > 0) {
                    LogUtil.d(TAG, "+++DOWNLOAD_ITEM_ID,update ,mywhere:" + where);
                    count = mDatabase.update(TABLE_DOWNLOAD, contentvalues, where, null);
                }
                mContext.getContentResolver().notifyChange(uri, null);
            }
            break;

            default: {
                LogUtil.d(TAG, "++unknown uri!");
            }
            break;
        }

        return count;
    }

    /**
     * Forwards window filling, window access and moves to the wrapped cursor so cross-process
     * callers use its CursorWindow; other calls go through CursorWrapper.
     */
    private class ReadOnlyCursorWrapper extends CursorWrapper implements CrossProcessCursor {

        public ReadOnlyCursorWrapper(Cursor cursor) {
            super(cursor);
            // The cast throws ClassCastException if the given cursor is not a CrossProcessCursor.
            mCursor = ((CrossProcessCursor) (cursor));
        }

        @Override
        public void fillWindow(int position, CursorWindow window) {
            mCursor.fillWindow(position, window);
        }

        @Override
        public CursorWindow getWindow() {
            return mCursor.getWindow();
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return mCursor.onMove(oldPosition, newPosition);
        }

        private CrossProcessCursor mCursor;
    }

}
