/*
 * Owns the SQLite file for burn records: it opens a writable connection on demand, turns BurnInfo
 * fields into rows, and runs the table's queries, updates and deletes. createHelper must run
 * before any method that touches the database, because getWritableDb opens the connection through
 * that helper. The connection is cached in a field. The insert, update and delete methods and
 * tableExists close it when they finish. The query methods and createTable leave it open, so a
 * returned cursor stays readable until the caller closes the cursor and then the database. The
 * table name and CREATE TABLE text are static and mutable, so setTableName changes them for every
 * instance in the process.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priderio.app.smartheadset.android.entities.BurnInfo;

/**
 * 烧写数据相关
 */
public class BurnDatabase {
    public static String dbName = "myBurn.db";
    /**
     * Version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing installs,
     * which drops and recreates the table and so discards the stored burns.
     */
    private static int dbVersion = 2;
    public static String tableName = "burn_list";
    public static String columnId = "_id";
    public static String columnName = "burn_name";
    public static String columnHeadset = "headset";
    public static String columnType = "burn_type";
    public static String columnIsReal = "is_real";
    public static String columnTime = "burn_time";
    public static String columnTotalTime = "burn_total_time";
    public static String columnWarnTime = "burn_warn_time";
    public static String columnWarnDate = "burn_warn_date";

    /**
     * Built once when the class loads, from the initial tableName. setTableName rebuilds it, and
     * both onCreate and createTable execute whichever text is current at that moment.
     */
    private static String createTableSql = "CREATE TABLE "+tableName + " ("+columnId + " INTEGER PRIMARY KEY,"+
            columnName+ " TEXT,"+
            columnHeadset+ " TEXT,"+
            columnIsReal+ " INTERGER,"+
            columnType+ " INTERGER,"+
            columnTime+ " LONG,"+
            columnTotalTime+ " LONG,"+
            columnWarnTime + " LONG,"+
            columnWarnDate + " LONG)";
    private String dropTablePrefix = "DROP TABLE ";
    /**
     * Cached writable connection. Null means closed, and getWritableDb reopens it on the next
     * call.
     */
    private SQLiteDatabase database = null;
    private Context context;
    private BurnDbHelper helper= null;

    public BurnDatabase(Context mContext){
        this.context = mContext;
    }


    /**
     * @return 获取写对象
     */
    private SQLiteDatabase getWritableDb(){

        // Returns the cached connection when there is one. Otherwise helper must already exist or
        // this throws a NullPointerException; getWritableDatabase also creates or upgrades the
        // file as needed.
        if(database != null) {
            return database;
        }

        database = helper.getWritableDatabase();

        return database;
    }

