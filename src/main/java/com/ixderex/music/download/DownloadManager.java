/*
 * Front end for the download module: one shared instance takes requests keyed by song ID and
 * bitrate, checks them, and passes them to a DownloadController. Each request first rejects an
 * invalid song ID, and the lossless flag replaces the caller's bitrate with
 * LOSSLESS_DOWNLOAD_BITRATE. The constructor gets the controller and calls setThreadManager before
 * any request is forwarded. Bulk pause and resume fetch all entries from the controller and reuse
 * the single-entry methods. A static continue flag is shared with DownloadReceiver, which reads it
 * to decide whether downloads keep running off Wi-Fi.
 */
package com.ixderex.music.download;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

/**
 * 下载管理
 */
public class DownloadManager {
	private static String TAG = DownloadManager.class.getSimpleName();
	
	private static DownloadManager instance = null;
	private DownloadController mDownloadController;
	
	
	/**无损下载带宽*/
	public final static String LOSSLESS_DOWNLOAD_BITRATE = "MP3-320K-FTD";
	
	public final static String DEFAULT_DOWNLOAD_BITRATE = "MP3-128K-FTD";
	
	/**
	 * Static, so the value is shared by every caller; false means DownloadReceiver pauses
	 * everything when the device is not on Wi-Fi.
	 */
	private static boolean continueDownload = false;
	
	
	public void setCotinueDownload(boolean flag){
		continueDownload = flag;
	}
	
	public boolean isContinueDownload(){
		return continueDownload;
	}
	
	protected DownloadManager(Context context) {
		mDownloadController = DownloadController.getInstance(context);
		// Thread setup happens once here, before any add, pause or resume call reaches the
		// controller.
		mDownloadController.setThreadManager();
	}
	
	public static DownloadManager getInstance(Context context) {
		// Only the first call's context is used to build the controller; later calls return the
		// same object and ignore their argument.
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}
	
	/**
	 * 添加下载任务
	 * @param musicId
	 * @param bitrate
	 * @param isLossless
	 */
	public void addDownload(long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in addDownload musicId = " + musicId + " bitrate = " + bitrate);
		if (!Music.isValidId(musicId)) {
			return;
		}

		
		// The lossless flag wins over the bitrate argument, so a call with "MP3-128K-FTD" and
		// isLossless true is forwarded with MP3-320K-FTD.
		if (isLossless) {
			mDownloadController.addDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			mDownloadController.addDownload(musicId, bitrate);
		}
	}
	
