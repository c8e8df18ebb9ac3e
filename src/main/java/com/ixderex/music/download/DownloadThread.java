/*
 * Runs one download on a background thread. It builds a ".temp" path from the entry's save path
 * and name; if that file exists it resumes with an HTTP Range request, otherwise it checks storage
 * and creates the file. It then streams the body into the file in 4096-byte chunks and reports
 * progress, completion and failures to the Handler as messages whose arg1 is the entry id, arg2 a
 * status and obj the entry. After a complete read, downloadSuccess renames the temp file to the
 * final name and marks the entry 200. The shared DownloadEntry is changed in place, and run's
 * finally block clears its running flags and releases the wake lock, connection and stream.
 */
package com.ixderex.music.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;

import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a single entry into a temporary file, resuming from an existing
 * temporary file when one is present.
 */
class DownloadThread implements Runnable {
	private static final String TAG = "DownloadThread";
	/**
	 * Written by cancelTask from another thread and read by the download thread before each read;
	 * volatile makes that write visible across the two threads.
	 */
	volatile boolean mIsCancel;
	private Context mContext;
	private DBHelper mDownloadDatabaseHelper;
	private DownloadEntry mDownloadEntry;
	private Handler mHandler;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param downloadEntry
	 * @param handler
	 */
	protected DownloadThread(Context context, DownloadEntry downloadEntry,
			Handler handler) {
		mContext = context;
		mDownloadDatabaseHelper = DBHelper.getInstance(mContext,
				"TingMp3DB.db", 2);

		mDownloadEntry = downloadEntry;
		mHandler = handler;
	}

	/**
	 * Does not interrupt a blocked read. The loop only sees the flag after the current read
	 * returns, then exits without sending any message and leaves the temp file for a later resume.
	 */
	public void cancelTask() {
		mIsCancel = true;
	}