    /**
     * @param burn 添加一条烧写记录
     */
    public long insertBurn(BurnInfo burn){
        long id = -1;
        try{
            ContentValues cv = new ContentValues();
            cv.put(BurnDatabase.columnName, burn.getName());
            cv.put(BurnDatabase.columnType, burn.getType());
            cv.put(BurnDatabase.columnHeadset, burn.getHeadset());
            cv.put(BurnDatabase.columnTime, burn.getBurnTime());
            cv.put(BurnDatabase.columnWarnTime, burn.getWarntime());
            cv.put(BurnDatabase.columnWarnDate, burn.getWarnDate());

            // is_real is written inverted: 0 for a real burn and 1 otherwise. BurnDao reads it
            // back with the same mapping.
            if(burn.isReal())
                cv.put(BurnDatabase.columnIsReal, 0);
            else
                cv.put(BurnDatabase.columnIsReal, 1);

            // _id is passed as the null-column hack. insert returns the new row id, or -1 instead
            // of throwing when SQLite rejects the row.
            id = getWritableDb().insert(BurnDatabase.tableName, BurnDatabase.columnId, cv);
            closeDatabase();
        }catch (Exception e){
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 创建sql对象
     */
    public void createHelper() {
        helper = new BurnDbHelper(context);
    }

    /**
     * @param tbName 创建烧写记录表
     */
    public void setTableName(String tbName) {
        // tableName is static, so the new name also applies to other instances and to the helper's
        // onCreate and onUpgrade.
        BurnDatabase.tableName = tbName;

        createTableSql = "CREATE TABLE "+BurnDatabase.tableName + " ("+columnId + " INTEGER PRIMARY KEY,"+
                columnName+ " TEXT,"+
                columnHeadset+ " TEXT,"+
                columnIsReal+ " INTERGER,"+
                columnType+ " INTERGER,"+
                columnTime+ " LONG,"+
                columnTotalTime+ " LONG,"+
                columnWarnTime + " LONG,"+
                columnWarnDate + " LONG)";
    }

    /**
     * @param oName 待更新的烧写名
     * @param burn 更新的烧写信息
     * 更新烧写名为oName的烧写列表的其它烧写信息
     */
    public boolean updateBurnByName(String oName, BurnInfo burn){

        boolean bRet = true;
        try{
            ContentValues cv = new ContentValues();
            cv.put(BurnDatabase.columnName, burn.getName());
            cv.put(BurnDatabase.columnHeadset, burn.getHeadset());
            cv.put(BurnDatabase.columnType, burn.getType());
            cv.put(BurnDatabase.columnTime, burn.getBurnTime());
            cv.put(BurnDatabase.columnWarnTime, burn.getWarntime());
            cv.put(BurnDatabase.columnWarnDate, burn.getWarnDate());
            if(burn.isReal())
                cv.put(BurnDatabase.columnIsReal, 0);
            else
                cv.put(BurnDatabase.columnIsReal, 1);
            // Rows are selected by oName while burn's name is written, so this can rename a
            // record. Returns true only if at least one row changed; any exception yields false.
            bRet = getWritableDb().update(BurnDatabase.tableName, cv, BurnDatabase.columnName + "=?", new String[]{String.valueOf(oName)}) > 0;

            closeDatabase();
        }catch (Exception e){
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * @param id 待更新烧写的id
     * @param burn 更新的烧写信息
     * 更新id为id的烧写列表的其它烧写信息
     */
    public boolean updateBurnById(long id, BurnInfo burn){

        boolean bRet = true;
        try{
            ContentValues cv = new ContentValues();
            cv.put(BurnDatabase.columnName, burn.getName());
            cv.put(BurnDatabase.columnHeadset, burn.getHeadset());
            cv.put(BurnDatabase.columnType, burn.getType());
            cv.put(BurnDatabase.columnTime, burn.getBurnTime());
            cv.put(BurnDatabase.columnWarnTime, burn.getWarntime());
            cv.put(BurnDatabase.columnWarnDate, burn.getWarnDate());
            if(burn.isReal())
                cv.put(BurnDatabase.columnIsReal, 0);
            else
                cv.put(BurnDatabase.columnIsReal, 1);
            // The id is a long, so concatenating it into the where clause yields only digits. An
            // id that matches no row returns false.
            bRet = getWritableDb().update(BurnDatabase.tableName, cv, BurnDatabase.columnId + "=" + id, null) > 0;

            closeDatabase();
        }catch (Exception e){
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 创建烧写表
     */
    public void createTable(){
        try {
            // Unlike the update methods, this leaves the connection open for the next operation.
            getWritableDb().execSQL(createTableSql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param burn 待更新的烧写信息
     * 更新信息为burn的烧写列表的其它烧写信息
     */
    public boolean updateBurn(BurnInfo burn){

        boolean bRet = true;
        try{
            ContentValues cv = new ContentValues();
            cv.put(BurnDatabase.columnName, burn.getName());
            cv.put(BurnDatabase.columnHeadset, burn.getHeadset());
            cv.put(BurnDatabase.columnType, burn.getType());
            cv.put(BurnDatabase.columnTime, burn.getBurnTime());
            cv.put(BurnDatabase.columnWarnTime, burn.getWarntime());
            cv.put(BurnDatabase.columnWarnDate, burn.getWarnDate());
            if(burn.isReal())
                cv.put(BurnDatabase.columnIsReal, 0);
            else
                cv.put(BurnDatabase.columnIsReal, 1);
            // Rows are selected by burn's own name, so this can change every other field but never
            // the name itself.
            bRet = getWritableDb().update(BurnDatabase.tableName, cv, BurnDatabase.columnName + "=?", new String[]{String.valueOf(burn.getName())}) > 0;

            closeDatabase();
        }catch (Exception e){
            bRet = false;
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * @param name 待删除烧写记录的名字
     * @return 删除烧写名字为name的烧写列表
     */
    public boolean deleteBurnByName(String name){

        boolean del = false;
        try{
            // Every row with this name is deleted; the result is true when at least one was.
            del = getWritableDb().delete(BurnDatabase.tableName, BurnDatabase.columnName + "=?", new String[]{String.valueOf(name)}) > 0;

            closeDatabase();
        }catch(Exception e){
            e.printStackTrace();
        }

        return del;
    }

    /**
     * @param name 烧写名字
     * @return 取出名字为name的烧写列表
     */
    public Cursor queryBurnByName(String name){
        Cursor list = null;

        try{
            // distinct is true, so fully identical rows collapse into one. String.valueOf turns a
            // null name into the text "null".
            list = getWritableDb().query(true, BurnDatabase.tableName, new String[]{
                            BurnDatabase.columnId,
                            BurnDatabase.columnName,
                            BurnDatabase.columnHeadset,
                            BurnDatabase.columnIsReal,
                            BurnDatabase.columnType,
                            BurnDatabase.columnTime,
                            BurnDatabase.columnTotalTime,
                            BurnDatabase.columnWarnTime,
                            BurnDatabase.columnWarnDate,
                    }, BurnDatabase.columnName+ "=?", new String[]{String.valueOf(name)}, null, null, null, null);

            if (list != null) {
                // Puts the cursor on its first row so callers can read at once and loop until
                // isAfterLast. The connection stays open for the cursor.
                list.moveToFirst();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        // Null when the query threw; BurnDao treats a null cursor as no result.
        return list;
    }

    /**
     * 关闭数据库
     */
    public void closeDatabase() {
        try{
            if(database != null){
                database.close();
                database = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @return 所有的烧写列表
     */
    public Cursor queryAllBurns(){
        Cursor list = null;

        // There is no try block here, so an SQLite error propagates to the caller instead of
        // producing null.
        list = getWritableDb().query(true, BurnDatabase.tableName, new String[]{
                        BurnDatabase.columnId,
                        BurnDatabase.columnName,
                        BurnDatabase.columnHeadset,
                        BurnDatabase.columnIsReal,
                        BurnDatabase.columnType,
                        BurnDatabase.columnTime,
                        BurnDatabase.columnTotalTime,
                        BurnDatabase.columnWarnTime,
                        BurnDatabase.columnWarnDate
                },
                null, null, null, null, null, null);

        if (list != null) {
            list.moveToFirst();
        }

        return list;
    }

    /**
     * @param headset 烧写耳机名字
     * @return 查询烧写耳机名字是headset的烧写列表
     */
    public Cursor queryBurnByHeadset(String headset){
        Cursor list = null;

        try{
            // The columns are listed in a different order than in the other queries, so values
            // must be read by column name, not by position.
            list = getWritableDb().query(true, BurnDatabase.tableName, new String[]{
                            BurnDatabase.columnId,
                            BurnDatabase.columnName,
                            BurnDatabase.columnHeadset,
                            BurnDatabase.columnType,
                            BurnDatabase.columnTime,
                            BurnDatabase.columnTotalTime,
                            BurnDatabase.columnIsReal,
                            BurnDatabase.columnWarnTime,
                            BurnDatabase.columnWarnDate
                    }, BurnDatabase.columnHeadset+ "=?", new String[]{String.valueOf(headset)}, null, null, null, null);

            if (list != null) {
                list.moveToFirst();
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 创建和升级烧写数据库的帮助类
     */
    private static class BurnDbHelper extends SQLiteOpenHelper{
        BurnDbHelper(Context context){
            super(context, BurnDatabase.dbName, null, BurnDatabase.dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Uses the current static text, so a database file created after setTableName gets its
            // table under the newer name.
            sqLiteDatabase.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // An upgrade drops the table with all its rows and then recreates it empty.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + BurnDatabase.tableName);
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * @param name 表名
     * 判断一个烧写表名为name的表是否存在
     */
    public boolean tableExists(String name) {
        boolean result = false;

        // A null name counts as absent, without opening the database.
        if(name == null){
            return false;
        }

        Cursor cur = null;
        try{
            // count(*) always yields one row, so moveToNext reads the count. Table names are
            // unique in sqlite_master, so the count is 0 or 1.
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cur = getWritableDb().rawQuery(sql, new String[]{name.trim()});

            if(cur.moveToNext()){

                int count = cur.getInt(0);
                if(count > 0){
                    result = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        if(cur != null){
            cur.close();
        }

        // Closes the connection it opened, whatever the result, so the next call reopens it.
        closeDatabase();

        return result;
    }
}