	/**
     * 添加下载任务
     * @param mp3Url
     * @param musicId
     * @param bitrate
     * @param isLossless
     */
	public void addDownload(String mp3Url, long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in addDownload musicId = " + musicId + " bitrate = " + bitrate);
		if (!Music.isValidId(musicId)) {
			return;
		}

		
		// Same rule as the ID-only overload, but the caller's URL is handed to the controller
		// along with the chosen bitrate.
		if (isLossless) {
			mDownloadController.addDownload(mp3Url, musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			mDownloadController.addDownload(mp3Url, musicId, bitrate);
		}
	}
	
	/**
	 * 添加下载监听器
	 * @param musicId 下载的歌曲ID
	 * @param listener 下载监听器
	 */
	public void addDownloadListener(long musicId, DownloadProgressListener listener) {
		LogUtil.d(TAG, "in addListener musicId =" + musicId);
		
		// A null listener or an invalid ID is not forwarded, and nothing is reported to the
		// caller.
		if (!Music.isValidId(musicId) || listener == null) {
			return;
		}
		
		mDownloadController.addListener(musicId, listener);
	}
	
	/**
	 * 关闭下载数据库，与{@link openDownloadDB}对应，最好成对使用
	 * @see {@link openDownloadDB}
	 * @param context 
	 */
	public void closeDownloadDB(Context context){
	    // Uses the same database name and version as openDownloadDB; callers are expected to pair
	    // the two calls.
	    DBHelper.getInstance(context, "TingMp3DB.db", 2).closeDataBase();
	}
	
	/**
	 * 删除下载任务
	 * @param musicId
	 */
	public void deleteDownload(long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in deleteDownload musicId = " + musicId + " bitrate = " + bitrate);
		if (!Music.isValidId(musicId)) {
			return;
		}
		
		// The empty-bitrate check comes before the lossless branch, so an empty bitrate returns
		// early even when isLossless is true.
		if (TextUtil.isEmpty(bitrate)) {
			return;
		}
		if (isLossless) {
			mDownloadController.deleteDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			mDownloadController.deleteDownload(musicId, bitrate);
		}
	}
	
	/**
	 * 删除下载监听器
	 * @param musicId 下载的歌曲ID
	 */
	public void deleteDownloadListener(long musicId) {
		LogUtil.d(TAG, "in deleteDownloadListener musicId =" + musicId);
		if (!Music.isValidId(musicId)) {
			return;
		}
		mDownloadController.removeListener(musicId);
	}
	
	/**
	 * 获取全部下载实体
	 * @return
	 */
	public List<DownloadEntry> getAllDownloadEntryInfo() {
		return mDownloadController.getAllDownloadEntryInfo();
	}
	
	/**
	 * 获取下载实体
	 * @param musicId
	 * @return
	 */
	public DownloadEntry getDownloadEntryInfo(long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in getDownloadEntryInfo musicId = " + musicId + "bitrate:" + bitrate);
		if (!Music.isValidId(musicId)) {
			return null;
		}
		
		// Null here means invalid input; a null from the controller below is passed through as
		// well.
		if (TextUtils.isEmpty(bitrate)) {
			return null;
		}
		
		DownloadEntry entry = null;
		if (isLossless) {
			entry = mDownloadController.getDownloadEntry(musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			entry = mDownloadController.getDownloadEntry(musicId, bitrate);
		}
		
		return entry;
	}
	
	/**
	 * 打开下载数据库，与{@link closeDownloadDB}对应，最好成对使用
	 * @see 与{@link closeDownloadDB}对应
	 * @param context 
	 */
	public void openDownloadDB(Context context){
	    DBHelper.getInstance(context, "TingMp3DB.db", 2).openDataBase();
	}
	
	public void pauseAllDownload() {
		List<DownloadEntry> downloadEntries = getAllDownloadEntryInfo();
		if (downloadEntries == null) {
			return;
		}
		
		for (DownloadEntry downloadEntry : downloadEntries) {
			// Passes false for isLossless, so each entry is paused under the bitrate stored on it;
			// an entry saved with MP3-320K-FTD is paused under that string.
			pauseDownload(downloadEntry.getMusicId(), downloadEntry.getBitrate(), false);
		}
	}
	
	/**
	 * pause download task
	 * @param musicId
	 */
	public void pauseDownload(long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in pauseDownload musicId = " + musicId + " bitrate = " + bitrate);
		if (!Music.isValidId(musicId)) {
			return;
		}
		
		if (TextUtil.isEmpty(bitrate)) {
			return;
		}
		if (isLossless) {
			mDownloadController.pauseDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			mDownloadController.pauseDownload(musicId, bitrate);
		}

	}
	
	public void registerReceiver() {
		mDownloadController.registerReceiver();
	}
	
	public void resumeAllDownload() {
		List<DownloadEntry> downloadEntries = getAllDownloadEntryInfo();
		if (downloadEntries == null) {
			return;
		}
		
		for (DownloadEntry downloadEntry : downloadEntries) {
			int status = downloadEntry.getDownloadStatus();
			// Finished, already-present and canceled entries are skipped; every other status,
			// errors included, is handed to resumeDownload.
			if (DownloadStatus.STATUS_SUCCESS == status || DownloadStatus.STATUS_ALREADY_EXIST == status || DownloadStatus.STATUS_CANCELED == status) {
				continue;
			}
			
			// As in pauseAllDownload, the stored bitrate is used directly.
			resumeDownload(downloadEntry.getMusicId(), downloadEntry.getBitrate(), false);
		}
	}
	
	/**
	 * resume download task
	 * @param musicId
	 */
	public void resumeDownload(long musicId, String bitrate, boolean isLossless) {
		LogUtil.d(TAG, "in resumeDownload musicId = " + musicId + " bitrate = " + bitrate);
		if (!Music.isValidId(musicId)) {
			return;
		}
		
		if (TextUtil.isEmpty(bitrate)) {
			return;
		}
		if (isLossless) {
			mDownloadController.resumeDownload(musicId, LOSSLESS_DOWNLOAD_BITRATE);
		} else {
			mDownloadController.resumeDownload(musicId, bitrate);
		}

	}
	
	/**
	 * 设置最大下载数量
	 * @param size
	 */
	public void setMaxDownloadingSize(int size) {
	    // Skips the call when no controller is assigned.
	    if (this.mDownloadController != null) {
	        mDownloadController.setMaxDownloadingSize(size);
        }
	}
	
	/**
	 * 设置保存路径
	 * @param dirName
	 */
	public void setSavePath(String dirName){
		// Only the path string in DownloadHelper changes; its DOWNLOAD_DIRECTORY File keeps the
		// value read at class load.
		DownloadHelper.setDirPath(dirName);
	}
	
	public void unregisterReceiver() {
		mDownloadController.unregisterReceiver();
	}
	
	/**
	 * 下载监听器
	 */
	public interface DownloadProgressListener {
		/**
		 * 下载进度变化
		 * @param musicId
		 * @param bitrate
		 * @param bytesSoFar
		 * @param totalBytes
		 */
		void onDownloadProgressChanged(long musicId, String bitrate, long bytesSoFar, long totalBytes);
		/**
		 * 下载状态变化
		 * @param musicId
		 * @param newStatus 包含正常和异常状态的改变
		 * @see {@link DownloadStatus}
		 */
		void onDownloadStatusChanged(long musicId, String bitrate, int newStatus);
		/**
		 * 下载完成后媒体库扫描完成
		 * @param musicId
		 * @param path
		 */
		void onScanCompleted(long musicId, String path);
	}

}
