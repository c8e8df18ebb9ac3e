/*
 * Pauses every download when a broadcast arrives while the device is not on Wi-Fi, unless the
 * shared continue-download flag in DownloadManager is set.
 */
package com.ixderex.music.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;

/**
 * 广播接收器，处理下载相关事件
 */
public class DownloadReceiver extends BroadcastReceiver {
	private static final String TAG = DownloadReceiver.class.getSimpleName();	
	private DownloadManager mDownloadManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mDownloadManager = DownloadManager.getInstance(context);
		
		boolean network = NetworkUtil.isWifi(context);
		boolean isContinue = mDownloadManager.isContinueDownload();
		// Any received intent triggers this check; the intent's action is not inspected.
		if (!network && !isContinue) {
			LogUtil.w(TAG,
					"Non WIFI environment suspended Download.");			

			mDownloadManager.pauseAllDownload();
		}
	}
}
