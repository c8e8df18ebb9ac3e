/*
 * Schedules song downloads: it loads download rows from the database into a map keyed by song id
 * and bitrate, keeps entries that wait for a slot in a queue, and hands at most mMaxSize of them
 * at a time to a thread pool as DownloadThread tasks. Each task reports back through mHandler,
 * which writes the final status and byte counts to the database, frees the running slot and calls
 * chooseToStart so the next queued entry begins. Finished files go to a media scanner, and when a
 * scan completes the matching entry's title is written to the media store and its download row is
 * deleted. Pause, resume and delete change an entry's status, cancel its task and then call
 * chooseToStart, so mRunningThreadNum has to rise and fall with every task started and cancelled.
 */
package com.ixderex.music.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.helper.MediaScanner;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.log.DownloadLog;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements MediaScannerListener so that the scanners created in scanFile call back
 * onScanCompleted on this manager.
 */
class DownloadThreadManager implements MediaScanner.MediaScannerListener {

    private static final String TAG = "DownloadThreadManager";

    /**
     * Both pool sizes match the default mMaxSize, and setMaxDownloadingSize keeps core and maximum
     * equal, so the pool has one core thread for each allowed download.
     */
    private static final int DEFAULT_CORE_POOL_SIZE = 5;
    private static final int DEFAULT_MAX_POOL_SIZE = 5;
    /**
     * Priority 4 is one below Thread.NORM_PRIORITY, so download threads give way to
     * normal-priority threads.
     */
    private static final int DEFAULT_THREAD_PRIORITY = 4;

    private static final int USER_BEHAVIOR_NONE = 0;
    private static final int USER_BEHAVIOR_CONTINUE = USER_BEHAVIOR_NONE + 1;
    private static final int USER_BEHAVIOR_PAUSE = USER_BEHAVIOR_NONE + 2;

    private Context mContext; // the context of DownloadThreadManager
    private MediaScannerConnection mMediaScannerConnection;

