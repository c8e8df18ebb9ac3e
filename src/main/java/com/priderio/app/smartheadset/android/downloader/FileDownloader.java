/*
 * Streams one URL into a file on a worker thread, writing each buffer through RandomAccessFile and
 * saving the growing length to a DownloadStore row. That row uses the fixed user "music" and the
 * URL as its task id. The constructor reuses a stored row whose URL and path match and whose file
 * still exists; otherwise it starts a new record. start spawns the worker, and pause and release
 * clear the downloading flag that the loop polls. The worker field lets a newer start supersede an
 * older thread, which stops writing as soon as it sees that worker has changed.
 */
package com.priderio.app.smartheadset.android.downloader;

import android.os.Handler;
import android.os.Message;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.download.data.DownloadStore;
import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file, resuming with a Range request from the length kept in the
 * download store. Progress goes to the handler as message 1 (obj the URL, arg1 the current
 * length, arg2 the total length). Mode 1 means the length is not known in advance; mode 2 asks
 * the server for it when the downloader is built, which must not run on the main thread.
 */
public class FileDownloader {

    /**
     * Every record this class reads or writes carries this user id, with the URL as task id, so
     * deleteRecord(url) and the constructor's lookup address the same rows.
     */
    private static final String RECORD_USER = "music";

    private final String url;
    private final String path;
    private final Handler handler;
    private final DownloadStore store;
    private DownloadInfo record;
    private boolean resumable = true;
    private boolean error = false;
    private volatile boolean downloading = false;
    /**
     * Set by start. The read loop and the finally block compare it with the running thread, so
     * only the most recent thread writes data or clears downloading.
     */
    private volatile Thread worker;

    public FileDownloader(String url, String path, int mode, Handler handler) {
        this.url = url;
        this.path = path;
        this.handler = handler;
        store = new DownloadStore(SmartHeadsetAppliaction.getInstance());
        for (DownloadInfo info : store.getByUser(RECORD_USER)) {
            // A stored row is reused only if both URL and path match and the file is still on
            // disk; when several rows match, the last one in id order wins.
            if (url.equals(info.getId()) && path.equals(info.getPath()) && new File(path).exists()) {
                record = info;
            }
        }
        if (record == null) {
            record = new DownloadInfo();
            record.setUserId(RECORD_USER);
            record.setId(url);
            record.setUrl(url);
            record.setPath(path);
            if (mode == 2) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    int code = connection.getResponseCode();
                    // getContentLength gives -1 when the server sends no length; in that case
                    // download fills in the total once the stream ends.
                    record.setTotalLength(connection.getContentLength());
                    connection.disconnect();
                    error = code >= 400;
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        // The file stands from the start: the download manager drops a downloader whose file
        // is gone.
        if (!error) {
            try {
                new File(path).getParentFile().mkdirs();
                new File(path).createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    /**
     * Set by a failed length probe in the constructor or by a failed download; nothing in this
     * class sets it back to false.
     */
    public boolean hasError() {
        return error;
    }

    public DownloadProgress getProgressInfo() {
        return new DownloadProgress(record.getTotalLength(), record.getDownloadedLength());
    }

    public boolean isDownloading() {
        return downloading;
    }

    public synchronized void start() {
        if (downloading) {
            return;
        }
        downloading = true;
        worker = new Thread() {
            @Override
            public void run() {
                download();
            }
        };
        worker.start();
    }

    public void pause() {
        downloading = false;
    }

    public void deleteRecord(String url) {
        store.remove(RECORD_USER, url);
    }

    public void release() {
        downloading = false;
    }

    public void clear() {
        // Resets only the in-memory length. The next start then sends no Range header and rewrites
        // the file from byte 0. The stored row changes only when that run saves.
        record.setDownloadedLength(0);
    }

    private void download() {
        HttpURLConnection connection = null;
        RandomAccessFile out = null;
        InputStream in = null;
        try {
            // This is the resume offset: when resumable is off or the file is gone, the download
            // restarts from byte 0 instead of the stored length.
            long start = resumable && new File(path).exists() ? record.getDownloadedLength() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            // A 206 response means the Range request was honoured, so bytes are appended at start.
            // Any other success means the whole body is coming, so the file is rewritten from 0
            // and the total is taken from this response. For example, with 4096 of 10000 bytes
            // stored, a 206 keeps the total at 10000 and seeks to 4096, while a 200 truncates the
            // file to 0.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
                record.setTotalLength(connection.getContentLength());
            }
            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new RandomAccessFile(file, "rw");
            // setLength cuts off anything past start, so bytes on disk beyond the saved length are
            // discarded before writing resumes.
            out.setLength(start);
            out.seek(start);
            in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            long current = start;
            int length;
            // The flag and worker checks come before read, so a paused or superseded thread stops
            // before it blocks on another read.
            while (downloading && worker == Thread.currentThread() && (length = in.read(buffer)) != -1) {
                synchronized (this) {
                    // Checked again under the lock that start also holds, so once a new worker is
                    // assigned, the old thread cannot write another buffer.
                    if (worker != Thread.currentThread()) {
                        break;
                    }
                    out.write(buffer, 0, length);
                    current += length;
                    record.setDownloadedLength(current);
                    if (resumable) {
                        // The row is saved after every buffer, so the stored length keeps up with
                        // the bytes written to the file.
                        store.save(record);
                    }
                }
                sendProgress();
            }
            in.close();
            out.close();
            // If this thread is still downloading and still the worker here, the loop ended
            // because the stream ran out. When no total was known, the byte count read becomes the
            // total.
            if (downloading && worker == Thread.currentThread() && record.getTotalLength() <= 0) {
                record.setTotalLength(current);
                sendProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                // A superseded thread leaves the flag alone, because it now belongs to the newer
                // worker.
                if (worker == Thread.currentThread()) {
                    downloading = false;
                }
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendProgress() {
        Message msg = handler.obtainMessage(1, (int) record.getDownloadedLength(), (int) record.getTotalLength(), url);
        handler.sendMessage(msg);
    }
}
