/*
 * Coordinates song downloads. It turns a song id and bitrate into a file link through the online
 * music manager, records the download as a row in the download table, and hands the resulting
 * DownloadEntry to a DownloadThreadManager that queues and runs it. Status changes and progress go
 * back to the caller through per-song DownloadProgressListener callbacks, and most database writes
 * run as Jobs on DatabaseThreadPool. One instance shares a static Context. setThreadManager must
 * run before any method that reaches mThreadManager without a null check, such as addDownload,
 * getDownloadEntry or getAllDownloadEntryInfo.
 */
package com.ixderex.music.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.HashMap;
import com.ixderex.music.download.DownloadManager.DownloadProgressListener;
import com.ixderex.music.download.db.DBConfig.DownloadItemColumns;
import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.MusicManager.MusicListener;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide singleton reached through getInstance; the constructor is private.
 */
class DownloadController {
	
	public final static int DOWNLOAD_STATE_DOWNLOADING = 0;
	
	public final static int DOWNLOAD_STATE_DOWNLOADED = 1;
	
	public final static int DOWNLOAD_STATE_UNDOWNLOADED = -1;
	
	private static final String TAG = "DownloadController";
	
	private static DownloadController mInstance;

    /**
     * Static and assigned only by the constructor, so the Context given to the first getInstance
     * call serves every later database, engine and receiver call.
     */
    private static Context mContext;
    
    /**
     * Created lazily by setThreadManager. Entries reach it through addToDownloadEntryMap and
     * addPendingEntry, and chooseToStart asks it to start them.
     */
    private DownloadThreadManager mThreadManager = null;
    
    /**
     * Keyed by song id only, so one listener covers every bitrate of a song, and addListener
     * replaces any earlier listener for that id.
     */
    private HashMap<Long, DownloadProgressListener> mDownloadListeners = new HashMap<Long, DownloadProgressListener>();

    private DownloadReceiver mDownloadReceiver;
    
    /**
     * Builds a filter with the song id inlined and the bitrate bound as a selection argument, and
     * writes only the status column. For song 42 and bitrate MP3-320K-FTD the clause is song_id =
     * 42 AND bitrate = ? with args {MP3-320K-FTD}.
     */
    protected static void updateDownloadStatus(long songId,String downloadBitrate, int newStatus){
        
        
        String where = "song_id" + " = " + songId;
        String selectionWhere = "bitrate" + " = ?";
        
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        updateDownloadStatus(values, where +" AND " +selectionWhere, new String[]{downloadBitrate});
    }
    

    /**
     * Variant for callers that inline every value into where and need no selection arguments.
     */
    protected static void updateDownloadStatus(final ContentValues values, final String where){
        updateDownloadStatus(values, where, null);
    }

    /**
     * Puts last_mod into the caller's ContentValues before queuing, so the passed object is
     * changed. The update runs later on DatabaseThreadPool, so the row may not reflect the change
     * yet when this returns.
     */
    private static void updateDownloadStatus(final ContentValues values, final String where, final String[] selectionArgs){
        values.put("last_mod", System.currentTimeMillis());
        Job job = new Job(){

			@Override
			protected void run() {
				DBHelper.getInstance(mContext, "TingMp3DB.db",
						2).update(
						DownloadItemColumns.getContentUri(), values, where,
						selectionArgs);
			}

		};
		job.setName("updateDownloadStatus thread  : "+ where);
		DatabaseThreadPool.submit(job);
    }

