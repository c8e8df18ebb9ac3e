/*
 * Owns the SQLite file for headset records: it opens a writable connection on demand, turns
 * HeadsetInfo fields into rows, and runs the table's queries and updates. createHelper must be
 * called first, because getWritableDb opens the connection through that helper. insertHeadset,
 * updateHeadset and tableExists close the cached connection when done. The two query methods keep
 * it open for the cursor they return, and createTable leaves it open too. The table name and
 * CREATE TABLE text are static and shared by every instance.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priderio.app.smartheadset.android.entities.HeadsetInfo;

/**
 * 耳机数据相关
 */
public class HeadsetDatabase {
    public static String dbName = "myHeadset.db";
    /**
     * Raising this version makes onUpgrade run, which drops the headset table and recreates it
     * empty.
     */
    private static int dbVersion = 2;

    public static String tableName = "headset_list";
    public static String columnId = "_id";
    public static String columnHeadsetName = "headset_name";
    public static String columnBurnName = "headset_burn_name";
    public static String columnMcuid = "headset_mcuid";
    public static String columnEqName = "headset_eq_name";
    public static String columnIsReal = "headset_is_real";

    /**
     * Built when the class loads from the initial tableName; setTableName rebuilds it.
     */
    private static String createTableSql = "CREATE TABLE " + tableName + " (" + columnId + " INTEGER PRIMARY KEY," +
            columnHeadsetName + " TEXT," +
            columnBurnName + " TEXT," +
            columnMcuid + " TEXT," +
            columnEqName + " TEXT," +
            columnIsReal + " INTEGER)";

    private String dropTablePrefix = "DROP TABLE ";
    /**
     * Cached writable connection. Null means closed, and getWritableDb reopens it.
     */
    private SQLiteDatabase database = null;
    private Context context;
    private HeadsetDbHelper helper = null;

    public HeadsetDatabase(Context mContext) {
        this.context = mContext;
    }


    /**
     * 获取写对象，没有则初始化
     */
    private SQLiteDatabase getWritableDb() {

        // Returns the cached connection when there is one; otherwise helper must already be set by
        // createHelper, or this throws a NullPointerException.
        if (database != null) {
            return database;
        }

        database = helper.getWritableDatabase();

        return database;
    }

