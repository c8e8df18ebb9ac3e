/*
 * Downloads one URL over HTTP into a temporary file on a worker thread, with the same listener
 * callbacks and run() guard as the single-song task but with no automatic retry. download()
 * deletes any old file unless resuming, sends a Range header with the saved offset after resume()
 * is called, and copies the body in 10 KB chunks at that offset. Errors go straight to the
 * listener through onError(). Cancelling only sets the volatile flag, so the copy loop stops at
 * its next chunk and the partial file stays on disk.
 */
package com.ixderex.music.player;

import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class NextMusicDownloadTask implements Runnable {
	private static final String TAG = NextMusicDownloadTask.class.getSimpleName();

	protected MusicDownloadTaskListener listener;

	private String mTempFile;
	private String mDownloadUrl;

	protected volatile boolean mIsCanceled;

	protected boolean mIsRunning;

	protected boolean mIsFinished;

	private boolean mIsResume = false;

	protected int priority = 0;

	/**
	 * Bytes written so far; it is also the next write offset and the start value of the Range
	 * header on resume.
	 */
	private long mDownloadSize;
	private long mContentSize;
	protected long timeStamp;

	private long mSongSize;

	public static final String TAG_RANGE = "RANGE";

	private static final int TIMEOUT = 120;
	/**
	 * Each read takes up to 10240 bytes.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;

	public NextMusicDownloadTask(String url, String tempFile, MusicDownloadTaskListener listener) {
		this.mDownloadUrl = url;
		this.listener = listener;
		this.mTempFile = tempFile;
		this.mIsCanceled = false;
	}

	private void download() throws IOException {
		InputStream mInputStream = null;
		RandomAccessFile mRandomAccessFile = null;
		File file = new File(mTempFile);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// A fresh start removes the old file; a resume keeps it so that writing can continue past
		// its saved bytes.
		if (file.exists() && !mIsResume) {
			file.delete();
		}
		LogUtil.v(TAG, "download() ---> begin");
		HttpURLConnection mHttpURLConnection = HttpHelper.openConnection(mDownloadUrl);
		// The header is sent under the TAG_RANGE name, and HTTP header names are case-insensitive;
		// with 2048 bytes saved the value is bytes=2048-.
		if (mIsResume) {// 断点续传或重新下载
			mHttpURLConnection.addRequestProperty(TAG_RANGE, "bytes=" + mDownloadSize + "-");
		} else if (listener != null) {
			listener.taskStarted(this);
		}
		try {
			int response = mHttpURLConnection.getResponseCode();
			long size = mHttpURLConnection.getContentLength();
			// An unknown length (-1) or a zero length is reported as a failure and ends the
			// attempt.
			if (size <= 0) {
				onError(new Throwable("no content length, can't get content!!"));
				return;
			}
			if (mIsResume && response == HttpURLConnection.HTTP_OK) {
				// The full body was sent, so it is written again from the start.
				mDownloadSize = 0;
			}
			mContentSize = size;
			// Example: resuming at 2048 with a 206 reply of length 8000 gives 10048; after a reset
			// on a 200 reply, the total equals the content length.
			mSongSize = mDownloadSize + mContentSize;
			// These statuses report failure and set the cancel flag, and the file on disk is left
			// as it is.
			if (response == 403) {
				if (listener != null) {
					listener.taskFailed(this, new Throwable("get forbidden url,can't get content!!"));
				}
				mIsCanceled = true;
				return;
			}
			if (response == 405) {
				if (listener != null) {
					listener.taskFailed(this, new Throwable("get unvailable url,can't get content!!"));
				}
				mIsCanceled = true;
				return;
			}
			mInputStream = mHttpURLConnection.getInputStream();
			if (mIsCanceled) {
				return;
			}

			// Mode "rw" creates the file if it is missing; the file is not presized, so it grows
			// as chunks are written.
			mRandomAccessFile = new RandomAccessFile(mTempFile, "rw");
			if (!mIsResume) {
			}

			byte[] mByte = new byte[BUFFER_SIZE];
			synchronized (this) {
				// Each chunk is written at the current offset, and a cancel is noticed between
				// reads.
				while (!mIsCanceled && mSongSize >= mDownloadSize) {
					int len = mInputStream.read(mByte);
					if (len >= 0) {
						mRandomAccessFile.seek(mDownloadSize);
						mRandomAccessFile.write(mByte, 0, len);
						mDownloadSize += len;
						if (listener != null) {
							listener.taskProgress(this, mDownloadSize, mSongSize);
						}
					} else {
						if (listener != null) {
							listener.taskCompleted(this, null);
						}
						break;
					}
				}
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			onError(e);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(e);
		} catch (IOException e) {
			e.printStackTrace();
			onError(e);
		} catch (Exception e) {
			e.printStackTrace();
			onError(e);
		} finally {
			if (mHttpURLConnection != null) {
				mHttpURLConnection.disconnect();
			}
			if (mRandomAccessFile != null) {
				mRandomAccessFile.close();
			}
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The task is finished only when the whole expected size has been written; after that,
			// run() will not start it again.
			if (mSongSize > 0 && mDownloadSize >= mSongSize) {
				mIsFinished = true;
			}
		}
		LogUtil.v(TAG, "download() ---> end");
	}

	/**
	 * Reports each error once and makes no retry.
	 */
	private void onError(Throwable e) {
		if (listener != null) {
			listener.taskFailed(this, e);
		}
	}

	/**
	 * Only sets the flag; the file stays, so a later resume can continue from the saved bytes.
	 */
	public boolean cancelTask() {
		this.mIsCanceled = true;
		return true;
	}

	public boolean isCancel() {
		return this.mIsCanceled;
	}

	public boolean isFinished() {
		return this.mIsFinished;
	}

	/**
	 * Makes the next run send a Range header from mDownloadSize and keep the existing file.
	 */
	public void resume() {
		this.mIsResume = true;
		this.mIsCanceled = false;
	}

	@Override
	public void run() {
		// The check and the set are made together under a lock, so two threads calling run() on
		// the same task cannot both start it.
		synchronized (NextMusicDownloadTask.class) {
			if (mIsRunning || mIsFinished)
				return;
			mIsRunning = true;
		}
		android.os.Process.setThreadPriority(-16);
		if (TextUtil.isEmpty(mDownloadUrl)) {
			if (listener != null && !mIsCanceled) {
				listener.taskFailed(this, new Exception(" url is null "));
			}
			return;
		}

		try {
			mIsFinished = false;
			download();
		} catch (Throwable e) {
			if (listener != null) {
				if (mIsCanceled) {
					listener.taskCancelled(this, e);
				} else {
					listener.taskFailed(this, e);
				}
			}
		}
		mIsRunning = false;
	}

	public void setListener(MusicDownloadTaskListener listener) {
		this.listener = listener;
	}

	public void startTask() {
		mIsCanceled = false;
	}

	public interface MusicDownloadTaskListener {
		public void taskCancelled(NextMusicDownloadTask task, Object target);

		public void taskCompleted(NextMusicDownloadTask task, Object target);

		public void taskFailed(NextMusicDownloadTask task, Throwable e);

		public void taskProgress(NextMusicDownloadTask task, long loaded, long total);

		public void taskStarted(NextMusicDownloadTask task);
	}

}
