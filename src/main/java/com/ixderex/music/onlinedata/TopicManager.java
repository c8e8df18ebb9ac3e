/*
 * Fetches topic data: the menu of topic categories, the items of one topic, and paged lists of
 * topics, optionally limited to a category code. Each Sync method validates what it checks, fills
 * a parameter map, and returns the model produced by a new DataAcquirer with a cache time from
 * DataAcquirer.getCacheTime. Invalid input instead returns an empty model with error code -904 and
 * makes no request. The Async methods run the Sync ones as Jobs on DataRequestThreadPool and
 * report through a TopicListener in onPostRun when the listener is not null. Only the lazily
 * created single instance is shared.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Topic;
import com.ixderex.music.model.TopicCategoryList;
import com.ixderex.music.model.TopicList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

public class TopicManager {
	private static final String CATEGORY_MENU = "Group_Subject";
	private static final String CATEGORY_STATION = "Genre_Subject";
	/**
	 * Volatile for the double-checked locking in getInstance; later calls get the first instance
	 * whatever context they pass.
	 */
	private static volatile TopicManager instance;

	protected TopicManager(Context context) {
		
	}
	
	protected static TopicManager getInstance(Context context) {
		if(instance != null) return instance;
		synchronized(TopicManager.class) {
			if(instance == null) instance = new TopicManager(context);
		}
		return instance;
	}
	
	public static interface TopicListener {
		public void onGetTopicCategory(TopicCategoryList categoryList);
		public void onGetTopic(Topic topic);
		public void onGetTopicList(TopicList topicList);
	}
	
	/**
	 * 获取专题分类
	 * @param context
	 * @param isNeedCache
	 * @param listener
	 */
	public void getTopicCategoryAsync(final Context context, final boolean isNeedCache, final TopicManager.TopicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			TopicCategoryList mCategoryList;
			@Override
			protected void run() {
				mCategoryList = getTopicCategorySync(context, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTopicCategory(mCategoryList);
				}
			}
		});
	}
	
	public TopicCategoryList getTopicCategorySync(Context context, boolean isNeedCache) {
		TopicCategoryList result = new TopicCategoryList();
		Map<String, String> params = new HashMap<String, String>();
		params.put("categorycode", CATEGORY_MENU);
		params.put("offset", "0");
		// The length is whatever MusicHelper.getPageSize yields for 0, so the helper's handling of
		// a zero size sets how many categories are requested.
		params.put("length", String.valueOf(MusicHelper.getPageSize(0)));
		DataAcquirer<TopicCategoryList> acquirer = new DataAcquirer<TopicCategoryList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	/**
	 * 获取指定专题内容
	 * @param context
	 * @param topicCode
	 * @param isNeedCache
	 * @param listener
	 */
	public void getTopicAsync(final Context context, final String topicCode, final boolean isNeedCache, final TopicManager.TopicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Topic mTopic;
			@Override
			protected void run() {
				mTopic = getTopicSync(context, topicCode, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTopic(mTopic);
				}
			}
		});
	}
	
	public Topic getTopicSync(Context context, String topicCode, boolean isNeedCache) {
		Topic result = new Topic();
		// Only an empty topicCode is rejected; the request then asks for a single window of up to
		// 100 items from offset 0, with no paging.
		if(TextUtil.isEmpty(topicCode)) {
			result.setErrorCode(-904);
			return result;
		}
		
		Map<String, String> param = new HashMap<String, String>();
		// A topic is read through the same category-item endpoint that
		// TopListManager.getTopListSync uses, keyed by categoryid.
		param.put("categoryid", topicCode);
		param.put("offset", "0");
		param.put("length", "100");
		DataAcquirer<Topic> acquirer = new DataAcquirer<Topic>();
		result = acquirer.acquire(
				context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryItem?", param, result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	/**
	 * 分页获取所有专题
	 * @param context
	 * @param pageNo
	 * @param pageSize
	 * @param isNeedCache
	 * @param listener
	 */
	public void getTopicListAsync(final Context context, final int pageNo, final int pageSize, final boolean isNeedCache, final TopicManager.TopicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Holds the result from run for onPostRun; both getTopicListAsync overloads report
			// through onGetTopicList, so a listener cannot tell them apart by callback.
			TopicList mTopicList;
			@Override
			protected void run() {
				mTopicList = getTopicListSync(context, pageNo, pageSize, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTopicList(mTopicList);
				}
			}
		});
	}
	
	public void getTopicListAsync(final Context context, final String categoryCode, final int pageNo, final int pageSize, final boolean isNeedCache, final TopicManager.TopicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			TopicList mTopicList;
			@Override
			protected void run() {
				mTopicList = getTopicListSync(context, categoryCode, pageNo, pageSize, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTopicList(mTopicList);
				}
			}
		});
	}
	
	/**
	 * Lists topics under the fixed station code; the overload below does the same with a
	 * caller-given category code.
	 */
	public TopicList getTopicListSync(Context context, int pageNo, int pageSize, boolean isNeedCache) {
		TopicList result = new TopicList();
		// Only pageNo is checked; pageSize is normalized by MusicHelper.getPageSize rather than
		// rejected.
		if(pageNo < 1) {
			result.setErrorCode(-904);
			return result;
		}
		
		pageSize = MusicHelper.getPageSize(pageSize);
		Map<String, String> params = new HashMap<String, String>();
		params.put("categorycode", CATEGORY_STATION);
		// Pages are 1-based: with a normalized size of 10, pageNo 2 gives offset 10 and length 10.
		params.put("offset", String.valueOf((pageNo - 1)*pageSize));
		params.put("length", String.valueOf(pageSize));
		DataAcquirer<TopicList> acquirer = new DataAcquirer<TopicList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStation?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	public TopicList getTopicListSync(Context context, String categoryCode, int pageNo, int pageSize, boolean isNeedCache) {
		TopicList result = new TopicList();
		// As in the overload above, only pageNo is validated; categoryCode is put into the
		// parameters without an empty check.
		if(pageNo < 1) {
			result.setErrorCode(-904);
			return result;
		}
		
		pageSize = MusicHelper.getPageSize(pageSize);
		Map<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		// The offset uses the normalized pageSize, so the window matches the length sent next.
		params.put("offset", String.valueOf((pageNo - 1)*pageSize));
		params.put("length", String.valueOf(pageSize));
		DataAcquirer<TopicList> acquirer = new DataAcquirer<TopicList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStation?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
}