    /**
     * @param headset 添加一条headset记录
     */
    public long insertHeadset(HeadsetInfo headset) {
        long id = -1;
        try {
            ContentValues cv = new ContentValues();
            cv.put(HeadsetDatabase.columnHeadsetName, headset.getHeadsetName());
            cv.put(HeadsetDatabase.columnBurnName, headset.getBurnName());
            cv.put(HeadsetDatabase.columnMcuid, headset.getmMcuid());
            cv.put(HeadsetDatabase.columnEqName, headset.getEqName());
            // 1 marks a real headset and 0 a headset that is not real.
            if (headset.isReal())
                cv.put(HeadsetDatabase.columnIsReal, 1);
            else
                cv.put(HeadsetDatabase.columnIsReal, 0);

            // insert returns the new row id, or -1 when SQLite rejects the row.
            id = getWritableDb().insert(HeadsetDatabase.tableName, HeadsetDatabase.columnId, cv);
            closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 创建sql对象
     */
    public void createHelper() {
        helper = new HeadsetDbHelper(context);
    }

    /**
     * @param tbName 创建headset记录表
     */
    public void setTableName(String tbName) {
        HeadsetDatabase.tableName = tbName;

        createTableSql = "CREATE TABLE " + HeadsetDatabase.tableName + " (" + columnId + " INTEGER PRIMARY KEY," +
                columnHeadsetName + " TEXT," +
                columnBurnName + " TEXT," +
                columnMcuid + " TEXT," +
                columnEqName + " TEXT," +
                columnIsReal + " INTEGER)";
    }

    /**
     * @param name 要查询headset的名字
     * 查询名字为name的headset信息
     */
    public Cursor queryHeadsetByName(String name) {
        Cursor list = null;

        try {
            // distinct is true. String.valueOf turns a null name into the text "null".
            list = getWritableDb().query(true, HeadsetDatabase.tableName, new String[]{
                            HeadsetDatabase.columnId,
                            HeadsetDatabase.columnHeadsetName,
                            HeadsetDatabase.columnBurnName,
                            HeadsetDatabase.columnMcuid,
                            HeadsetDatabase.columnEqName,
                            HeadsetDatabase.columnIsReal
                    }, HeadsetDatabase.columnHeadsetName + "=?", new String[]{String.valueOf(name)}, null,
                    null, null, null);

            if (list != null) {
                list.moveToFirst();
            }

        } catch (Exception ex) {

        }
        // Null when the query threw; the exception is discarded without logging. Otherwise the
        // cursor sits on its first row, with the connection still open.
        return list;
    }

    /**
     * 创建headset表
     */
    public void createTable() {
        try {
            getWritableDb().execSQL(createTableSql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param headset 耳机对象
     * @return boolean 是否更新成功
     */
    public boolean updateHeadset(HeadsetInfo headset) {

        boolean bRet = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put(HeadsetDatabase.columnHeadsetName, headset.getHeadsetName());
            cv.put(HeadsetDatabase.columnBurnName, headset.getBurnName());
            cv.put(HeadsetDatabase.columnMcuid, headset.getmMcuid());
            cv.put(HeadsetDatabase.columnEqName, headset.getEqName());
            if (headset.isReal())
                cv.put(HeadsetDatabase.columnIsReal, 1);
            else
                cv.put(HeadsetDatabase.columnIsReal, 0);
            // Rows are matched by the headset's own name, so the name itself cannot change this
            // way. The result is true only when at least one row changed.
            bRet = getWritableDb().update(HeadsetDatabase.tableName, cv, HeadsetDatabase.columnHeadsetName +
                    "=?", new String[]{String.valueOf(headset.getHeadsetName())}) > 0;

            closeDatabase();
        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * @param mcuid 要查询headset的mcuid
     * 查询mcuid为mcuid的headset信息
     */
    public Cursor queryHeadsetByMcuid(String mcuid) {
        Cursor list = null;

        try {
            list = getWritableDb().query(true, HeadsetDatabase.tableName, new String[]{
                            HeadsetDatabase.columnId,
                            HeadsetDatabase.columnHeadsetName,
                            HeadsetDatabase.columnBurnName,
                            HeadsetDatabase.columnMcuid,
                            HeadsetDatabase.columnEqName,
                            HeadsetDatabase.columnIsReal
                    }, HeadsetDatabase.columnMcuid + "=?", new String[]{String.valueOf(mcuid)}, null,
                    null, null, null);

            if (list != null) {
                // Leaves the cursor on its first row, or after the last one when nothing matched,
                // so callers loop until isAfterLast.
                list.moveToFirst();
            }

        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * 关闭数据库
     */
    public void closeDatabase() {
        try {
            if (database != null) {
                database.close();
                database = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建和升级耳机数据库的帮助类
     */
    private static class HeadsetDbHelper extends SQLiteOpenHelper {
        HeadsetDbHelper(Context context) {
            super(context, HeadsetDatabase.dbName, null, HeadsetDatabase.dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Runs whichever CREATE TABLE text is current, including a name set through
            // setTableName.
            sqLiteDatabase.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // An upgrade drops the table with all its rows, then recreates it empty.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + HeadsetDatabase.tableName);
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * @param name 表名
     * 判断表名为name的表是否存在
     */
    public boolean tableExists(String name) {
        boolean result = false;

        if (name == null) {
            return false;
        }

        Cursor cur = null;
        try {
            // count(*) always returns one row holding 0 or 1 for a single table name.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cur = getWritableDb().rawQuery(sql, new String[]{name.trim()});

            if (cur.moveToNext()) {

                int count = cur.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cur != null) {
            cur.close();
        }

        // Closes the connection whatever the result, so the next operation reopens it.
        closeDatabase();

        return result;
    }
}