	public void run() {
		mDownloadEntry.isRunning = true;
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		HttpURLConnection conn = null;
		PowerManager.WakeLock wakeLock = null;
		boolean continuingDownload = false;
		String feofFileName = "";
		InputStream in = null;
		FileOutputStream fileOutputStream = null;

		// Row for this entry's mId. A fresh download uses it to store the total size.
		Uri contentUri = ContentUris.withAppendedId(
				DBConfig.DownloadItemColumns.getContentUri(),
				mDownloadEntry.mId);

		LogUtil.d(TAG, "+++DownloadThread,run,id:" + mDownloadEntry.mMusicId);

		long totalBytes = 0;

		try {
			byte data[] = new byte[4096];

			int downloadedSize = 0;

			// Acquired before any network or file work and released in the finally block, so the
			// CPU keeps running for the whole transfer.
			wakeLock = requireWakeLock();

			String fileName = mDownloadEntry.mFileName;
			String savePath = mDownloadEntry.mSavePath;
			String saveName = mDownloadEntry.mSaveName;
			String postFix = mDownloadEntry.mPostFix;

			if (TextUtil.isEmpty(savePath)) {
				savePath = DownloadHelper.DEFAULT_DL_SUBDIR;
				LogUtil.d(TAG, "savepath is null,use the default save path :" + savePath);
			}
			if (TextUtil.isEmpty(saveName)) {
				saveName = fileName;
			}

			StringBuilder sb = new StringBuilder().append(savePath).append(File.separator).append(saveName);

			// For savePath "music" and saveName "song" this gives "music/song.temp", which is the
			// same path generateSaveFile creates for a fresh download.
			feofFileName = sb.append(".temp").toString();
			LogUtil.d(TAG, "check temp file :" + feofFileName);
			File tempFile = new File(feofFileName);
			if (tempFile.exists()) { // 如果该文件存在说明该文档为未下载完整
				// 检查本地文件
				continuingDownload = true;
				// The existing length is both the Range offset and the starting byte count.
				// totalBytes comes from the entry only when a size was recorded, that is, when it
				// is not -1.
				long fileLength = tempFile.length();
				LogUtil.d(TAG, "tempFile exist and the fileLength:" + fileLength);
				fileOutputStream = new FileOutputStream(feofFileName, true); // Append mode
				downloadedSize = (int) fileLength;
				if (mDownloadEntry.mTotalBytes != -1L) {
					totalBytes = mDownloadEntry.mTotalBytes;
				}
			} else {
				LogUtil.d(TAG, "tempFile is " + " not exist,");
				File tempDirFile = tempFile.getParentFile();
				if (!tempDirFile.exists()) {// 文件夹不存在就创建
					tempDirFile.mkdirs();
				}
			}

			String urlStr = mDownloadEntry.mUrl;// 下载链接地址
			LogUtil.d(TAG, "mDownloadEntry.mUrl = " + mDownloadEntry.mUrl);
			conn = HttpHelper.openConnection(urlStr);

			if (continuingDownload) {
				// For a 1000-byte temp file this asks for "bytes=1000-", meaning everything from
				// offset 1000 to the end.
				conn.addRequestProperty("RANGE", "bytes=" + downloadedSize
						+ "-");
			}

			int statusCode = conn.getResponseCode();
			LogUtil.d(TAG, "http response,statusCode:" + statusCode);

			// A resumed request must get 206 and a fresh one must get 200. A 200 to a range
			// request would resend the whole body onto the existing bytes, so it is refused. This
			// path reports an HTTP error code (400-599) as the failure status and any other code,
			// such as a 200 to a range request, as 494.
			if (((!continuingDownload) && statusCode != HttpURLConnection.HTTP_OK)
					|| (continuingDownload && statusCode != HttpURLConnection.HTTP_PARTIAL)) {
				LogUtil.d(TAG, "+++http error " + statusCode + " for "+ urlStr);

				int status = DownloadHelper.isStatusError(statusCode) ? statusCode : 494;
				mDownloadEntry.mDownloadStatus = status;
				sendDownloadMessage(107, status);

				return;
			}

			LogUtil.d(TAG, "+++received response for " + urlStr
					+ ",continuingDownload:" + continuingDownload);
			if (!continuingDownload) { // 非断点续传
				// HttpURLConnection returns -1 when the length is unknown. With -1 the free-space
				// check passes and -1 is what gets stored.
				int totalSize = conn.getContentLength();
				totalBytes = totalSize;

				// 保存创建文件
				DownloadFileInfo fileInfo = generateSaveFile(savePath, saveName, ".temp", totalSize);

				String destFileName = fileInfo.mFileName;

				// On failure the status from generateSaveFile (499, 498 or 492) is sent but,
				// unlike the HTTP error path, not stored on the entry.
				if (TextUtil.isEmpty(destFileName)) {
					int status = fileInfo.mStatus;
					LogUtil.d(TAG, "error: generateSaveFile,error,status:" + status);

					sendDownloadMessage(107, status);
					return;
				}

				// output file
				feofFileName = destFileName;
				// feofFileName now holds the path generateSaveFile actually opened, so the later
				// rename moves that file.
				fileOutputStream = fileInfo.mStream;

				LogUtil.d(TAG, "writing " + urlStr + " to " + feofFileName);

				updateDatabase(fileName, postFix, contentUri,
						String.valueOf(totalSize));
			}

			in = conn.getInputStream();

			boolean isReadOver = false;

			long lastTimestamp = 0;
			// Starting from the resumed offset makes progress throttling count only bytes received
			// in this run.
			int lastDowndedSize = downloadedSize;

			while (!mIsCancel) {
				int bytesRead = in.read(data);

				if (bytesRead == -1) { // 读取完成
					isReadOver = true;
					break;
				}
				try {
					if (fileOutputStream == null) {
						// Reopen the temporary file in append mode
						fileOutputStream = new FileOutputStream(feofFileName, true);
					}
					fileOutputStream.write(data, 0, bytesRead);
					downloadedSize += bytesRead;
					long currentTimestamp = System.currentTimeMillis();
					// Progress is sent only when more than 4096 bytes have arrived since the last
					// report and over 1000 ms have passed. Because lastTimestamp starts at 0, the
					// first report depends on the byte threshold alone; for example, two full
					// 4096-byte reads give 8192 and trigger it.
					if (downloadedSize - lastDowndedSize > 4096 && (currentTimestamp - lastTimestamp > 1000 )) {
						LogUtil.d(TAG, "download process notify,downloaded " + downloadedSize + ", contentLength:" + totalBytes );
						mDownloadEntry.mCurrentBytes = downloadedSize;
						sendDownloadMessage(103, mDownloadEntry.getDownloadStatus());
						lastTimestamp = currentTimestamp;
						lastDowndedSize = downloadedSize;
					}

				} catch (IOException ex) {
					LogUtil.d(TAG, "write file error,ex:"
							+ ex.toString());
					String exMsg = ex.getMessage();
					// Only an exact "No space left on device" message maps to 498, the same status
					// as the pre-check; any other write error maps to 492. Returning here skips
					// the rename, but finally still closes the stream.
					int status = "No space left on device".equals(exMsg) ? 498
							: 492;
					sendDownloadMessage(107, status);
					return;
				}

			}

			// True only when read returned -1. A cancelled loop leaves it false, so the partial
			// temp file stays in place.
			boolean finalSuccess = isReadOver;

			if (finalSuccess) {
				downloadSuccess(postFix, feofFileName, downloadedSize); // 如果没有下载完毕,这里只把已经下载的部分保存起来,等待下次恢复
			}

			LogUtil.d(TAG, "download thread has complete for path = "
					+ mDownloadEntry.mData);
			LogUtil.d(TAG, "download thread has complete  id = ("
					+ mDownloadEntry.mMusicId + "), " + "currentbytes: "
					+ mDownloadEntry.mCurrentBytes
					+ ", mTotalBytes\uff1a" + mDownloadEntry.mTotalBytes);
			// downloadSuccess sets current and total bytes to the same count, so this holds after
			// a successful rename. A failed rename sets 492 and suppresses the completion message.
			if (finalSuccess && mDownloadEntry.mDownloadStatus == 200
					&& mDownloadEntry.mCurrentBytes >= mDownloadEntry.mTotalBytes) {
				sendDownloadMessage(104, 200);
			}

		} catch (FileNotFoundException ex) {
			// FileNotFoundException must be caught before IOException because it is a subclass.
			// Each handler stores its status on the entry and also sends it.
			LogUtil.d(TAG, "file error : FileNotFoundException for "
					+ feofFileName + " : " + ex);
			ex.printStackTrace();
			mDownloadEntry.mDownloadStatus = 492;

			sendDownloadMessage(107, 492);
		} catch (IOException ex) {
			LogUtil.d(TAG, " IOException : " + mDownloadEntry.mMusicId + "  ex : " + ex);
			ex.printStackTrace();
			mDownloadEntry.mDownloadStatus = 495;

			sendDownloadMessage(107, 495);
		} catch (RuntimeException ex) {
			// Catches unchecked failures, including a NumberFormatException from Integer.parseInt
			// in updateDatabase.
			LogUtil.d(TAG, "+++Exception for id " + mDownloadEntry.mMusicId
					+ ",ex:" + ex);
			ex.printStackTrace();
			mDownloadEntry.mDownloadStatus = 491;

			sendDownloadMessage(107, 491);
		} finally {
			// These flags are cleared on every exit, including the early returns after HTTP and
			// file errors.
			mDownloadEntry.isRunning = false;

			mDownloadEntry.mHasActiveThread = false;

			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			if (conn != null) {
				conn.disconnect();
			}

			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
					fileOutputStream = null;
				} catch (IOException ex) {
					LogUtil.d(TAG, "+++Exception when closing the file after download : " + ex);
				}
			}
		}
	}

	/**
	 * Download successful, complete renaming the temporary file
	 *
	 * @param postFix
	 * @param feofFileName
	 * @param totalBytes
	 */
	private void downloadSuccess(String postFix, String feofFileName,
			int totalBytes) {
		// The final path is built from the entry's mSavePath (or the default directory when it is
		// empty) and mFileName, not from the saveName used for the temp file.
		String path = new StringBuilder().append(TextUtil.isEmpty(mDownloadEntry.mSavePath)
				? DownloadHelper.DEFAULT_DL_SUBDIR : mDownloadEntry.mSavePath)
				.append(File.separator).append(mDownloadEntry.mFileName)
				.append(".").append(postFix).toString();

		File from = new File(feofFileName); // temporary file
		File to = new File(path); // Downloaded file
		LogUtil.d(TAG, "+++success,rename temp:" + feofFileName + ",to real:" + path);

		// If the target already exists, drop the temporary file instead of renaming it
		if (to.exists()) {
			// If the target already exists, that file is kept and the new temp file is deleted.
			// The entry is still marked 200 and pointed at the path.
			from.delete();
		} else if (!from.renameTo(to)) {
			LogUtil.d(TAG, "+++rename failed for " + feofFileName);
			mDownloadEntry.mDownloadStatus = 492;
			sendDownloadMessage(107, 492);
			return;
		}

		// totalBytes is the full file size including resumed bytes; for example, 1000 bytes
		// resumed plus 3000 new gives 4000.
		mDownloadEntry.mTotalBytes = totalBytes;
		mDownloadEntry.mCurrentBytes = totalBytes;
		mDownloadEntry.mData = path;
		mDownloadEntry.mDownloadStatus = 200;
	}

	/**
	 * 更新数据库
	 *
	 * @param fileName
	 * @param postFix
	 * @param contentUri
	 * @param totalBytesStr
	 */
	private int updateDatabase(String fileName, String postFix, Uri contentUri,
			String totalBytesStr) {
		ContentValues values = new ContentValues();
		// Stores the bare file name with its postfix kept separately; the full final path is only
		// set later on the entry's mData.
		values.put("_data", fileName);
		values.put("postfix", postFix);
		int totalBytes = -1;
		if (totalBytesStr != null) {
			totalBytes = Integer.parseInt(totalBytesStr);
		}
		values.put("total_bytes", totalBytes);

		// The row is chosen by the id in contentUri, so no selection is passed.
		mDownloadDatabaseHelper.update(contentUri, values, null, null);

		mDownloadEntry.mTotalBytes = totalBytes;
		return totalBytes;
	}

	/**
	 * On success it carries the opened path, an open append stream and status 0; on failure it
	 * carries an empty name, a null stream and an error status. Callers test the empty name.
	 */
	class DownloadFileInfo {
		String mFileName;
		FileOutputStream mStream;
		int mStatus; // 0 on success, otherwise the error status

		public DownloadFileInfo(String fileName, FileOutputStream fileOs,
				int status) {
			mFileName = fileName;
			mStream = fileOs;
			mStatus = status;
		}
	}

	/**
	 * Generate download file
	 *
	 * @param directoryPath
	 * @param filename
	 * @param extension
	 * @param contentLength
	 * @return DownloadFileInfo
	 */
	private DownloadFileInfo generateSaveFile(String directoryPath,
			String filename, String extension, long contentLength) {
		LogUtil.d(TAG, "+++generateSaveFile,savePath:" + directoryPath
				+ ",saveName:" + filename + ",postFix:" + extension);
		// Returns 499 when external storage is not mounted.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			LogUtil.d(TAG, "+++download aborted - no external storage");
			return new DownloadFileInfo("", null, 499);
		}

		// Ensure that there is enough free space left, keeping a few blocks in reserve
		File root = Environment.getExternalStorageDirectory();
		String rootPath = root.getPath();

		StatFs stat = new StatFs(rootPath);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Four blocks are kept in reserve. With 4096-byte blocks and 104 available, (104 - 4) *
		// 4096 = 409600 bytes are usable, so a 500000-byte body is refused with 498. Space is
		// measured on the external storage root, whatever directoryPath is.
		if ((availableBlocks - 4) * blockSize < contentLength) {
			LogUtil.d(TAG, "+++download aborted - not enough free space");
			return new DownloadFileInfo("", null, 498);
		}

		File base = new File(directoryPath);

		FileOutputStream fileOs = null;

		String DEFAULT_SUFFIX = "";

		// mkdirs also creates any missing parent directories.
		if (!base.isDirectory() && !base.mkdirs()) {
			LogUtil.d(TAG, "file error :  can't create base directory "
					+ base.getPath());
			return new DownloadFileInfo("", null, 492);
		}

		StringBuilder sb = new StringBuilder(base.getPath()).append(
				File.separator).append(filename).append(extension);
		File file = new File(sb.toString());

		// If the name is taken, "-" plus the current milliseconds is appended (for example
		// "song.temp-<millis>"). That suffixed file is created when the stream opens below;
		// otherwise the plain name is created here.
		if (file.exists()) { // have the same name file
			DEFAULT_SUFFIX = String.valueOf(System.currentTimeMillis());
			sb.append("-").append(DEFAULT_SUFFIX);
		} else {
			try {
				file.createNewFile();
			} catch (IOException ex) {
				LogUtil.d(TAG, "file error: newFile.createNewFile");
				return new DownloadFileInfo("", null, 492);
			}

		}

		try {
			String fileName = sb.toString();
			// Append mode on a newly created, empty file behaves like writing from the start. Any
			// exception while opening maps to 492.
			fileOs = new FileOutputStream(fileName, true); // Append mode
			return new DownloadFileInfo(fileName, fileOs, 0);
		} catch (Exception e) {
			LogUtil.d(TAG, "file error: FileOutputStream error");
			return new DownloadFileInfo("", null, 492);
		}
	}

	/**
	 * sendMessage
	 *
	 * @param identity
	 * @param arg1
	 */
	private void sendDownloadMessage(int identity, int arg1) {
		// Without a handler nothing is reported, though statuses set on the entry remain.
		if (mHandler != null) {  //根据identity封装不同的message
			Message msg = mHandler.obtainMessage(identity);
			// arg1 carries mId, the database row id, not mMusicId.
			msg.arg1 = mDownloadEntry.mId;
			msg.arg2 = arg1;
			msg.obj = mDownloadEntry;
			LogUtil.d(TAG, "sendDownloadMessage :  what = " + identity
					+ " status = " + arg1);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Acquires a partial wake lock held for the duration of the download
	 *
	 * @return
	 */
	private PowerManager.WakeLock requireWakeLock() {
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock;
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadHelper");
		// Acquired with no timeout, so it stays held until run's finally block releases it.
		wakeLock.acquire();

		return wakeLock;

	}
}
