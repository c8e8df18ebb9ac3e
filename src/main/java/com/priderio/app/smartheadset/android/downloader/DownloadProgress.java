/*
 * Holds an immutable pair of lengths, the total and the amount downloaded so far, which
 * FileDownloader.getProgressInfo copies out of its record for callers.
 */
package com.priderio.app.smartheadset.android.downloader;

/**
 * How much of a file is downloaded.
 */
public class DownloadProgress {

    private final long totalLength;
    private final long curLength;

    public DownloadProgress(long totalLength, long curLength) {
        this.totalLength = totalLength;
        this.curLength = curLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getCurLength() {
        return curLength;
    }
}