    /**
     * Starts a download that has no entry yet by chaining two asynchronous lookups on one
     * listener. getMusicAsync delivers the Music, getMusicFileAsync then delivers its MusicFile,
     * and onGetMusicImp decides the outcome. Nothing is queued in this method itself.
     */
    private void newDownload(String fileName, long musicId, String bitrate) {
		DownloadEntry downloadInfo = new DownloadEntry();
		downloadInfo.mMusicId = musicId;
		// 是否是无损下载
		downloadInfo.mIsHD = bitrate.equals("MP3-320K-FTD");
		downloadInfo.bitrate = bitrate;
		downloadInfo.mFileName = fileName;
		// 获取Music对象。
		MusicListener ml = new MusicListener() {

			// Keeps the entry, and the Music from the first callback, so that the second callback
			// can complete them.
			private DownloadEntry mEntry = downloadInfo;
			private Music mMusic;

			@Override
			public void onGetMusic(Music music) {

				if (music == null) {
					onGetMusicImp(mEntry, null);
				} else {
					// 获取MusicFile对象。
					mMusic = music;
					// Passes this same listener again, so the file lookup returns through
					// onGetMusicFile below. The bitrate comes from the returned Music, not from
					// the requested one.
					OnlineManagerEngine.getInstance(mContext)
							.getMusicManager(mContext)
							.getMusicFileAsync(music, MusicManager.TYPE_DOWNLOAD,
									music.bitrate, this);
				}

			}

			@Override
			public void onGetMusicFile(MusicFile musicFile) {

				// mMusic stays null only if onGetMusicFile arrives without a prior successful
				// onGetMusic; onGetMusicImp then reports failure.
				if (mMusic != null) {
					mMusic.mMusicFile = musicFile;
				}

				onGetMusicImp(mEntry, mMusic);
			}
			
		};
		OnlineManagerEngine.getInstance(mContext)
				.getMusicManager(mContext)
				.getMusicAsync(musicId, MusicManager.TYPE_DOWNLOAD, bitrate, ml);
	}
    
    /**
     * Maps the lookup result to a status sent to the song's listener. A missing or invalid Music,
     * or a missing file link, reports 500. Two specific error codes report 1100 and 1001. The
     * lossless bitrate with error 22009 reports 602, the case the log describes as lacking
     * authority. Only a valid Music with a link reaches prepareDownload. If that succeeds, the
     * entry is registered, queued and a start attempted, in that order.
     */
    private void onGetMusicImp(DownloadEntry downloadInfo, Music music) {
		if (music == null) {
			LogUtil.d(TAG, "onGet music is null ");
			onDownloadDataChanged(downloadInfo, 500);
		} else if (music.getErrorCode() == 22465) {
			onDownloadDataChanged(downloadInfo, 1100);
		} else if(music.getErrorCode() == 22466){
			onDownloadDataChanged(downloadInfo, 1001);
		} else if(downloadInfo.bitrate.equals("MP3-320K-FTD") && music.getErrorCode() == 22009){
			LogUtil.d(TAG, "sorry, you don't have the authority to download "
					+ " the lossless music");
			onDownloadDataChanged(downloadInfo, 602);
		} else if (!music.isValid()) {
			LogUtil.d(TAG, "music.id is null ");
			onDownloadDataChanged(downloadInfo, 500);
		} else {
			downloadInfo.mMusic = music;
			MusicFile musicFile = music.mMusicFile;
			if (musicFile == null || TextUtil.isEmpty(musicFile.mFileLink)) {
				onDownloadDataChanged(downloadInfo, 500);
			} else {
				downloadInfo.mUrl = musicFile.mFileLink;
				// The file size must be a decimal string; anything else makes parseLong throw
				// NumberFormatException.
				downloadInfo.mTotalBytes = Long.parseLong(musicFile.mFileSize);
				downloadInfo.mPostFix = musicFile.mFileExt;
				if (prepareDownload(downloadInfo)) {
					mThreadManager.addToDownloadEntryMap(downloadInfo);
					mThreadManager.addPendingEntry(downloadInfo);
					mThreadManager.chooseToStart();
				}
			}
		}
	}

