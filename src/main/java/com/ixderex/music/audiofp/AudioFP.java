/*
 * Finds the Music that matches a local audio file. It searches by tag text through SearchManager
 * first and falls back to DoresoMatch recognition of the file when the search gives nothing.
 * Outcomes go to the caller's IResultListener, and a successful tag search reports only its first
 * hit.
 */
package com.ixderex.music.audiofp;

import android.content.Context;

import com.ixderex.music.doresosdk.DoresoMatch;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.SearchManager;
import com.ixderex.utils.CollectionUtil;

public class AudioFP {

	public static interface IResultListener {
		void onResult(Music data);
		void onNotFound();
		void onComplete(String errorMessage);
		void onCancel();
	}
	private final String TAG = "AudioFP";
	private SearchManager mSearchManager;
	private DoresoMatch mDoresoMatch;

	public AudioFP(Context context) {
	    mSearchManager = OnlineManagerEngine.getInstance(context).getSearchManager(context);
		mDoresoMatch = DoresoMatch.getInstance(context);
	}

    /**
     * 有id3信息的先根据标签信息搜索，如果没有结果再进行识别
     */
    public void getMusicFromTitle(String path, String title, String album,
	        String artist, IResultListener listener) {
        SearchResult result = mSearchManager.searchMusic(title, artist, album);
        // A null result and an empty item list both lead to the recognition fallback.
        if (null == result || CollectionUtil.isEmpty(result.getItems())) {
            searchMusic(path, listener);
        } else {
            listener.onResult(result.getItems().get(0));
        }
	}
	/**
	 * 对音乐文件进行识别
	 * path 音乐的路径
	 */
	public void searchMusic(String path, IResultListener listener) {
		// With a null path nothing is started, and the listener is never called.
		if (path != null) {
			mDoresoMatch.getMp3Info(path, listener);
		}
	}

	public void cancel() {

	}
}
