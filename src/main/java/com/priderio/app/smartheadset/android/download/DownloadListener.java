/*
 * Callback contract for a DownloadTask's listeners; DownloadTask calls these from its Handler and
 * reports failures through onCancel.
 */
package com.priderio.app.smartheadset.android.download;

import com.priderio.app.smartheadset.android.download.data.model.DownloadInfo;

public interface DownloadListener {

    public void onStart(DownloadInfo info);

    public void onProgress(DownloadInfo info, boolean canStop);

    public void onCancel(DownloadInfo info);

    public void onStop(DownloadInfo info, boolean canResume);

    public void onComplete(DownloadInfo info);
}
