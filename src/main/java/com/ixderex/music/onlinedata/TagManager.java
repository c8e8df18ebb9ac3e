/*
 * Fetches tag data from a remote service: category tags, the plain tag list, and the music tied to
 * one tag. Each Sync method builds a query map with JSON format and the engine's client id, then
 * hands it to a new DataAcquirer, which returns the filled model. Each Async twin wraps its Sync
 * call in a Job on DataRequestThreadPool and passes the result to a TagListener in onPostRun. The
 * class keeps no state beyond its lazily created single instance.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.CategoryTagList;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.ResourceList;
import com.ixderex.music.model.TagList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

public class TagManager {
	/**
	 * Volatile so that the double-checked read in getInstance never sees a half-built instance
	 * from another thread.
	 */
	private static volatile TagManager instance;

	protected TagManager(Context context) {
	}
	
	/**
	 * Only the first caller's context reaches the constructor, which ignores it; later calls
	 * return the same object whatever context they pass.
	 */
	protected static TagManager getInstance(Context context) {
		if(instance != null) return instance;
		synchronized(TagManager.class) {
			if(instance == null) instance = new TagManager(context);
		}
		return instance;
	}
	
	public static interface TagListener {
		public void onGetCategoryTagList(CategoryTagList categoryTagList);
		public void onGetTagList(TagList taglist);
		public void onGetTagMusicList(MusicList musicList);
	}
	
	public void getCategoryTagListASync(final Context context, final int pageNo, final int pageSize, final boolean isNeedCache, final TagManager.TagListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Carries the result from run to onPostRun; a null listener still triggers the
			// request, and its result is then dropped.
			CategoryTagList mCategoryTagList;
			@Override
			protected void run() {
				mCategoryTagList = getCategoryTagListSync(context, pageNo, pageSize, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetCategoryTagList(mCategoryTagList);
				}
			}
		});
	}
	
	/**
	 * Unlike getMusicListSync, this method sends pageNo and pageSize as given with no range check,
	 * and isNeedCache picks the cache time through DataAcquirer.getCacheTime.
	 */
	public CategoryTagList getCategoryTagListSync(Context context, int pageNo, int pageSize, boolean isNeedCache) {
		CategoryTagList taglist = new CategoryTagList();
		String url = "http://snsauth.musicservice.example/ws/tag/getlabels.do?";
		Map<String, String> param = new HashMap<String, String>();
		param.put("format", "json");
		param.put("pageId", String.valueOf(pageNo));
		param.put("rowsPerPage", String.valueOf(pageSize));
		param.put("clientId", SDKEngine.getInstance().getClientId());
		DataAcquirer<CategoryTagList> acquirer = new DataAcquirer<CategoryTagList>();
		CategoryTagList result = acquirer.acquire(
				context, url, param, taglist, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	public void getMusicListAsync(final Context context, final String tagId, final int pageNo, final int pageSize, final TagManager.TagListener listener) {
		DataRequestThreadPool.submit(new Job() {
			MusicList mMusicList;
			@Override
			protected void run() {
				mMusicList = getMusicListSync(context, tagId, pageNo, pageSize);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTagMusicList(mMusicList);
				}
			}
		});
	}
	
	public MusicList getMusicListSync(Context context, String tagId, int pageNo, int pageSize) {
		MusicList ml = new MusicList();
		// As in the top-list and topic managers, pageNo must be 1 or
		// more. An empty tagId or a non-positive pageSize returns error code -904 without any
		// request.
		if(TextUtil.isEmpty(tagId) 
				|| pageNo < 1 || pageSize <= 0) {
			ml.setErrorCode(-904);
			return ml;
		}
		
		String url = "http://snsauth.musicservice.example/ws/tag/resource/list.do?";
		Map<String, String> param = new HashMap<String, String>();
		param.put("format", "json");
		param.put("pageId", String.valueOf(pageNo));
		param.put("rowsPerPage", String.valueOf(pageSize));
		param.put("tid", tagId);
		param.put("objType", "music");
		param.put("clientId", SDKEngine.getInstance().getClientId());
		// The tag endpoint is read as a ResourceList through the four-argument acquire, which
		// takes no cache time. Its item ids are then resolved into a MusicList by the cloud
		// manager's getItemInfo, and that second call's result is what the caller gets.
		DataAcquirer<ResourceList> acquirer = new DataAcquirer<ResourceList>();
		ResourceList result = acquirer.acquire(
				context, url, param, new ResourceList());
		return OnlineManagerEngine.getInstance(context).getCloundManager(context)
				.getItemInfo(context, result.getItemIds());
	}
	
	public void getTagListAsync(final Context context, final boolean isNeedCache, final TagManager.TagListener listener) {
		DataRequestThreadPool.submit(new Job() {
			TagList mTagList;
			@Override
			protected void run() {
				mTagList = getTagListSync(context, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTagList(mTagList);
				}
			}
		});
	}
	
	/**
	 * Takes no paging arguments: it always asks for page 1 with 30 rows, so it requests a single
	 * page of at most 30 tags.
	 */
	public TagList getTagListSync(Context context, boolean isNeedCache) {
		TagList taglist = new TagList();
		String url = "http://snsauth.musicservice.example/ws/tag/gets.do?";
		Map<String, String> param = new HashMap<String, String>();
		param.put("format", "json");
		param.put("pageId", "1");
		param.put("rowsPerPage", "30");
		param.put("clientId", SDKEngine.getInstance().getClientId());
		DataAcquirer<TagList> acquirer = new DataAcquirer<TagList>();
		return acquirer.acquire(context, url, param, taglist, DataAcquirer.getCacheTime(isNeedCache));
	}
}
