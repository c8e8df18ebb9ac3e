/*
 * Downloads one DownloadInfo over HTTP into a temporary file named from a hash of its id, then
 * renames it to info.getPath(). A DownloadThread run on the shared executor does the I/O with up
 * to three attempts and reports only through handler messages, so listener and finish callbacks
 * run on the thread whose Looper the Handler was built on. When resumable is true, lengths are
 * saved to DownloadStore so a later run can continue with an HTTP Range request; otherwise a stop
 * or failure discards progress. The thread field marks an active attempt: start, cancel and
 * delete2 check and clear it.
 */
package com.priderio.app.smartheadset.android.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.priderio.app.smartheadset.android.download.data.DownloadStore;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;
import com.priderio.app.smartheadset.android.download.task.DownloadPaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadTask {

    private final static int MSG_START = 0;
    private final static int MSG_STOP = 1;
    private final static int MSG_PROGRESS = 2;
    private final static int MSG_FAILED = 3;
    private final static int MSG_COMPLETE = 4;

    private final String directory = DownloadPaths.getFileTempDir();
    private final DownloadInfo info;

    /**
     * Attempts used in the current run; it is forced to maxRetries to end the loop on success,
     * stop or final failure.
     */
    private int retryCount = 0;
    private final int maxRetries = 3;

    private final DownloadStore store;
    /**
     * Shared by the download thread and the handler callbacks; seeded from info so a saved task
     * resumes where it stopped.
     */
    private long totalLength;
    private long downloadedLength;
    private final ThreadPoolExecutor executor;
    private final String taskTag;
    private DownloadThread thread;
    /**
     * Task-level running flag; DownloadThread has its own separate running field.
     */
    private boolean running = false;
    private final HashMap<String, DownloadListener> listeners;
    private boolean resumable;
    private DownloadFinishListener finishListener;

    public interface DownloadFinishListener {
        public void onFinished(String id);
    }

    /**
     * Returns true if the directory exists or was created; prepareFile ignores the result, so a
     * missing directory shows up as an IOException when the file is opened.
     */
    private boolean ensureDirectory() {
        try {
            File file = new File(directory);
            if (file.exists()) {
                return true;
            } else {
                return file.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public DownloadTask(Context context, DownloadInfo info, ThreadPoolExecutor executor,
                        String tag, boolean canStop, boolean newTask) {
        this.resumable = canStop;
        this.executor = executor;
        this.taskTag = tag;
        totalLength = info.getTotalLength();
        downloadedLength = info.getDownloadedLength();
        store = new DownloadStore(context);
        listeners = new HashMap<String, DownloadListener>();
        this.info = info;
        // A new task's record is saved at once, which persistProgress does only when resumable.
        if (newTask) {
            persistProgress();
        }
    }

    private void persistProgress() {
        // Copies downloadedLength into info and saves it; non-resumable tasks never write to the
        // store.
        if (resumable) {
            info.setDownloadedLength(downloadedLength);
            store.save(info);
        }
    }

    private void dispatchStart() {
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners.values()) {
                listener.onStart(getInfo());
            }
        }
    }

    private void dispatchProgress() {
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners.values()) {
                listener.onProgress(getInfo(), resumable);
            }
        }
    }

    private void dispatchStop() {
        // A non-resumable stop discards progress before the listeners see the info.
        if (!resumable) {
            downloadedLength = 0;
        }
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners.values()) {
                listener.onStop(getInfo(), resumable);
            }
        }
    }

    private void dispatchCancel() {
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners.values()) {
                listener.onCancel(getInfo());
            }
        }
    }

    private void dispatchComplete() {
        if (!listeners.isEmpty()) {
            for (DownloadListener listener : listeners.values()) {
                listener.onComplete(getInfo());
            }
        }
        // The finish listener is notified after the listeners, and only on completion.
        if (finishListener != null) {
            finishListener.onFinished(info.getId());
        }
    }

    public String getId() {
        return info.getId();
    }

    public void setFinishListener(DownloadFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void removeListener(String name) {
        if (listeners.containsKey(name)) {
            listeners.remove(name);
        }
    }

    /**
     * A null listener removes the name; a repeated name replaces the earlier listener.
     */
    public void addListener(String name, DownloadListener listener) {
        if (listener == null) {
            removeListener(name);
        } else {
            listeners.put(name, listener);
        }
    }

    public void setResumable(boolean canStop) {
        this.resumable = canStop;
    }

    public void start() {
        // Does nothing while an attempt is active. MSG_START is posted before the thread is
        // queued, so onStart arrives before any progress from that run.
        if (thread == null) {
            retryCount = 0;
            running = true;
            handler.sendEmptyMessage(MSG_START);
            thread = new DownloadThread();
            executor.execute(thread);
        }
    }

    public void cancel() {
        // stopDownload saves progress and posts MSG_STOP; remove drops the thread from the
        // executor's queue if it has not started yet, while a running one exits at its next read.
        if (thread != null) {
            running = false;
            thread.stopDownload();
            executor.remove(thread);
            thread = null;
        }
    }

    /**
     * Stops any attempt, drops the stored record and deletes the temporary file; a file already at
     * info.getPath() is left alone.
     */
    public void delete2() {
        if (thread != null) {
            thread.stopDownload();
            thread = null;
        }
        store.remove(taskTag, info.getId());
        String tempPath = directory + "/(" + DownloadPaths.hashId(info.getId()) + ")"
                + info.getExtension();
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A Handler built with no arguments uses the Looper of the thread constructing the task.
     * MSG_FAILED is delivered to listeners as onCancel.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_START) {
                dispatchStart();
            } else if (message.what == MSG_STOP) {
                dispatchStop();
            } else if (message.what == MSG_PROGRESS) {
                dispatchProgress();
            } else if (message.what == MSG_FAILED) {
                dispatchCancel();
            } else if (message.what == MSG_COMPLETE) {
                dispatchComplete();
            }
        }
    };

    class DownloadThread extends Thread {

        private URL url;
        private RandomAccessFile file;
        private HttpURLConnection connection;
        private InputStream stream;
        /**
         * Highest percentage reported so far by this thread, so at most one progress message goes
         * out per whole percent.
         */
        private int lastPercent = -1;
        /**
         * Inside DownloadThread an unqualified running means this field; the task-level flag is
         * reached as DownloadTask.this.running.
         */
        private volatile boolean running = true;

        private void prepareFile() throws IOException {
            // getContentLength returns -1 when the server sends no length, so only a positive
            // value replaces totalLength. The file is pre-sized to a known length and opened in
            // rwd mode, which writes file content synchronously to storage.
            long length = connection.getContentLength();
            ensureDirectory();
            file = new RandomAccessFile(directory + "/(" + DownloadPaths.hashId(info.getId())
                    + ")" + info.getExtension(), "rwd");
            if (length > 0) {
                totalLength = length;
            }
            if (totalLength > 0) {
                file.setLength(totalLength);
                info.setTotalLength(totalLength);
                // Skipped after a stop, since stopDownload has already saved.
                if(running){
                      persistProgress();
                }
            }
        }

        /**
         * Forcing retryCount to maxRetries ends the run loop after the current attempt; the read
         * loop sees running false after its next read.
         */
        public void stopDownload() {
            running = false;
            retryCount = maxRetries;
            if(totalLength>0){
                persistProgress();
            }
            handler.sendEmptyMessage(MSG_STOP);
        }

        @Override
        public void run() {
            while (retryCount < maxRetries) {
                try {
                    // already complete: report 100% and stop
                    if (downloadedLength == totalLength && totalLength > 0) {
                        DownloadTask.this.running = false;
                        Message msg = new Message();
                        msg.what = MSG_PROGRESS;
                        msg.arg1 = 100;
                        handler.sendMessage(msg);
                        // Clearing thread lets start run again.
                        retryCount = maxRetries;
                        thread = null;
                        continue;
                    }
                    url = new URL(info.getUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // total length not known yet: take it from the response
                    if (totalLength < 1) {
                        prepareFile();
                    } else {
                        // resume from the downloaded position if the temporary file still exists
                        String tempPath = directory + "/(" + DownloadPaths.hashId(info.getId())
                                + ")" + info.getExtension();
                        File tempFile = new File(tempPath);
                        if (tempFile.exists()) {
                            file = new RandomAccessFile(directory + "/("
                                    + DownloadPaths.hashId(info.getId()) + ")"
                                    + info.getExtension(), "rwd");
                            // The file position matches the Range request, e.g. after 5000 bytes
                            // writing resumes at offset 5000 and the header asks for
                            // "bytes=5000-".
                            file.seek(downloadedLength);
                            connection.setRequestProperty("Range", "bytes="
                                    + downloadedLength + "-");
                        } else {
                            // The temporary file is gone, so the download restarts from zero and
                            // takes its length from the response again.
                            totalLength = info.getTotalLength();
                            downloadedLength = 0;
                            persistProgress();
                            prepareFile();
                        }
                    }

                    stream = connection.getInputStream();
                    if (downloadedLength > 0
                            && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The server sent the whole body, so writing starts again at the file start.
                        downloadedLength = 0;
                        file.seek(0);
                    }
                    byte[] buffer = new byte[4096];
                    int length;
                    // The read happens before running is checked, so after a stop the last chunk
                    // read is dropped without being written.
                    while (((length = stream.read(buffer)) != -1) && running) {
                        file.write(buffer, 0, length);
                        downloadedLength += length;
                        if (totalLength > 0) {
                            // Example: 1,048,576 of 4,194,304 bytes gives 25; the product is
                            // computed in long, so large files do not overflow.
                            final int percent = (int) (downloadedLength * 100 / totalLength);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                handler.sendEmptyMessage(MSG_PROGRESS);
                            }
                        }
                    }

                    // Only an exact byte count, or the end of a stream of unknown length,
                    // completes. A short stream goes through the retry path below.
                    if (downloadedLength == totalLength || (totalLength <= 0 && running)) {
                        // If the rename fails, the temporary file is deleted and listeners get
                        // onCancel; either way the stored record is removed and the task goes
                        // idle.
                        if (commitFile()) {
                            handler.sendEmptyMessage(MSG_COMPLETE);
                        } else {
                            String tempPath = directory + "/("
                                    + DownloadPaths.hashId(info.getId()) + ")"
                                    + info.getExtension();
                            File tempFile = new File(tempPath);
                            tempFile.delete();
                            handler.sendEmptyMessage(MSG_FAILED);
                        }
                        store.remove(taskTag, info.getId());
                        thread = null;
                        DownloadTask.this.running = false;
                    } else if (running) {
                        // The exception sends a short stream through the catch block, where it
                        // uses up an attempt like any other I/O error.
                        throw new IOException("Stream ended before all bytes arrived");
                    }

                    // Reached after completion, or when a stop ended the read loop; either way the
                    // loop ends.
                    retryCount = maxRetries;

                } catch (Exception e) {
                    // While still running, a resumable task keeps its bytes and temporary file, so
                    // the next attempt resumes with a Range request; after the third failure it
                    // saves progress, goes idle and reports MSG_FAILED.
                    if (running) {
                        if (resumable) {
                            ++retryCount;
                            if (retryCount >= maxRetries) {
                                if(totalLength>0){
                                    persistProgress();
                                }
                                executor.remove(thread);
                                thread = null;
                                DownloadTask.this.running = false;
                                handler.sendEmptyMessage(MSG_FAILED);
                            }
                        } else {
                            // A non-resumable task fails on the first error and loses its
                            // progress.
                            downloadedLength = 0;
                            retryCount = maxRetries;
                            DownloadTask.this.running = false;
                            thread = null;
                            handler.sendEmptyMessage(MSG_FAILED);
                        }
                    } else {
                        // stopped through stopDownload()
                        retryCount = maxRetries;
                    }
                    e.printStackTrace();
                } finally {
                    // Each resource is closed in its own try so one failing close does not skip
                    // the others.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (file != null) {
                            file.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    public DownloadInfo getInfo() {
        // Copies the current byte count into info first, so listeners always see the latest value.
        info.setDownloadedLength(downloadedLength);
        return info;
    }

    public boolean commitFile() {
        // Any file already at the target path is deleted before the rename.
        File targetFile = new File(info.getPath());
        if (targetFile.exists()) {
            targetFile.delete();
        }

        File tempFile = new File(directory + "/(" + DownloadPaths.hashId(info.getId()) + ")"
                + info.getExtension());

        String path = info.getPath();
        // The path must contain "/"; otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String dirPath = path.substring(0, path.lastIndexOf("/"));
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // renameTo reports failure by returning false, which the caller turns into MSG_FAILED.
        return tempFile.renameTo(targetFile);

    }

}
