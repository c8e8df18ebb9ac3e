package com.priderio.app.smartheadset.android.download.data.model;

import java.io.Serializable;

/**
 * One row of the downloadinfo table: a task of a user, its URL, the file it is saved to and how
 * much of it is downloaded.
 */
public class DownloadInfo implements Serializable {

    private String userId;
    private String id;
    private String url;
    private String path;
    private String fileName;
    private long totalLength;
    private long downloadedLength;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The extension of the saved file with its dot, e.g. ".bin", or "" when it has none.
     */
    public String getExtension() {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getDownloadedLength() {
        return downloadedLength;
    }

    public void setDownloadedLength(long downloadedLength) {
        this.downloadedLength = downloadedLength;
    }
}