    /**
     * Returns false without writing anything in three cases: there is no Music, the thread manager
     * already holds an entry for this song and bitrate, or the table already has a row for them.
     * Otherwise it inserts a row in status 190 and copies its values into the entry. A failed
     * insert reports 491 to the listener.
     */
    private boolean prepareDownload(DownloadEntry downloadInfo) {

		if(downloadInfo.mMusic == null){
			return false;
		}
		// The song id must be numeric text, or parseLong throws. The in-memory check uses this id,
		// while the table query below uses mMusicId instead; both use the Music's bitrate.
		long songId = Long.parseLong(downloadInfo.mMusic.mId);
		String bitrate = downloadInfo.mMusic.bitrate;
		if(mThreadManager.getDownloadEntry(songId, bitrate)!=null){
			return false;
		}
		
		String url = downloadInfo.mUrl;
		String trackTitle = downloadInfo.mMusic.mTitle;
		String saveName ;
		String savePath = DownloadHelper.DEFAULT_DL_SUBDIR;
		String artist = downloadInfo.mMusic.mArtist;
		String album = downloadInfo.mMusic.mAlbumTitle;
		String singerImg = downloadInfo.mMusic.mPicBig;
		String lyricUrl = "";
		// fileName starts as the bitrate. It is replaced by the caller's name when one was given,
		// otherwise by a name MusicHelper builds from artist, album, title and that bitrate.
		String fileName = bitrate;
		if(!TextUtil.isEmpty(downloadInfo.mFileName)){
			fileName = downloadInfo.mFileName;
		}else{
			fileName = MusicHelper.generateFileName(artist, album, trackTitle, fileName, null);
		}
		
		// save_name holds the MD5 encoding of the readable name, which is stored separately in
		// file_name.
		saveName = MD5Util.encode(fileName);
		
		LogUtil.d("SongFileName", "fileName : " + fileName);
		downloadInfo.mFileName = fileName;
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("url_md", downloadInfo.mUrlDigest);
		values.put("album", album);
		values.put("artist", artist);
		values.put("singer_img", singerImg);
		values.put("track_title", trackTitle);
		values.put("lyric_url", lyricUrl);
		values.put("save_path", savePath);
		values.put("save_name", saveName);
		values.put("file_name", fileName);
		values.put("added_time", now);
		values.put("last_mod", now);
		values.put("status",
				190);
		values.put("visibility", 1);
		values.put("song_id", songId);
		values.put("bitrate", bitrate);
        String where = "song_id" + "=? and "+
        		"bitrate" +"=?";
		String[] selectionArgs = new String[]{String.valueOf(downloadInfo.mMusicId),bitrate};  
		String sortOrder = "added_time" + " DESC"; 
		Cursor cursor = DBHelper.getInstance(mContext, "TingMp3DB.db",
				2).query(DownloadItemColumns.getContentUri(),
				null, where, selectionArgs, sortOrder);
		// Any existing row, whatever its status, stops the new download; the cursor is closed on
		// both paths.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return false;
		}
		if (cursor != null) {
			cursor.close();
		}

		// Runs synchronously on the calling thread, unlike the Job-based writes, so the new row id
		// is available at once.
		Uri rowId = DBHelper.getInstance(mContext, "TingMp3DB.db",
				2).insert(
				DownloadItemColumns.getContentUri(), values);

		if (rowId == null) {
			LogUtil.d(TAG, "prepareDownload error songId : " + songId
							+ " row id : " + rowId);
			onDownloadDataChanged(downloadInfo,
					491);
			return false;
		} else {
			// The row id is narrowed to int for the entry. The entry gets status 190, visibility 1
			// and byte counts of 0, so the total size set in onGetMusicImp is reset here.
			long newId = ContentUris.parseId(rowId);
			LogUtil.d(TAG, "prepareDownload songId : " + songId
							+ " row idxxx : " + newId);
			if (downloadInfo != null) {
				downloadInfo.update((int)newId, url, downloadInfo.mUrlDigest, trackTitle,
						artist, album, singerImg, lyricUrl, savePath,
						fileName, saveName, downloadInfo.mPostFix, now, now, 1,
						0,190, 0, 0,
						false,songId);
			}
		}

