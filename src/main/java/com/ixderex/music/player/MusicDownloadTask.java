/*
 * Downloads one song URL over HTTP into a temporary file on a worker thread and reports start,
 * progress, completion and failure to an optional listener. run() refuses to start a task that is
 * running or finished, then calls download(). download() opens the connection, sends a byte Range
 * header when resuming, and copies the body in chunks into the file at the current offset. When
 * download() catches an error it calls onError(), which switches to resume mode and calls
 * download() again, so a retry continues from the bytes already written. The volatile cancel flag
 * stops the copy loop between chunks, and cancelling also removes the partial file.
 */
package com.ixderex.music.player;

import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class MusicDownloadTask implements Runnable {
    private static final String TAG = MusicDownloadTask.class.getSimpleName();

    /**
     * May be null; every callback is guarded by a null check.
     */
    protected MusicDownloadTaskListener listener;

    private String mTempFile;
    private String mDownloadUrl;
    /**
     * Counts errors passed to onError over the task's whole life and is never reset, so the task
     * gets two retries in total before the third error is reported as taskFailed.
     */
    private int resetNum = 0;

    /**
     * Volatile so that a cancel from another thread is seen by the copy loop without taking its
     * lock.
     */
    protected volatile boolean mIsCanceled;

    protected boolean mIsRunning;

    protected boolean mIsFinished;

    private boolean mIsResume = false;

    protected int priority = 0;

    /**
     * Bytes already written; it is also the file offset for the next write and the start value of
     * the Range header.
     */
    private long mDownloadSize;
    private long mContentSize;
    protected long timeStamp;

    /**
     * Total expected length: the bytes already held plus the length the server reports for this
     * response.
     */
    private long mSongSize;

    public static final String TAG_RANGE = "RANGE";

    private static final int TIMEOUT = 120 ;
    private static final int BUFFER_SIZE = 1024;

    public MusicDownloadTask(String url, String tempFile, MusicDownloadTaskListener listener) {
        this.mDownloadUrl = url;
        this.listener = listener;
        this.mTempFile = tempFile;
        this.mIsCanceled = false;
    }

    /**
     * Waits one second before every attempt, including the retries that onError starts.
     */
    private void download() throws IOException,InterruptedException {
        InputStream mInputStream = null;
        RandomAccessFile mRandomAccessFile = null;
        Thread.sleep(1000);
        File file = new File(mTempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // A fresh start discards any old partial file, while a resume keeps it so that its bytes
        // can be continued.
        if (file.exists() && !mIsResume) {
            file.delete();
        }
        LogUtil.v(TAG, "download() ---> begin");
        HttpURLConnection mHttpURLConnection = HttpHelper.openConnection(mDownloadUrl);
        // Either condition means continue from the saved offset; with 4096 bytes saved the header
        // is bytes=4096-. taskStarted fires only on a fresh start.
        if (mIsResume || mDownloadSize > 0) {// 断点续传和重新下载
            String range = "bytes=" + mDownloadSize + "-";
            mHttpURLConnection.addRequestProperty("Range", range);
            LogUtil.e(TAG, "download range:" + range);
        } else if (listener != null) {
            listener.taskStarted(this);
        }
        try {
            int response = mHttpURLConnection.getResponseCode();
            // A 200 reply means the server sent the whole file instead of the requested range, so
            // writing starts again at offset zero.
            if (response == HttpURLConnection.HTTP_OK) {
                mDownloadSize = 0;
            }
            // getContentLength() returns -1 when the length is unknown. A non-positive length ends
            // the attempt with an error.
            long size = mHttpURLConnection.getContentLength();
            if (size <= 0) {
                onError(new Throwable("no content length, can't get content!!"));
                return;
            }
            mContentSize = size;
            // Example: resuming at 4096 with a 206 reply of length 6000 gives a total of 10096.
            mSongSize = mDownloadSize + mContentSize;
            LogUtil.e(TAG, "download file size:" + mSongSize);
            // These statuses end the task without a retry; the listener is told, and setting the
            // cancel flag also makes the finally block delete the temp file.
            if (response == 403) {
                if (listener != null) {
                    listener.taskFailed(this, new Throwable(
                            "get forbidden url,can't get content!!"));
                }
                mIsCanceled = true;
                return;
            }
            if (response == 405) {
                if (listener != null) {
                    listener.taskFailed(this, new Throwable(
                            "get unvailable url,can't get content!!"));
                }
                mIsCanceled = true;
                return;
            }
            mInputStream = mHttpURLConnection.getInputStream();
            if (mIsCanceled) {
                return;
            }
            mRandomAccessFile = new RandomAccessFile(mTempFile, "rw");
            // A fresh start presizes the file to the full length, while a resume keeps the file's
            // existing length.
            if (!mIsResume && mRandomAccessFile!=null) {
                mRandomAccessFile.setLength(mSongSize);
            }
        
            byte[] mByte = new byte[BUFFER_SIZE];
            // The copy holds this task's monitor, and each chunk is written at the current offset,
            // so a resumed file is filled in after the bytes it already has.
            synchronized (this) {
                while (!mIsCanceled && mSongSize >= mDownloadSize) {
                    int len = mInputStream.read(mByte);

                    // read() returns -1 at end of stream, which counts as completion.
                    if (len >= 0) {
                        mRandomAccessFile.seek(mDownloadSize);
                        mRandomAccessFile.write(mByte, 0, len);
                        mDownloadSize += len;
                        if (listener != null) {
                            listener.taskProgress(this, mDownloadSize,
                                    mSongSize);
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
            // The task is finished only when at least the whole expected size has been written;
            // after that, run() will not start it again.
            if (mSongSize > 0 && mDownloadSize >= mSongSize) {
                mIsFinished = true;
            }
            // A cancelled task, including one stopped by a 403 or 405, leaves no partial file.
            if(isCancel()){
                FileUtil.deleteFile(mTempFile);
            }
        }
        LogUtil.v(TAG, "download() ---> end");
    }

    /**
     * The first two errors switch to resume mode and retry at once on the same thread, nesting
     * download() calls; the third error goes to the listener as taskFailed.
     */
    private void onError(Throwable e) {
        resetNum++;
        if (resetNum < 3) {
           LogUtil.e(TAG, "Music Download Failed：" + resetNum);
            try {
                mIsResume = true;
                download();
            } catch (Exception e1) {
                e1.printStackTrace();
                onError(e1);
            }
            return;
        }
        if (listener != null) {
            listener.taskFailed(this, e);
        }
    }

    /**
     * Sets the flag that the copy loop checks and deletes the temp file at once; it always returns
     * true.
     */
    public boolean cancelTask() {
        boolean res = false;
        this.mIsCanceled = true;
        FileUtil.deleteFile(mTempFile);
        res = true;

        return res;
    }

    public boolean isCancel() {
        return this.mIsCanceled;
    }

    public boolean isFinished() {
        return this.mIsFinished;
    }

    /**
     * Makes the next run continue from mDownloadSize instead of starting over.
     */
    public void resume() {
        this.mIsResume = true;
        this.mIsCanceled = false;
    }

    @Override
    public void run() {
        // The check and the set are made together under a lock, so two threads calling run() on
        // the same task cannot both start it.
        synchronized (MusicDownloadTask.class) {
            if (mIsRunning || mIsFinished)
                return;
            mIsRunning = true;
        }
        // On Android a negative value raises the thread above the default priority of 0.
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

    /**
     * Clears the cancel flag without turning on resume mode.
     */
    public void startTask() {
        mIsCanceled = false;
    }

    public interface MusicDownloadTaskListener {
        void taskCancelled(MusicDownloadTask task, Object target);

        void taskCompleted(MusicDownloadTask task, Object target);

        void taskFailed(MusicDownloadTask task, Throwable e);

        void taskProgress(MusicDownloadTask task, long loaded, long total);

        void taskStarted(MusicDownloadTask task);
    }

}