    /**
     * FIFO of entries waiting for a free slot; chooseToStart takes from its head, and
     * addPendingEntry keeps out a second entry with the same song id and bitrate.
     */
    private LinkedBlockingQueue<DownloadEntry> mPendingQueue = new LinkedBlockingQueue<DownloadEntry>(); // pending queue of DownloadInfo ,
    /**
     * Keys come from generalEntryKey, e.g. song 42 at bitrate "128" gives "42#128". Being a
     * TreeMap, its values come back in key string order, and the synchronized wrapper lets
     * BuildListThread and callers on other threads share it.
     */
    private Map<String, DownloadEntry> mDownloadEntryMap = Collections
            .synchronizedMap(new TreeMap<String, DownloadEntry>());
    /**
     * Work queue of the pool; it is unbounded, so with core equal to maximum the pool never adds
     * threads beyond core and extra tasks wait here.
     */
    private LinkedBlockingQueue<Runnable> mRunningThread = new LinkedBlockingQueue<Runnable>(); // queue of runningthread
    /**
     * A keep-alive of 0 only matters for threads above core, and there are none while core equals
     * maximum.
     */
    private ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(DEFAULT_CORE_POOL_SIZE,
                                                                           DEFAULT_MAX_POOL_SIZE, 0,
                                                                           TimeUnit.SECONDS, mRunningThread, new ThreadFactory() {
        
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setPriority(DEFAULT_THREAD_PRIORITY);
                    return thread;
                }
            });
    /**
     * Incremented in startDownload and decremented in cancelDownloadThread; chooseToStart compares
     * it with mMaxSize to decide whether another download may start.
     */
    private AtomicInteger mRunningThreadNum = new AtomicInteger(); // the number of running thread

    /**
     * The download limit is enforced by chooseToStart through mRunningThreadNum, not by the pool;
     * setMaxDownloadingSize updates both.
     */
    private int mMaxSize = 5; // max size of downloading threads
    /**
     * Set once by buildListFromDB; BuildListThread refuses to run unless it is the thread stored
     * here.
     */
    BuildListThread mBuildListThread = null; // the thread to build list from
                                             // database

    /**
     * this field for what if pause or continue clicked,
     * @see USER_BEHAVIOR_PAUSE
     * @see USER_BEHAVIOR_CONTINUE
     * @see USER_BEHAVIOR_NONE
     */
    private int mUserBehavior = USER_BEHAVIOR_NONE;

    /**
     * this list record the files need to scan
     */
    private Map<String, DownloadEntry> mScanFileList;

    private DownloadLog mLogController;// the log controller

    private DownloadController mDownloadController;
    TempDataCleaner mTempDataCleaner;// tempdata cleaner

    /**
     * Created with no Looper argument, so messages are handled on the thread that built this
     * manager. DownloadThread sends arg1 as the id, arg2 as a status value and obj as the
     * DownloadEntry; codes 103, 104 and 107 update state, 101 is only logged.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int downloadid = msg.arg1;
            int param = msg.arg2;
            DownloadEntry downloadInfo = null;
            // A failed cast leaves downloadInfo null and is only logged.
            try {
                downloadInfo = (DownloadEntry) msg.obj;
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                LogUtil.e(TAG, "ClassCastException DownloadInfo : " + ex.getMessage());
            }
            switch (msg.what) {
            // Sent by removeDownloadInfo after rows are deleted; nothing beyond a log line happens
            // here.
            case 101: {
                LogUtil.d(TAG, "++ handle DOWNLOAD_MESSAGE_DATA_CHANGED,");

            }
            break;
            case 103:
                LogUtil.d(TAG, "++ handle DOWNLOAD_MESSAGE_PROGRESS_CHANGED,downloadId:"
                        + downloadid);
                if (mDownloadController != null) {
                    mDownloadController.onDownloadProgressChanged(downloadInfo);
                }
                break;
            // Finished download: the task is cancelled first so its slot is released and its
            // thread reference cleared before chooseToStart below looks for a free slot.
            case 104: {
                LogUtil.d(TAG, " handle DOWNLOAD_MESSAGE_PROGRESS_FINISH id : "
                        + downloadInfo.mMusicId + "mData=" + downloadInfo.mData);
                cancelDownloadThread(downloadInfo);
                if (mDownloadController != null) {
                    // The two parts form a where clause such as song_id = 42 AND bitrate = "128".
                    String selection = " = " + downloadInfo.mMusicId;
                    String selection1 = " = \"" + downloadInfo.bitrate + "\"";

                    ContentValues downValues = new ContentValues();
                    // current_bytes is written as the total because the download is complete.
                    downValues.put("current_bytes", downloadInfo.mTotalBytes);
                    downValues.put("total_bytes", downloadInfo.mTotalBytes);
                    downValues.put("_data", downloadInfo.mData);
                    downValues.put("postfix", downloadInfo.mPostFix);

                    downValues.put("status", 200);

                    DownloadController.updateDownloadStatus(downValues, "song_id"
                            + selection + " AND bitrate" + selection1);

                    // scanFile returns true for any non-null entry, and the entry is stored under
                    // its file path so onScanCompleted can match the path the scanner reports.
                    if (scanFile(downloadInfo)) {
                        if (mScanFileList == null) {
                            mScanFileList = new HashMap<String, DownloadEntry>();
                        }
                        mScanFileList.put(downloadInfo.mData, downloadInfo);
                    }

                    // Listeners get the entry's own in-memory status, while the database row was
                    // given 200 just above.
                    mDownloadController.onDownloadDataChanged(downloadInfo,
                            downloadInfo.getDownloadStatus());
                    mDownloadController.onDownloadProgressChanged(downloadInfo);
                }

                // The finished download's slot is free now, so a queued entry may start.
                chooseToStart();

                // true marks this download as a success in the log.
                mLogController.endDlAction(((DownloadEntry) msg.obj).mMusicId, true);
                mLogController.sendDlLog(((DownloadEntry) msg.obj).mMusicId);
            }

            break;
            // 所有有download_error的情形
            case 107: {
                // Error case: arg2 carries the status that is both reported and saved, and
                // current_bytes keeps the partial count reached before the failure.
                cancelDownloadThread(downloadInfo);

                if (mDownloadController != null) {
                    mDownloadController.onDownloadDataChanged(downloadInfo, param);
                }
               
                String selection = " = " + downloadInfo.mMusicId;
                String selection1 = " = \"" + downloadInfo.bitrate + "\"";

                ContentValues downValues = new ContentValues();
                downValues.put("status", param);
                downValues.put("current_bytes", downloadInfo.mCurrentBytes);
                downValues.put("total_bytes", downloadInfo.mTotalBytes);
                downValues.put("_data", downloadInfo.mData);
                downValues.put("postfix", downloadInfo.mPostFix);

                DownloadController.updateDownloadStatus(downValues, "song_id" + selection
                        + " AND bitrate" + selection1);

                // The failed download's slot is free, as after a finished one, so a waiting
                // download may start.
                chooseToStart();

                // false marks this download as failed in the log.
                mLogController.endDlAction(((DownloadEntry) msg.obj).mMusicId, false);
                mLogController.sendDlLog(((DownloadEntry) msg.obj).mMusicId);
            }
            break;
            default:
                break;
            }
        }

    };

    /**
     * 构造函数，构造DownLoadThreadManager
     */
    protected DownloadThreadManager(Context context) {
        // Order of setup: log and controller first, then the scanner connection, then a one-off
        // temp-data cleaner thread, and last the thread that fills mDownloadEntryMap from the
        // database.
        mContext = context;
        mLogController = DownloadLog.createInstance(mContext);
        mDownloadController = DownloadController.getInstance(mContext);
        mMediaScannerConnection = new MediaScannerConnection(mContext, null);
        if (mTempDataCleaner == null) {
            mTempDataCleaner = new TempDataCleaner();
            mTempDataCleaner.start();
        }

        // 启动线程从数据库构建下载列表
        buildListFromDB();
    }

    /**
     * 添加下载条目到监听的下载列表
     * 
     * @param entry
     * @return 无
     */
    protected void addToDownloadEntryMap(DownloadEntry entry) {
        // A later entry with the same song id and bitrate replaces the earlier one in the map.
        String key = generalEntryKey(entry.mMusicId, entry.bitrate);
        mDownloadEntryMap.put(key, entry);
    }

    /**
     * 从数据库创建下载列表的线程
     */
    private class BuildListThread extends Thread {

        /**
         * The thread is named with TAG.
         */
        public BuildListThread() {
            super(TAG);
        }

        @Override
        public void run() {
            // Holds the mContext lock, which chooseToStart also takes, so no queued download
            // starts while the map is being rebuilt.
            synchronized (mContext) {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                LogUtil.d(TAG, "+++buildListThread run begin!!");

                // Only the instance stored by buildListFromDB may run; any other instance throws.
                if (mBuildListThread != this)
                    throw new IllegalStateException("++multiple BuildThreads in DownloadThreadManager");

                DownloadEntry downloadInfo = null;
                // The map is refilled from scratch. Rows come newest first, so if two rows share a
                // song id and bitrate, only the first, newest row is kept in the map.
                mDownloadEntryMap.clear();

                // Reads every download row, newest added first.
                Cursor cursor = DBHelper.getInstance(mContext, "TingMp3DB.db", 2)
                        .query(DBConfig.DownloadItemColumns.getContentUri(), null,
                        null, null, "added_time DESC");

                if (cursor != null) {
                    // On an empty cursor isAfterLast is true right after moveToFirst, so the loop
                    // body never runs and the map stays empty.
                    cursor.moveToFirst();
                    boolean isAfterLast = cursor.isAfterLast();
                    LogUtil.d(TAG, "isAfterLast : " + isAfterLast);
                    LogUtil.d(TAG, "cursor.getCount() : " + cursor.getCount());
                    while (!isAfterLast) {
                        downloadInfo = getDownloadEntry(cursor);
                        // Skips rows whose key is already in the map, which keeps the newest row
                        // for each song id and bitrate.
                        if (downloadInfo != null && !mDownloadEntryMap.containsKey(
                                generalEntryKey(downloadInfo.mMusicId, downloadInfo.bitrate))) {
                            addToDownloadEntryMap(downloadInfo);
                        }
                        cursor.moveToNext();
                        isAfterLast = cursor.isAfterLast();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    LogUtil.d(TAG, "+++buildListThread run end!!");
                }else {
                    LogUtil.d(TAG, "+++update thread get null cursor!!");
                }
            }

        }
    }

    private void buildListFromDB() {
        // The lock stops two callers from both seeing null and starting two threads; no code here
        // clears the field, so the list is built once per manager.
        synchronized (this) {
            if (null == mBuildListThread) {
                mBuildListThread = new BuildListThread();
                mBuildListThread.start();
            }
        }
    }

    /**
     * 从downloadentrymap中获得所有的条目列表
     * 
     * @return downloadEntry list 所有条目的list
     */
    protected List<DownloadEntry> getAllDownloadEntryInfo() {
        // The copy is a snapshot of the map's values at this moment, in key order.
        List<DownloadEntry> infos = new ArrayList<DownloadEntry>();
        infos.addAll(mDownloadEntryMap.values());
        // Returns null rather than an empty list when there are no entries, so callers must check
        // for null.
        return infos.isEmpty() ? null : infos;
    }

    /**
     * 停止一个文件的下载
     * 
     * @param id music设备数据库id
     * @return 是否暂停成功
     */
    protected boolean pauseDownload(long id, String bitrate) {

        // Looks the entry up in the map, or in the database when the map is empty.
        DownloadEntry downloadInfo = getDownloadEntry(id, bitrate);
        if (downloadInfo == null) {
            LogUtil.d(TAG, "the music" + "(id=" + id + ") "
                    + " hasn't been download yet, so you can't do the pause operation");
            // The listener is told with status 189 and a null entry.
            mDownloadController.onDownloadDataChanged(downloadInfo, 189);
            return false;
        }

        int status = downloadInfo.getDownloadStatus();
        LogUtil.d(TAG, "in pause status = " + status);
        // Only entries in status 192 (set by startDownload) or 190 (set when queued for resume)
        // can be paused; a 190 entry is still in the pending queue and is taken out.
        if (status == 192
                || status == 190) {
            // 下载中 or 准备下载，都暂停此次下载
            if (status == 190) {
                removePendingEntry(downloadInfo);
            }
            // The entry is marked paused with user action 1 and status 193.
            downloadInfo.mUserAction = 1;
            downloadInfo.mDownloadStatus = 193;
            // Cancelling frees the entry's slot if it was running, and chooseToStart then gives
            // that slot to the next queued entry.
            cancelDownloadThread(downloadInfo);
            chooseToStart();
        } else {
            // Any other status is refused and reported with 210.
            LogUtil.d(TAG, "the invalidate status of the " + " music(id=" + id + ")");
            mDownloadController.onDownloadDataChanged(downloadInfo, 210);
            return false;
        }

        return true;
    }

    private void cancelDownloadThread(DownloadEntry downloadInfo) {
        // The flag is cleared even when no task exists.
        downloadInfo.mHasActiveThread = false;
        // The counter drops only when a task was attached, so cancelling an entry that never
        // started does not free a slot it never held.
        if (downloadInfo.mDownloadThread != null) {
            // 取消任务
            downloadInfo.mDownloadThread.cancelTask();
            downloadInfo.mDownloadThread = null;
            mRunningThreadNum.decrementAndGet();
            // Clamps the count at 0 so a second cancel of the same slot cannot drive it negative.
            if (mRunningThreadNum.get() < 0)
                mRunningThreadNum.set(0);

        }

    }

    /**
     * 恢复对于停止的一个文件的下载 还有对于停止的数据库元素的再下载
     * 
     * @param id music设备数据库的id
     * @return 是否恢复成功
     */
    protected boolean resumeDownload(long id, String bitrate) {

        // Looks the entry up in the map, or in the database when the map is empty.
        DownloadEntry downloadEntry = getDownloadEntry(id, bitrate);
        if (downloadEntry == null) {
            // 显然，这种情况下不应该进入
            LogUtil.d(TAG, "the entry(id=" + id + ") for resumeDownload is null");
            mDownloadController.onDownloadDataChanged(downloadEntry, 189);

            return false;
        }

        int status = downloadEntry.getDownloadStatus();
        LogUtil.d(TAG, "in resume status = " + status);
        // Entries that are queued, running or in status 200 or 201 are refused with 211; any other
        // status, such as 193 after a pause or an error code, can be resumed.
        if (status == 190
                || status == 192
                || status == 200
                || status == 201) {
            LogUtil.d(TAG, "the invalidate status of the " + " music(id=" + id + ")");
            mDownloadController.onDownloadDataChanged(downloadEntry, 211);
            return false;
        }

        // The entry is reset to no user action and status 190, and any leftover task is cancelled
        // before it is queued.
        downloadEntry.mUserAction = USER_BEHAVIOR_NONE;
        downloadEntry.mDownloadStatus = 190;
        cancelDownloadThread(downloadEntry);

        // 直接进入等待队列
        addPendingEntry(downloadEntry);

        // Starts the entry at once if a slot is free; otherwise it waits in the queue.
        chooseToStart();

        return true;
    }

    /**
     * 将下载信息从数据库删除
     * 
     * @param info 下载信息集
     * @return 无
     */
    private void removeDownloadInfo(DownloadEntry info) {
        if (info == null) {
            return;
        }

        // Deletes every row whose url_md equals this entry's digest, not only the one row for its
        // id.
        String key = info.mUrlDigest;
        final String where = "url_md = \"" + key + "\"";
        int deleted = DBHelper.getInstance(mContext, "TingMp3DB.db", 2)
                .delete(DBConfig.DownloadItemColumns.getContentUri(), where, null);
        if (deleted > 0 && mHandler != null) {
            Message msg = mHandler.obtainMessage(101);
            msg.arg1 = info.mId;
            // Earlier 101 messages still in the queue are dropped, so several deletions in a row
            // yield a single message.
            mHandler.removeMessages(101);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 将下载的临时文件删除
     * 
     * @param info 下载信息集
     * @return 无
     */
    private void removeTempFile(DownloadEntry info) {

        String sdPath = null;
        String fileName = info.mFileName,
        savePath = info.mSavePath;

        String saveName = info.mSaveName;

        // When the entry has no save path, the download directory from preferences is used, and
        // the helper's default subdirectory when that is null too.
        if (TextUtil.isEmpty(savePath)) {
            LogUtil.d(TAG, "++savepath is null");
            sdPath = PreferencesHelper.getPreferences(mContext).getDownloadDirectory();
            if (sdPath == null) {
                sdPath = DownloadHelper.DEFAULT_DL_SUBDIR;
            }
            savePath = sdPath;
        }
        // The save name wins over the file name, e.g. save path "music" with save name "a.mp3"
        // gives the temp file "music/a.mp3.temp".
        String fullfileName = !TextUtil.isEmpty(saveName) ? saveName : fileName;

        final StringBuilder temp = new StringBuilder();
        temp.append(savePath);
        temp.append(File.separator);
        temp.append(fullfileName);
        temp.append(".temp");

        final String tempFile = temp.toString();
        LogUtil.d(TAG, "+++savePath:" + savePath + " tempFile = " + tempFile);
        // The delete runs as a job on MinPriorityThreadPool, so the file I/O happens off the
        // calling thread.
        Job job = new Job() {

            @Override
            protected void run() {
                FileUtil.deleteFile(tempFile);
            }
        };
        job.setName("delete temp file job ");
        MinPriorityThreadPool.submit(job);

    }

    /**
     * Called from chooseToStart while it holds the mContext lock.
     */
    private void startDownload(DownloadEntry downloadInfo) {
        LogUtil.d(TAG,
                "in startDownload mRunningThread = " + mRunningThreadNum + " mPendingList.size =  "
                        + mPendingQueue.size());
        // Status 192 is set in memory, in the database and for listeners before the task is
        // submitted.
        downloadInfo.mDownloadStatus = 192;
        downloadInfo.mUserAction = 0;
        DownloadController.updateDownloadStatus(downloadInfo.mMusicId,
                                                downloadInfo.bitrate, 192);
        mDownloadController.onDownloadDataChanged(downloadInfo, 192);

        // The count goes up before the task is queued, so the next chooseToStart already sees this
        // slot as taken.
        mRunningThreadNum.incrementAndGet();
        downloadInfo.mDownloadThread = new DownloadThread(mContext, downloadInfo, mHandler);
        // The entry keeps its DownloadThread so that cancelDownloadThread can cancel it and
        // release the slot later.
        downloadInfo.mHasActiveThread = true;
        downloadThreadPool.submit(downloadInfo.mDownloadThread);

        // The value returned by beginDlAction is passed on to beginDlConnect.
        long cost = mLogController.beginDlAction(downloadInfo);
        mLogController.beginDlConnect(cost);
    }

    /**
     * 启动下载，在注册监听并取得监听下载列表后，系统检查当前运行的数量和最大值的比较，
     * 并且检查是否等待队列中有数据需要开始下载，如果当前运行的数量小于最大值并且等待队列是有数据的，就开始下载队列中的第一个元素
     * 
     * @return 无
     */
    protected void chooseToStart() {
        // The same lock as BuildListThread, so the size check and the poll happen as one step
        // between callers.
        synchronized (mContext) {
            LogUtil.d(TAG, "in chooseToStart,running thread:" + mRunningThreadNum
                    + " mMaxSize = " + mMaxSize);

            // At most one entry starts per call, e.g. with mMaxSize 5, 3 running and 4 pending,
            // one call leaves 4 running and 3 pending; each finished, failed or cancelled download
            // triggers another call.
            if (mRunningThreadNum.get() < mMaxSize && mPendingQueue.size() != 0) {

                DownloadEntry pendingInfo = mPendingQueue.poll();
                LogUtil.d(TAG, "pendingInfo = " + pendingInfo);
                startDownload(pendingInfo);
            }
        }
    }

    protected void addPendingEntry(DownloadEntry downloadInfo) {
        // The pending flag is set even when the entry is then skipped as a duplicate.
        downloadInfo.isPending = true;

        // An entry is skipped if it is already queued, or if another queued entry has the same
        // music id and bitrate.
        if (!mPendingQueue.contains(downloadInfo)) {
            // The bitrate check treats two null bitrates as equal and never calls equals on a
            // null.
            for (DownloadEntry entry : mPendingQueue)
                if (entry.mMusicId == downloadInfo.mMusicId && (entry.bitrate == null
                        ? downloadInfo.bitrate == null : entry.bitrate.equals(downloadInfo.bitrate))) {
                    return;
                }
            mPendingQueue.offer(downloadInfo);
        }
    }

    private void removePendingEntry(DownloadEntry downloadInfo) {
        if (downloadInfo == null) {
            return;
        }

        // Clearing the flag and removing from the queue are separate steps, and removing an entry
        // not in the queue changes nothing.
        downloadInfo.isPending = false;
        mPendingQueue.remove(downloadInfo);
    }

    /**
     * 设置能够同时下载的最大数量
     * 
     * @param maxSize 最大下载数
     * @return 无
     */
    protected void setMaxDownloadingSize(int maxSize) {
        // Values below 1 are rejected with IllegalArgumentException.
        if (maxSize < 1)
            throw new IllegalArgumentException("the maxSize must greatter than zero");

        mMaxSize = maxSize;

        // ThreadPoolExecutor rejects a maximum below core, so raising sets the maximum first and
        // lowering sets core first; e.g. 5 to 8 sets maximum 8 then core 8, and 5 to 3 sets core 3
        // then maximum 3.
        if (maxSize > downloadThreadPool.getMaximumPoolSize()) {
            downloadThreadPool.setMaximumPoolSize(maxSize);
            downloadThreadPool.setCorePoolSize(maxSize);
        } else {
            downloadThreadPool.setCorePoolSize(maxSize);
            downloadThreadPool.setMaximumPoolSize(maxSize);
        }
    }

    private boolean scanFile(DownloadEntry downloadInfo) {
        // Synchronized on this, the same lock buildListFromDB uses.
        synchronized (this) {
            if (downloadInfo == null) {
                return false;
            }

            String path = downloadInfo.mData;
            LogUtil.d(TAG, "+++begin scanning file " + path);
            final MediaScanner scanner = new MediaScanner(mContext);
            scanner.setMediaScannerListener(this);
            scanner.scanFile(path, "media/*");
            // The entry is marked scanned as soon as the scan is requested, not when it completes.
            downloadInfo.mMediaScanned = true;
            LogUtil.d(TAG, "+++end scanning file " + path);

            // The scanned flag is saved only when the entry has a URL digest, and on every row
            // with that digest.
            if (!TextUtil.isEmpty(downloadInfo.mUrlDigest)) {
                ContentValues v = new ContentValues();
                v.put("scanned", 1);

                String key = downloadInfo.mUrlDigest;
                final String where = "url_md = \"" + key + "\"";
                DBHelper.getInstance(mContext, "TingMp3DB.db", 2).update(
                        DBConfig.DownloadItemColumns.getContentUri(), v, where, null);
            }
            // Returns true whenever the entry is non-null; the scanner's result is not checked.
            return true;
        }
    }

    /**
     * Finds the entry by exact path among the finished downloads; a path that is not there, or an
     * empty list, ends the call with only a log line.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
        LogUtil.d(TAG, "+++onScanCompleted,uri:" + uri);
        DownloadEntry downloadInfo = null;
        if (mScanFileList != null && mScanFileList.size() > 0) {
            Collection<DownloadEntry> infos = mScanFileList.values();
            for (DownloadEntry info : infos) {
                if (info.mData != null && info.mData.equals(path)) {
                    downloadInfo = info;
                    break;
                }
            }
        }
        if (downloadInfo == null) {
            LogUtil.d(TAG, "+++ downloadInfo == null onScanCompleted ");
            return;
        }
        LogUtil.e(TAG, "FilePath:" + path);

        ContentValues values = new ContentValues();
        // Writes the entry's track title onto the media-store row that the scan created at uri.
        values.put(MediaStore.Audio.Media.TITLE, downloadInfo.mTrackTitle);

        if (mContext.getContentResolver().update(uri, values, null, null) > 0) {
            LogUtil.d(TAG, "ScanFile update success");
        }

        // The download row is deleted only after the scan has completed, and the controller is
        // told last.
        removeDownloadInfo(downloadInfo);
        mDownloadController.onScanCompleted(downloadInfo);

        LogUtil.d(TAG, "downloadInfo.isExist>> " + downloadInfo.isExist);
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it onto a row first.
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing.
     */
    private DownloadEntry getDownloadEntry(Cursor cursor) {
        DownloadEntry entry = null;
        if (null == cursor) {
            return entry;
        }

        int columnStatus, columnId, columnSongId, columnBitrate, columnAlbum;
        columnAlbum = cursor.getColumnIndexOrThrow("album");
        columnId = cursor.getColumnIndexOrThrow("_id");
        columnSongId = cursor.getColumnIndexOrThrow("song_id");
        columnBitrate = cursor.getColumnIndexOrThrow("bitrate");
        columnStatus = cursor.getColumnIndexOrThrow("status");
        // The scanned column becomes true only when it holds exactly 1.
        entry = new DownloadEntry(cursor.getInt(columnId),
                cursor.getString(cursor.getColumnIndexOrThrow("url")),
                cursor.getString(cursor.getColumnIndexOrThrow("url_md")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("track_title")),
                cursor.getString(cursor.getColumnIndexOrThrow("artist")),
                cursor.getString(columnAlbum),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("singer_img")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("lyric_url")),
                cursor.getString(cursor.getColumnIndexOrThrow("save_path")),
                cursor.getString(cursor
                        .getColumnIndexOrThrow("file_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("save_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("postfix")),
                cursor.getLong(cursor.getColumnIndexOrThrow("added_time")),
                cursor.getLong(cursor
                        .getColumnIndexOrThrow("last_mod")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
                cursor.getInt(cursor.getColumnIndexOrThrow("control")),
                cursor.getInt(columnStatus),
                cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getLong(cursor
                        .getColumnIndexOrThrow("current_bytes")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1,
                cursor.getLong(columnSongId),
                cursor.getString(columnBitrate));

        // Entries read from the database have no task attached yet, and _data is set after the
        // constructor because it is not one of its arguments.
        entry.mHasActiveThread = false;
        entry.mData = cursor.getString(cursor.getColumnIndexOrThrow("_data"));

        return entry;

    }

    protected void onMediaScannerConnected() {
        // Connects the connection made in the constructor, which has no client.
        mMediaScannerConnection.connect();
    }

    /**
     * Runs once, started from the constructor: it trims the download table through the controller
     * and passes the paths it returns, with "temp", to FileUtil.clearFiles.
     */
    private class TempDataCleaner extends Thread {

        @Override
        public void run() {
            ArrayList<String> datas = trimDatabase();
            FileUtil.clearFiles(datas, "temp");
        }
    }

    private ArrayList<String> trimDatabase() {

        // 30 is the limit handed to the controller's trim.
        int max = 30;
        return mDownloadController.trim(max);

    }

    protected void deleteDownload(long id, String bitrate, boolean finished) {
        final DownloadEntry entry = getDownloadEntry(id, bitrate);
        if (entry == null) {
            return;
        }

        // The entry is marked with status 490 and user action 4 before its task is cancelled.
        entry.mDownloadStatus = 490;
        entry.mUserAction = 4;

        cancelDownloadThread(entry);

        // Only a finished download is dropped from the map; otherwise the entry stays listed with
        // its new status.
        if (finished) {
            removeDownloadEntry(id, bitrate);
        }

        removePendingEntry(entry);

        // The temp file is removed whether or not the download finished.
        removeTempFile(entry);

        // A running download that was deleted frees a slot, so a queued entry may start.
        chooseToStart();
    }

    protected void removeDownloadEntry(long id, String bitrate) {
        String key = generalEntryKey(id, bitrate);
        mDownloadEntryMap.remove(key);
    }

    /**
     * @param id
     * @param bitrate
     * @return DownloadEntry
     */
    protected DownloadEntry getDownloadEntry(long id, String bitrate) {
        String key = generalEntryKey(id, bitrate);
        LogUtil.d(TAG, "getDownloadEntry=========== musicId=" + id + ", bitrate=" + bitrate);
        // When the map holds entries, only the map is used, so a key not there gives null with no
        // database lookup. When the map is empty, e.g. before BuildListThread has filled it, the
        // newest matching row is read from the database, and that entry is not added to the map.
        if (mDownloadEntryMap != null && mDownloadEntryMap.size() != 0) {
            return mDownloadEntryMap.get(key);
        } else {
            DownloadEntry item;
            String[] selectionArgs = {
                    String.valueOf(id), bitrate
            };
            Cursor cursor = DBHelper.getInstance(mContext, "TingMp3DB.db", 2)
                    .query(DBConfig.DownloadItemColumns.getContentUri(), null,
                    "song_id=? and bitrate=?",
                    selectionArgs, "added_time DESC");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = getDownloadEntry(cursor);
            } else {
                item = null;
            }
            if (cursor != null) {
                cursor.close();
            }
            return item;
        }
    }

    private String generalEntryKey(long id, String bitrate) {
        // A null bitrate turns into the text "null", e.g. song 42 gives "42#null".
        return String.valueOf(id) + "#" + bitrate;
    }
}
