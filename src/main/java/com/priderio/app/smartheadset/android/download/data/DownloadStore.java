/*
 * Persists the progress of each download task in the downloadinfo table, one row per user id and
 * task id. save writes a row, remove deletes one, and getAll and getByUser both read rows through
 * query, which turns them back into DownloadInfo objects. Both lengths are stored as decimal
 * strings and parsed back to long on read.
 */
package com.priderio.app.smartheadset.android.download.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.download.task.DownloadDbHelper;

import java.util.ArrayList;

/**
 * Keeps the progress of download tasks in the downloadinfo table, one row per user and task id.
 */
public class DownloadStore {

    private final DownloadDbHelper helper;

    public DownloadStore(Context context) {
        helper = new DownloadDbHelper(context);
    }

    /**
     * Works as an upsert: the update runs first, and a new row is inserted only when the update
     * matched no row, so calling save after every progress step keeps a single row per user and
     * task. save, remove and query are synchronized on this store, so calls on one instance do not
     * interleave.
     */
    public synchronized void save(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("userID", info.getUserId());
        values.put("taskID", info.getId());
        values.put("url", info.getUrl());
        values.put("filePath", info.getPath());
        values.put("fileName", info.getFileName());
        values.put("fileSize", String.valueOf(info.getTotalLength()));
        values.put("downLoadSize", String.valueOf(info.getDownloadedLength()));
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] key = {String.valueOf(info.getUserId()), info.getId()};
        if (db.update("downloadinfo", values, "userID = ? AND taskID = ?", key) == 0) {
            db.insert("downloadinfo", null, values);
        }
    }

    /**
     * Deletes the row for this user and task id; when no row matches, nothing changes.
     */
    public synchronized void remove(String userId, String id) {
        helper.getWritableDatabase().delete("downloadinfo", "userID = ? AND taskID = ?",
                new String[]{String.valueOf(userId), id});
    }

    public ArrayList<DownloadInfo> getAll() {
        return query(null, null);
    }

    public ArrayList<DownloadInfo> getByUser(String userId) {
        return query("userID = ?", new String[]{userId});
    }

    /**
     * Shared reader for getAll, which passes no filter and gets every row, and for getByUser. Rows
     * come back ordered by the id column, and an empty table gives an empty list rather than null.
     */
    private synchronized ArrayList<DownloadInfo> query(String where, String[] args) {
        ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
        Cursor cursor = helper.getReadableDatabase().query("downloadinfo", null, where, args,
                null, null, "id");
        while (cursor.moveToNext()) {
            DownloadInfo info = new DownloadInfo();
            info.setUserId(cursor.getString(cursor.getColumnIndex("userID")));
            info.setId(cursor.getString(cursor.getColumnIndex("taskID")));
            info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            info.setPath(cursor.getString(cursor.getColumnIndex("filePath")));
            info.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
            // save stores the lengths as text, so they are parsed back to long here; a value that
            // is not a decimal number makes parseLong throw.
            info.setTotalLength(Long.parseLong(cursor.getString(cursor.getColumnIndex("fileSize"))));
            info.setDownloadedLength(Long.parseLong(cursor.getString(cursor.getColumnIndex("downLoadSize"))));
            infos.add(info);
        }
        cursor.close();
        return infos;
    }
}
