/*
 * Stores song records (name, full name, file path, beat value, singer, album, picture, song id and
 * online address) in one SQLite table, created and upgraded by the nested SQLiteOpenHelper.
 * openHelper must run before any method that reaches getDatabase, since the helper field starts
 * null. The writable handle is opened lazily and cached; insert, delete and tableExists close it
 * afterwards, while the two query methods leave it open so their returned cursors can still be
 * read. The table name and its CREATE statement are static, so setTableName changes them for every
 * instance and for the helper's onCreate and onUpgrade.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priderio.app.smartheadset.android.entities.MusicInfo;

//******************************************************************************
public class MusicDatabase   // 歌曲库数据库处理
{
    
    /**
     * Integer primary key of each row; insertMusic also passes it to insert as the column SQLite
     * may fill with NULL when no values are given.
     */
    public static String idColumn = "_id";
    public static String nameColumn = "music_name";        // 歌曲名称
    public static String fullNameColumn = "music_fullname";        // 歌曲全名
    public static String pathColumn = "music_path";        // 歌曲路径
    public static String bpmColumn = "music_bpm";            // 歌曲节拍
    public static String singerColumn = "music_singer";        // 歌手
    public static String albumColumn = "music_album";          // 专辑名称
    public static String picColumn = "music_pic";            // 专辑图片
    public static String midColumn = "music_mid";            // 歌曲id
    public static String urlColumn = "music_url";            // 歌曲在线地址
    public static String databaseName = "myMusic.db";
    public static String tableName = "music_list";

    /**
     * Raising this number makes the helper's onUpgrade drop the current table with all its rows
     * and create it again empty.
     */
    private static int databaseVersion = 2;

    // 创建数据表mMusicDatabase的SQL语名，首次建库时执行

    private static String createTableSql = "CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY," + nameColumn + " TEXT," + singerColumn + " TEXT," + albumColumn + " TEXT,"  + midColumn + " INTERGER," + picColumn + " TEXT,"+ urlColumn + " TEXT,"+fullNameColumn + " TEXT," + pathColumn + " TEXT," + bpmColumn + " INTERGER)";

    // 更新数据表mMusicDatabase的SQL语名
    private String dropTableSql = "DROP TABLE ";

    /**
     * Kept only so openHelper can build the helper later.
     */
    private Context context;
    /**
     * Cached writable handle; null means closed, and closeDatabase resets it so the next
     * getDatabase reopens.
     */
    private SQLiteDatabase database = null;

    // 该类负责建立SQLite数据库和建立数据表
    private MusicDatabaseHelper dbHelper = null;

    // 构造函数
    // ----------------------------------------
    public MusicDatabase(Context context) {
        this.context = context;

    } // end of MusicDatabase()
    
    // --------------------------------------------
    private SQLiteDatabase getDatabase() {
        // Throws a NullPointerException when openHelper has not been called yet, because dbHelper
        // is still null.
        if (database != null) {
            return database;
        } else {
            database = dbHelper.getWritableDatabase();
        }
        return database;

    } // end of getDatabase

    // 插入一条记录
    public long insertMusic(MusicInfo entry) {
        // Stays -1 when building the values or the insert throws; SQLiteDatabase.insert itself
        // also returns -1 on a failed insert.
        long rowId = -1;
        try {
            ContentValues values = new ContentValues();

            values.put(nameColumn, entry.getMusicName());
       
            values.put(pathColumn, entry.getSavePath());
          
            values.put(fullNameColumn, entry.getMusicFullname());  
            
            values.put(bpmColumn, entry.getBpm());
            
            values.put(singerColumn, entry.getMusicSinger());
            
            values.put(albumColumn, entry.getAlbum());
            
            values.put(midColumn, entry.getId());
            
            values.put(picColumn, entry.getPicUrl());
            
            values.put(urlColumn, entry.getMusicUrl());

            // Passing idColumn as the null-column hack lets an empty ContentValues still insert a
            // row, with NULL in _id.
            rowId = getDatabase().insert(tableName, idColumn, values);

            // Closed after every insert, so each insert opens the database again.
            closeDatabase();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return rowId;

    } // end of insertMusic

    /**
     * Only builds the helper; the database file is not opened until getDatabase first runs.
     */
    public void openHelper()
    {
  

        // 建立SQLite数据库
        dbHelper = new MusicDatabaseHelper(context);

    } // end of openHelper()
    
    /**
     * Changes the static table name for all instances but does not create the table; call
     * createTable afterwards, which fails harmlessly with a printed SQLException when the table
     * already exists. The new statement has the same columns, in a different order.
     */
    public void setTableName(String name) {
        tableName = name;
        // 创建数据表mMusicDatabase的SQL语名，首次建库时执行
        createTableSql = "CREATE TABLE " + tableName + " (" + idColumn + " INTEGER PRIMARY KEY," + nameColumn + " TEXT," + singerColumn + " TEXT," + fullNameColumn + " TEXT,"  + albumColumn + " TEXT,"  + midColumn + " INTERGER,"+ urlColumn + " TEXT," + picColumn + " TEXT," + pathColumn + " TEXT," + bpmColumn + " INTERGER)";
    }
    
    public void createTable()
    {
        try {
            // Leaves the handle open, unlike insert and delete.
            getDatabase().execSQL(createTableSql);

        } catch (SQLException e) {

            e.printStackTrace();
        }

    } // end of createTable()
    
    // 按代码删除一条记录
    // ----------------------------------------------
    public boolean deleteMusic(String musicName) {
        boolean retVal = false;
        try {
            // Removes every row with this name, not just one. A null name becomes the text "null"
            // through String.valueOf, so it matches only rows literally named that.
            int count = getDatabase().delete(tableName, nameColumn + "=?", new String[] { String.valueOf(musicName) });
            retVal = (count > 0);
            closeDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;

    } // end of delete()
    
    
    // ----------------------------------------------
    public Cursor queryMusic(String musicName)
    {
        // Returned as null when the query throws, since that exception is swallowed without
        // logging.
        Cursor cursor = null;

        try {
            String SQL;
            
            SQL = nameColumn + "=?";

            // Distinct query on the same ten columns that queryAllMusic reads.
            cursor = getDatabase().query(true, tableName, new String[] { idColumn, nameColumn,singerColumn,fullNameColumn,picColumn,albumColumn,midColumn,urlColumn,pathColumn,bpmColumn },                  
                    SQL,

                    /*selectionArgs*/
                    new String[] { String.valueOf(musicName) },

                    /*groupBy*/
                    null,

                    /*having*/
                    null,

                    /*orderBy*/
                    null,

                    /*limit*/
                    null);

            // moveToFirst already places the cursor on the first row, so a caller that starts with
            // moveToNext skips that row.
            if (null != cursor) {
                // 必需遍历一次，不然cursor为空。
                cursor.moveToFirst();
            }

        } catch (Exception e) {
        }

        return cursor;

    }
    
    public void closeDatabase()
    {
        try {
            if (null != database) {
                database.close();
                database = null;
            }

        } catch (Exception e) {

            e.printStackTrace();
        } // end of try

    }
    
    /**
     * Not wrapped in try, so a failed query throws to the caller, unlike queryMusic which returns
     * null.
     */
    public Cursor queryAllMusic() {
        // 按指定条件查询，返回cursor对像。
        Cursor cursor = getDatabase().query(true,
                tableName,new String[] { idColumn, nameColumn,singerColumn,fullNameColumn,picColumn,albumColumn,midColumn,urlColumn,pathColumn,bpmColumn  }, 
                
                /*selection*/
                null,
                
                /*selectionArgs*/
                null,
                
                 /*groupBy*/
                null,
                
                 /*having*/
                null,
                
                 /*orderBy*/
                 null,
                 
                 /*limit*/
                 null);
        
        if (null != cursor) {
            // 一定要遍历cursor，不然cursor为空。
            cursor.moveToFirst();
        }
                

        return cursor;

    } // end of queryAllMusic
    
    // ----------------------------------------
    public boolean tableExists(final String tableName)
    {
        
        boolean retVal = false;

        // A null name returns false without opening the database.
        if (null == tableName) {
            return retVal;
        }

        Cursor cursor = null;

        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";

            // Surrounding spaces are trimmed, so " music_list " finds music_list.
            cursor = getDatabase().rawQuery(sql, new String[] { tableName.trim() });

            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    retVal = true;
                }
            }

        } catch (Exception e) {
             e.printStackTrace();
        }

        if (null != cursor) {
            cursor.close();
        }

        // Closes the shared handle on every path, so the next access reopens it.
        closeDatabase();

        return retVal;

    } // end of tableExists

    

    // 负责建立和更新SQLite数据库和表
    // -------------------------------------------
    private static class MusicDatabaseHelper extends SQLiteOpenHelper {

        // 构造函数
        // ----------------------------------------
        MusicDatabaseHelper(Context context) {
            super(context, databaseName, null, databaseVersion);

        } // end of MusicDatabaseHelper()

        // 初始化时，建立数据表
        // ----------------------------------------
        @Override
        public void onCreate(SQLiteDatabase db)
        {

            // 只在首次初始化时，建立数据表
            db.execSQL(createTableSql);

        } // end of onCreate()

        // 更新函数，删库重建
        // ----------------------------------------
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

            // Drops only the table named at that moment; tables made earlier through setTableName
            // under other names are kept.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);

            onCreate(db);

        } // end of onUpgrade()

    } // end of MusicDatabaseHelper

} // end of class MusicDatabase
