/*
 * Stores and reads burn records through BurnDatabase, turning cursor rows into BurnInfo objects
 * and BurnInfo objects into inserts and updates. The constructor prepares the database wrapper and
 * creates the burn table when it is missing. Every later call reaches that wrapper through
 * getDatabase. Reading methods take a cursor from a BurnDatabase query, which is already on its
 * first row, walk or count it, close it, and then close the database. Write methods hand the work
 * to BurnDatabase, whose insert, update and delete methods close the connection themselves. Errors
 * are printed and become -1, false or an empty list, except in loadAllBurns, where a failing query
 * is thrown to the caller.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.priderio.app.smartheadset.android.entities.BurnInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 烧写列表相关方法，新增，删除，获取列表等
 */
public class BurnDao {
    private Context context;
    /**
     * Built once in initDatabase and kept for the DAO's lifetime; only its SQLite connection is
     * opened and closed around each operation.
     */
    private BurnDatabase database;

    /**
     * 构造函数，初始化烧写信息
     */
    public BurnDao(Context context){
        this.context = context;
        initDatabase();
    }

    /**
     * 初始化数据库
     */
    private void initDatabase() {
        try {
            if(database == null){
                database = new BurnDatabase(context);
                database.createHelper();
            }

            // Re-applying the current table name rebuilds BurnDatabase's static CREATE TABLE text,
            // which createTable below executes.
            database.setTableName(BurnDatabase.tableName);
            // tableExists opens the connection and closes it again before returning; createTable
            // then reopens it through getWritableDb and leaves it open.
            if(!database.tableExists(BurnDatabase.tableName)){
                //创建烧写表
                database.createTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取烧写表对象
     */
    public synchronized BurnDatabase getDatabase() {
        // The field is set in initDatabase and never cleared in this class, so this normally
        // returns the instance built by the constructor; synchronized keeps concurrent first calls
        // from building two wrappers.
        if(database == null){
            initDatabase();
        }
        return database;
    }

    /**
     * 添加烧写列表，只有当列表中不存在该烧写信息时才添加进列表
     */
    public long addBurnIfAbsent(BurnInfo info){
        if(info != null){
            long id = -1;
            // Presence is decided by name only: a stored record with the same name but another
            // headset counts as present, and nothing is inserted.
            Cursor cursor = getDatabase().queryBurnByName(info.getName());
            if(cursor !=null){
                try{
                    // insertBurn returns the new row id, or -1 when SQLite rejects the row.
                    if(cursor.getCount() <= 0)
                        id = getDatabase().insertBurn(info);

                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
            if(cursor != null)
                cursor.close();

            // insertBurn has already closed the connection after a successful insert;
            // closeDatabase does nothing when the connection is already null.
            getDatabase().closeDatabase();
            // Example: adding a name not yet stored returns its new _id, such as 5; adding the
            // same name again returns -1.
            return id;
        }

        return -1;
    }

    /**
     * @param name 待加载烧写数据的烧写名字
     * @return 加载符合条件的烧写列表对象
     */
    public List<BurnInfo> loadBurnsByName(String name){

        List<BurnInfo> burnslist = null;

        // A null or empty name skips the query and yields an empty list, so callers never receive
        // null.
        if(name != null && !name.isEmpty()){

            burnslist = new ArrayList<>();
            Cursor cursor = getDatabase().queryBurnByName(name);
            if(cursor !=null){
                try{
                    if(cursor.getCount() >= 0){

                        // The query already moved the cursor to its first row. On an empty result
                        // that move leaves the cursor after the last row, so the loop body never
                        // runs.
                        while (!cursor.isAfterLast()){
                            BurnInfo aBurn = new BurnInfo();

                            aBurn.setId(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnId)));
                            aBurn.setName(cursor.getString(cursor.getColumnIndex(BurnDatabase.columnName)));
                            aBurn.setHeadset(cursor.getString(cursor.getColumnIndex(BurnDatabase.columnHeadset)));
                            aBurn.setType(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnType)));
                            // is_real is stored inverted: 0 means real and 1 means not real,
                            // matching how BurnDatabase writes it.
                            if(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnIsReal))==0)
                                aBurn.setReal(true);
                            else
                                aBurn.setReal(false);
                            aBurn.setBurnTime(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnTime)));
                            aBurn.setWarntime(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnWarnTime)));
                            aBurn.setWarnDate(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnWarnDate)));

                            burnslist.add(aBurn);

                            cursor.moveToNext();
                        }
                    }
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
            if(cursor != null)
                cursor.close();

            getDatabase().closeDatabase();
        }else {
            burnslist = new ArrayList<>();
        }

        return burnslist;
    }

    /**
     * @param oName 烧写名字, newBurnInfo 新的烧写信息
     * 更新名字为oName的烧写列表对象
     */
    public void updateBurnByName(BurnInfo newBurnInfo, String oName) {

        // Invalid input is ignored without notice, and the boolean result of the database update
        // is not passed back, so callers cannot tell whether any row changed.
        if(oName != null && !oName.isEmpty() && newBurnInfo != null)
            getDatabase().updateBurnByName(oName, newBurnInfo);
    }

    /**
     * 获取所有烧写对象
     */
    public List<BurnInfo> loadAllBurns() {
        List<BurnInfo> burnslist = null;
        burnslist = new ArrayList<>();
        // queryAllBurns catches no SQLite errors, and this call is outside the try block, so a
        // failing query propagates to the caller.
        Cursor cursor = getDatabase().queryAllBurns();
        if(cursor !=null){
            try{
                if(cursor.getCount() >= 0){

                    while (!cursor.isAfterLast()){
                        BurnInfo aBurn = new BurnInfo();

                        aBurn.setId(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnId)));
                        aBurn.setName(cursor.getString(cursor.getColumnIndex(BurnDatabase.columnName)));
                        aBurn.setHeadset(cursor.getString(cursor.getColumnIndex(BurnDatabase.columnHeadset)));
                        aBurn.setType(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnType)));
                        if(cursor.getInt(cursor.getColumnIndex(BurnDatabase.columnIsReal))==0)
                            aBurn.setReal(true);
                        else
                            aBurn.setReal(false);
                        aBurn.setBurnTime(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnTime)));
                        aBurn.setWarntime(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnWarnTime)));
                        aBurn.setWarnDate(cursor.getLong(cursor.getColumnIndex(BurnDatabase.columnWarnDate)));

                        burnslist.add(aBurn);

                        cursor.moveToNext();
                    }
                }
            }catch( Exception e ){
                e.printStackTrace();
            }
        }
        if(cursor != null)
            cursor.close();

        getDatabase().closeDatabase();
        return burnslist;
    }

    /**
     * @param burn 要新增烧写记录的烧写信息
     * 新增烧写记录信息，已存在该耳机的记录时更新
     */
    public void saveBurn(BurnInfo burn){

        // In this method records are keyed by headset, so a burn without a headset is not stored
        // at all.
        if(burn == null || burn.getHeadset() == null || burn.getHeadset().isEmpty())
            return;

        DebugLog.debug("CurrHeadsetUtil", "insertOrUpdateBurnData Headset = "+burn.getHeadset());
        // Existing rows are found by headset. When one exists, updateBurn rewrites the rows whose
        // name equals burn's name, not the rows matched here by headset.
        Cursor cursor = getDatabase().queryBurnByHeadset(burn.getHeadset());
        try{
            // A null cursor means the query threw; the record is then inserted as new.
            if(cursor != null){
                if(cursor.getCount() <= 0){
                    getDatabase().insertBurn(burn);
                }else
                    getDatabase().updateBurn(burn);
            }else
                getDatabase().insertBurn(burn);

        }catch (Exception e){
            e.printStackTrace();
        }
        if(cursor != null)
            cursor.close();

        getDatabase().closeDatabase();
    }

    /**
     * @param name 烧写名字
      判断烧写列表中是否存在以name命名烧写记录
     */
    public boolean hasBurnByName(String name) {

        if(name != null && !name.isEmpty()){
            boolean found = false;
            Cursor cursor = getDatabase().queryBurnByName(name);
            if(cursor !=null){
                try{
                    // found becomes true when at least one row has exactly this name.
                    if(cursor.getCount() > 0)
                        found = true;
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
            if(cursor != null)
                cursor.close();

            getDatabase().closeDatabase();
            return found;
        }
        return false;
    }

    /**
     * @param newBurnInfo 新的烧写信息
     * 更新列表中的一条烧写记录
     */
    public void updateBurnById(BurnInfo newBurnInfo){
        if(newBurnInfo != null){
            // The row is chosen by the id carried on newBurnInfo, so that object must hold the _id
            // read from the database. An id that matches no row changes nothing.
            getDatabase().updateBurnById(newBurnInfo.getId(), newBurnInfo);
        }
    }

    /**
     * @param name 要删除的烧写名
     * 删除烧写名字为name的烧写列表
     */
    public boolean deleteBurnByName(String name){

        // Every row with this name is removed; the result is true only when at least one was
        // deleted.
        if(name != null && !name.isEmpty())
            return getDatabase().deleteBurnByName(name);

        return false;
    }
}
