/*
 * Stores and reads headset records through HeadsetDatabase, keyed by headset name, and turns
 * cursor rows into HeadsetInfo objects. The constructor prepares the database wrapper and creates
 * the headset table when it is missing; later calls reach it through getDatabase. Each method runs
 * a query, counts or walks the cursor, writes where needed, then closes the cursor and the
 * database. addHeadsetIfAbsent and saveHeadset discard exceptions without logging, so their
 * failures show only as -1 or an unchanged table.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.priderio.app.smartheadset.android.entities.HeadsetInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 耳机相关方法
 */
public class HeadsetDao {
    private Context context;
    private HeadsetDatabase database;

    /**
     * 构造函数，初始化耳机信息
     */
    public HeadsetDao(Context context) {
        this.context = context;
        initDatabase();
    }

    /**
     * 初始化数据库
     */
    private void initDatabase() {
        try {
            if (database == null) {
                database = new HeadsetDatabase(context);
                database.createHelper();
            }

            // Re-applying the name rebuilds HeadsetDatabase's static CREATE TABLE text before
            // createTable may use it.
            database.setTableName(HeadsetDatabase.tableName);
            if (!database.tableExists(HeadsetDatabase.tableName)) {
                //创建
                database.createTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param headset 添加耳机信息，只有当列表中不存在以该耳机名命名的耳机时才添加
     */
    public long addHeadsetIfAbsent(HeadsetInfo headset) {
        if (headset != null) {
            long id = -1;
            // Presence is decided by headset name only; an existing row keeps its other fields
            // untouched.
            Cursor cursor = getDatabase().queryHeadsetByName(headset.getHeadsetName());
            if (cursor != null) {
                try {
                    if (cursor.getCount() <= 0) {
                        id = getDatabase().insertHeadset(headset);
                    }

                } catch (Exception e) {

                }
            }
            if (cursor != null) {
                cursor.close();
            }

            getDatabase().closeDatabase();
            // Returns the new row id after an insert, otherwise -1.
            return id;
        }
        return -1;
    }

    /**
     * 获取耳机信息数据库对象
     */
    public synchronized HeadsetDatabase getDatabase() {
        if (database == null) {
            initDatabase();
        }
        return database;
    }


    /**
     * @param mcuid 待加载耳机的mcuid
     * @return 加载符合条件的耳机列表对象
     */
    public List<HeadsetInfo> loadHeadsetsByMcuid(String mcuid) {

        // A list is always returned; it is empty when nothing matches or the query failed.
        List<HeadsetInfo> headsetlist = new ArrayList<>();

        // mcuid is not checked for null; the query turns a null into the text "null".
        Cursor cursor = getDatabase().queryHeadsetByMcuid(mcuid);
        if (cursor != null) {
            try {
                if (cursor.getCount() >= 0) {
                    while (!cursor.isAfterLast()) {
                        HeadsetInfo aHeadset = new HeadsetInfo();

                        aHeadset.setHeadsetName(cursor.getString(cursor.getColumnIndex(HeadsetDatabase.columnHeadsetName)));
                        aHeadset.setBurnName(cursor.getString(cursor.getColumnIndex(HeadsetDatabase.columnBurnName)));
                        aHeadset.setEqName(cursor.getString(cursor.getColumnIndex(HeadsetDatabase.columnEqName)));
                        aHeadset.setmMcuid(cursor.getString(cursor.getColumnIndex(HeadsetDatabase.columnMcuid)));
                        // headset_is_real uses 1 for real and 0 for not real, the opposite of the
                        // burn table's is_real encoding.
                        if (cursor.getInt(cursor.getColumnIndex(HeadsetDatabase.columnIsReal)) == 0)
                            aHeadset.setReal(false);
                        else
                            aHeadset.setReal(true);

                        headsetlist.add(aHeadset);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();

        getDatabase().closeDatabase();
        return headsetlist;
    }

    /**
     * @param headset 耳机信息
     * 新增或更新一条耳机记录
     */
    public void saveHeadset(HeadsetInfo headset) {

        if (headset != null) {
            // Insert or update is chosen by headset name, and updateHeadset matches rows by that
            // same name. A null cursor from a failed query falls through to insert.
            Cursor cursor = getDatabase().queryHeadsetByName(headset.getHeadsetName());
            try {
                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        getDatabase().insertHeadset(headset);
                    } else
                        getDatabase().updateHeadset(headset);
                } else
                    getDatabase().insertHeadset(headset);
            } catch (Exception e) {

            }
            if (cursor != null)
                cursor.close();

            getDatabase().closeDatabase();
        }
    }

}