		return true;
	}
    
    /**
     * Synchronized, so only one request at a time runs the entry lookup and decision below. The
     * asynchronous new-download path relies on prepareDownload to reject duplicates.
     */
    protected synchronized void addDownload(long musicId, String bitrate) {
		addDownload(null, musicId, bitrate);
	}

    /**
     * Reuses an existing entry for the song and bitrate when there is one, otherwise starts
     * newDownload.
     */
    protected synchronized void addDownload(String fileName, long musicId,
			String bitrate) {
		DownloadEntry downloadEntry = getDownloadEntry(musicId, bitrate);
		if (downloadEntry != null) {
			LogUtil.d(TAG, " mDownloadStatus = "
					+ downloadEntry.mDownloadStatus);
			// Status 189 returns without action. Status 190 falls through to the 192 check. An
			// entry in 190 that is neither pending nor running, or in 192 and not running, leaves
			// the switch and is re-queued below, as is any status without a case.
			switch (downloadEntry.mDownloadStatus) {
			case 189:
				LogUtil.d(TAG, "error in the status of STATUS_UNDOWNLOADED");
				return;
			case 190:
				if (downloadEntry.isPending == true) {
					LogUtil.d(TAG, "the entry id= (" + musicId
									+ ")is pending ");
					return;
				}
			case 192:
				if (downloadEntry.isRunning == true) {
					LogUtil.d(TAG, "the entry id= (" + musicId
									+ ")is running ");
					return;
				}
				break;
			// For 200 and 201, the file at savePath/fileName.postFix decides the outcome; for
			// music, song and mp3 the checked path is music/song.mp3. If the file is gone, the old
			// record is removed and the song is requested afresh. If it exists, the listener only
			// gets 201.
			case 200:
			case 201:
				StringBuilder path = new StringBuilder();
				path.append(downloadEntry.getSavePath()).append(File.separator).append(downloadEntry.getFileName())
				.append(".").append(downloadEntry.getPostFix());
				String name = path.toString();
				LogUtil.d(TAG, "name = " + name+"bitrate = "+downloadEntry.bitrate);
				if (!new File(name).exists()) {
					// Removes both the stored row and the thread manager's entry before requesting
					// the song again.
					deleteDownload(musicId, downloadEntry.bitrate);
					newDownload(fileName, musicId, bitrate);
					return;
				} else {
					onDownloadDataChanged(downloadEntry, 201);
					return;
				}
			default:
				break;
			}

			// Marks the row 190, tells the listener, then queues the existing entry and asks the
			// thread manager to start what it can.
			updateDownloadStatus(musicId, bitrate, 190);
			onDownloadDataChanged(downloadEntry, 190);
			mThreadManager.addPendingEntry(downloadEntry);
			mThreadManager.chooseToStart();
		} else {
			newDownload(fileName, musicId, bitrate);
		}
	}

    

    protected void addListener(long songId,DownloadProgressListener l){
        mDownloadListeners.put(songId, l);
    }
    
    
    protected void deleteDownload(final long songId,final String bitrate){
    	deleteDownload(songId, bitrate, true);
    }
    
    /**
     * Queues the row delete for the song and bitrate on DatabaseThreadPool, and at once removes
     * the entry from the thread manager, which also receives sendUserAction. The two-argument form
     * passes true.
     */
    protected void deleteDownload(final long songId,final String bitrate, boolean sendUserAction){
        Job job = new Job(){

			@Override
			protected void run() {
				String selSongId = " = " + songId;
				String selectionWhere = "bitrate" + " = ?";
		        DBHelper.getInstance(mContext, "TingMp3DB.db",
						2).delete(
						DownloadItemColumns.getContentUri(),
						"song_id" + selSongId +" AND "+
						selectionWhere, new String[]{bitrate});
			}
		};
		job.setName("deleteDownload thread  : songId = "+ songId);
		DatabaseThreadPool.submit(job);
        if (mThreadManager != null) {
            mThreadManager
                    .deleteDownload(songId,bitrate,sendUserAction);
        }
    }

    /**
     * This lookup and getDownloadEntry below require setThreadManager to have run, since neither
     * checks for null.
     */
    protected List<DownloadEntry> getAllDownloadEntryInfo(){
        return mThreadManager.getAllDownloadEntryInfo();
    }
    
    protected DownloadEntry getDownloadEntry(long songId, String typeName) {
		return mThreadManager.getDownloadEntry(songId, typeName);
	}

	/**
	 * Only a listener registered for the entry's song id is told. With a null entry or no listener
	 * the status goes no further than the log.
	 */
	protected void onDownloadDataChanged(DownloadEntry downloadInfo, int status){
        
        if(null==downloadInfo){
            LogUtil.d(TAG, "onDownloadDataChanged downloadInfo == null");
            return;
        }
        
        LogUtil.d(TAG, "onDownloadDataChanged songId="+downloadInfo.mMusicId);
        
        DownloadProgressListener l = mDownloadListeners.get(downloadInfo.mMusicId);
        if(null != l) {
        	l.onDownloadStatusChanged(downloadInfo.mMusicId, downloadInfo.bitrate, status);
        }
    }
    
    /**
     * Passes the entry's current and total byte counts to the song's listener, if one is
     * registered.
     */
    protected void onDownloadProgressChanged(DownloadEntry downloadInfo) {

		if (null == downloadInfo) {
			LogUtil.d(TAG,
					"onDownloadProgressChanged downloadInfo == null");
			return;
		}

		DownloadProgressListener l = mDownloadListeners
				.get(downloadInfo.mMusicId);
		if (null != l) {
			l.onDownloadProgressChanged(downloadInfo.mMusicId,
					downloadInfo.bitrate, downloadInfo.mCurrentBytes,
					downloadInfo.mTotalBytes);
		}
    }
    
    protected void onScanCompleted(DownloadEntry downloadInfo) {

		if (null == downloadInfo) {
			LogUtil.d(TAG,
					"onScanCompleted downloadInfo == null");
			return;
		}

		LogUtil.d(TAG,
				"onScanCompleted songId=" + downloadInfo.mMusicId);

		DownloadProgressListener l = mDownloadListeners
				.get(downloadInfo.mMusicId);
		if (null != l) {
			l.onScanCompleted(downloadInfo.mMusicId, downloadInfo.bitrate);
		}
	}
    
    /**
     * Acts only when the thread manager accepts the pause. It then stores status 193 with the
     * current byte count, only on rows still in status 192, and notifies the listener with 193.
     * getDownloadEntry must return an entry here, since its fields are read without a null check.
     */
    protected void pauseDownload(long songId, String bitrate){
        LogUtil.d(TAG, "pauseDownload songId : " + songId+" bitrate = "+bitrate);
        if(mThreadManager !=null) {
            if(mThreadManager.pauseDownload(songId, bitrate)) {
                String where = "song_id" + " = " + songId;
                String selectionWhere = "bitrate" + " = ?";
                
                DownloadEntry downloadEntry = getDownloadEntry(songId,bitrate);
                LogUtil.d(TAG, "entry.mCurrentBytes:"+downloadEntry.mCurrentBytes);
                ContentValues values = new ContentValues();
                values.put("status", 193);
                values.put("current_bytes", downloadEntry.mCurrentBytes);
                updateDownloadStatus(values, where +" AND " +selectionWhere+" AND "+"status" +" = "+192, new String[]{bitrate});
            
                DownloadProgressListener l = mDownloadListeners.get(songId);
                if(null != l) {
                    l.onDownloadStatusChanged(songId,bitrate, 193);
                }
            }
        }
    }
    
    /**
     * Registers at most one receiver for connectivity changes; a second call keeps the first
     * receiver.
     */
    protected void registerReceiver() {
		if (mDownloadReceiver == null) {
			mDownloadReceiver = new DownloadReceiver();

			mContext.registerReceiver(mDownloadReceiver, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
    }
    
    protected void removeListener(long songId){
        mDownloadListeners.remove(songId);
    }
    
    /**
     * When the thread manager accepts the resume, the row is set to 190 and the listener is given
     * 192.
     */
    protected void resumeDownload(final long songId, final String bitrate){
    	if(mThreadManager !=null) {
    		if(mThreadManager.resumeDownload(songId,bitrate)){
    			updateDownloadStatus(songId,bitrate, 190);
    			DownloadProgressListener l = mDownloadListeners.get(songId);
    			if(null != l) {
                	l.onDownloadStatusChanged(songId,bitrate, 192);
                }
    		}
    	}
    }
    
    /**
     * Ignored until setThreadManager has created the thread manager.
     */
    protected void setMaxDownloadingSize(int maxRunning){
        if(mThreadManager !=null) {
            mThreadManager.setMaxDownloadingSize(maxRunning);
        }
    }
    
    /**
     * Clearing the field lets registerReceiver register a fresh receiver later.
     */
    protected void unregisterReceiver() {
		if (mDownloadReceiver != null) {
			mContext.unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
    }
    
    /**
     * Keeps the maxNum most recently modified rows with status at least 200 and deletes the rest.
     * It returns the _data paths of the deleted rows. Rows are read in ascending last_mod order,
     * so the oldest go first. A null cursor returns null. With no more than maxNum rows the result
     * is empty and nothing is deleted. The delete runs synchronously on the calling thread.
     */
    protected ArrayList<String> trim(int maxNum) {

		ArrayList<String> listsLeft = new ArrayList<String>();

		String[] columns = new String[] { "_id",
				"_data", };

		String userActionSelection = "status" + " >= 200";

		Cursor cursor = DBHelper.getInstance(mContext,
				"TingMp3DB.db", 2).query(
				DownloadItemColumns.getContentUri(), columns,
				userActionSelection, null, "last_mod");

		if (cursor == null) {
			LogUtil.d(TAG, "++++null cursor in trimDatabase ");
			return null;
		}

		LogUtil.d(TAG, "++++trim cursor.getCount() : "
						+ cursor.getCount() + "");

		ArrayList<Long> idList = new ArrayList<Long>();

		if (cursor.moveToFirst()) {
			int delNum = cursor.getCount() - maxNum;
			final int col_id = cursor
					.getColumnIndexOrThrow("_id");
			final int col_path = cursor
					.getColumnIndexOrThrow("_data");
			// Exactly delNum rows go per call. With 10 rows and maxNum 3, delNum is 7, and the
			// loop stops once 7 ids are collected.
			while (delNum > 0) {
				long id = cursor.getLong(col_id);
				idList.add(id);
				String temp = cursor.getString(col_path);
				listsLeft.add(temp);
				
				if (delNum > 1) {
					if (!cursor.moveToNext()) {
						break;
					}
				} else {
					break;
				}
				delNum--;
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		LogUtil.d(TAG, "+++trimDatabase,delete size;"
				+ idList.size() + "");
		// 批量删除
		StringBuilder sb = new StringBuilder();
		// Builds one statement for all ids, for example _id IN(3,5,9) for ids 3, 5 and 9.
		if (idList.size() > 0) {
			sb.append("_id").append(" IN(");
			for (int i = 0; i < idList.size(); i++) {
				sb.append(idList.get(i));
				if (i != idList.size() - 1) {
					sb.append(",");
				}
			}
			sb.append(")");

			LogUtil.d(TAG, "+++trimDatabase,sql:"
					+ sb.toString());

			DBHelper.getInstance(mContext, "TingMp3DB.db",
					2).delete(
					DownloadItemColumns.getContentUri(), sb.toString(), null);
		}

		return listsLeft;
	}
    
    /**
     * Must run after getInstance and before any download call; later calls keep the existing
     * manager.
     */
    void setThreadManager(){
    	if(mThreadManager == null){
    		mThreadManager = new DownloadThreadManager(mContext);
    	}
    }
    
    private DownloadController(Context context){
        mContext = context;
    }
    
    /**
     * Synchronized lazy creation; once the instance exists, the Context of later calls is ignored.
     */
    protected static synchronized DownloadController getInstance(Context context){
       if(mInstance == null){
           mInstance = new DownloadController(context);
       }
       return mInstance;
    }
}
