/*
 * Reads and writes music records through MusicDatabase and turns its rows into MusicInfo objects.
 * The constructor calls openHelper, re-applies the table name and calls createTable when
 * tableExists returns false; later calls go through getDatabase, which repeats that setup only if
 * the field is null. Reading methods take a cursor, count it or walk it, then close the cursor and
 * call closeDatabase. Exceptions while handling a cursor are discarded in hasMusic and
 * addMusicIfAbsent and printed in loadAllMusic.
 */
package com.priderio.app.smartheadset.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.priderio.app.smartheadset.android.entities.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 乐曲数据相关方法，新增，删除，获取列表等
 */
public class MusicDao {
    private Context context;
    private MusicDatabase database;

    /**
     * 构造函数，初始化乐曲信息
     */
    public MusicDao(Context context) {
        this.context = context;
        initDatabase();
    }

    /**
     * 初始化数据库
     */
    private void initDatabase() {
        try {
            if (database == null) {
                database = new MusicDatabase(context);
                database.openHelper();
            }

            database.setTableName(MusicDatabase.tableName);
            if (!database.tableExists(MusicDatabase.tableName)) {

                database.createTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取数据库信息
     */
    public synchronized MusicDatabase getDatabase() {
        // The field is assigned in initDatabase and never cleared in this class, so this normally
        // returns the constructor's instance; synchronized keeps concurrent first calls from
        // building two.
        if (database == null) {
            initDatabase();
        }
        return database;
    }

    /**
     * @param music 乐曲
     * @return boolean 是否有该music
     */
    public boolean hasMusic(MusicInfo music) {

        // A music without a non-empty name counts as absent, without any query.
        if (music != null && music.getMusicName() != null && !music.getMusicName().isEmpty()) {
            Cursor cursor = getDatabase().queryMusic(music.getMusicName());
            boolean found = false;
            if (cursor != null) {
                try {
                    // found becomes true when the query returns at least one row for this name.
                    if (cursor.getCount() > 0)
                        found = true;
                } catch (Exception ex) {

                }
            }
            if (cursor != null)
                cursor.close();

            getDatabase().closeDatabase();
            return found;
        }

        return false;
    }

    /**
     * @param name 乐曲名字
     * @return boolean 是否删除成功
     */
    public boolean deleteMusic(String name) {

        // A null or empty name returns false without touching the database; otherwise
        // MusicDatabase's result is returned as is.
        if (name != null && !name.isEmpty())
            return getDatabase().deleteMusic(name);

        return false;
    }

    /**
     * @param music 乐曲，只有当列表中不存在该乐曲名时才添加
     * @return 始终返回-1
     */
    public long addMusicIfAbsent(MusicInfo music) {

        if (music != null) {
            // Presence is checked by music name alone; unlike hasMusic, a null name is not
            // filtered out before the query.
            Cursor cursor = getDatabase().queryMusic(music.getMusicName());
            if (cursor != null) {
                try {
                    // The insert's own result is not kept.
                    if (cursor.getCount() <= 0) {
                        getDatabase().insertMusic(music);
                    }

                } catch (Exception ex) {

                }
            }
            if (cursor != null) {
                cursor.close();
            }

            getDatabase().closeDatabase();
            return -1;
        }
        return -1;
    }

    /**
     * @return 全部乐曲
     */
    public List<MusicInfo> loadAllMusic() {

        List<MusicInfo> musiclist = new ArrayList<>();

        Cursor cursor = getDatabase().queryAllMusic();
        if (cursor != null) {
            try {
                if (cursor.getCount() >= 0) {
                    // The loop starts from the cursor's current position and stops once moveToNext
                    // passes the last row.
                    while (!cursor.isAfterLast()) {
                        MusicInfo aMusic = new MusicInfo();

                        aMusic.setMusicName(cursor.getString(cursor.getColumnIndex(MusicDatabase.nameColumn)));
                        aMusic.setSavePath(cursor.getString(cursor.getColumnIndex(MusicDatabase.pathColumn)));
                        aMusic.setMusicSinger(cursor.getString(cursor.getColumnIndex(MusicDatabase.singerColumn)));
                        aMusic.setMusicFullname(cursor.getString(cursor.getColumnIndex(MusicDatabase.fullNameColumn)));
                        aMusic.setBpm(cursor.getInt(cursor.getColumnIndex(MusicDatabase.bpmColumn)));
                        aMusic.setAlbum(cursor.getString(cursor.getColumnIndex(MusicDatabase.albumColumn)));
                        // The mid column fills the MusicInfo id.
                        aMusic.setId(cursor.getInt(cursor.getColumnIndex(MusicDatabase.midColumn)));
                        aMusic.setPicUrl(cursor.getString(cursor.getColumnIndex(MusicDatabase.picColumn)));
                        aMusic.setMusicUrl(cursor.getString(cursor.getColumnIndex(MusicDatabase.urlColumn)));
                        // Every loaded track is marked collected; no stored column is read for
                        // this flag.
                        aMusic.setCollected(true);

                        musiclist.add(aMusic);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null)
            cursor.close();

        // The cursor is closed before the database, so no open cursor is left on a closed
        // connection.
        getDatabase().closeDatabase();
        return musiclist;
    }

}
