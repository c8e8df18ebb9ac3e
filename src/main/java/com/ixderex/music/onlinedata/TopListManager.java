/*
 * Fetches ranking-list data: the menu of ranking categories, ranking station descriptions with a
 * preview of their songs, and the songs of one ranking. Every Sync method builds a parameter map
 * with an offset/length window and passes it to a fresh DataAcquirer, together with an empty model
 * object and a cache time from DataAcquirer.getCacheTime. It returns whatever acquire returns.
 * Each Async method runs its Sync counterpart inside a Job submitted to DataRequestThreadPool and
 * hands the value to a TopListListener in onPostRun, skipping the callback when the listener is
 * null. Nothing but the lazily built single instance is shared between calls.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.TopListDescriptionList;
import com.ixderex.music.model.ToplistCategoryList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

public class TopListManager {
	/**
	 * Fixed category codes: the menu code feeds getToplistCategorySync, and the station code feeds
	 * the deprecated getTopListDescSync, which cannot choose a category.
	 */
	private static final String CATEGORY_MENU = "Group_RankList";
	private static final String CATEGORY_STATION = "Genre_RankList";
	/**
	 * Volatile for the double-checked locking in getInstance; the context given on first creation
	 * goes to an empty constructor and is not stored.
	 */
	private static volatile TopListManager instance;

	protected TopListManager(Context context) {
		
	}
	
	protected static TopListManager getInstance(Context context) {
		if(instance != null) return instance;
		synchronized(TopListManager.class) {
			if(instance == null) instance = new TopListManager(context);
		}
		return instance;
	}
	
	public static interface TopListListener {
		public void onGetDescriptionList(TopListDescriptionList descList);
		public void onGetToplistCategory(ToplistCategoryList toplistCategoryList);
		public void onGetTopList(MusicList musicList);
	}
	
	/**
	 * 获取排行榜分类列表
	 * @param context
	 * @param isNeedCache
	 * @param listener
	 */
	public void getToplistCategoryAsync(final Context context, final boolean isNeedCache, final TopListManager.TopListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Holds the value from run until onPostRun reads it; every Async method in this class
			// uses the same field pattern.
			ToplistCategoryList mToplistCategoryList;
			@Override
			protected void run() {
				mToplistCategoryList = getToplistCategorySync(context, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetToplistCategory(mToplistCategoryList);
				}
			}
		});
	}
	
	public ToplistCategoryList getToplistCategorySync(Context context, boolean isNeedCache) {
		ToplistCategoryList result = new ToplistCategoryList();
		Map<String, String> params = new HashMap<String, String>();
		params.put("categorycode", CATEGORY_MENU);
		// Requests one window of up to 100 entries from offset 0, so categories beyond the
		// hundredth are not fetched.
		params.put("offset", "0");
		params.put("length", "100");
		DataAcquirer<ToplistCategoryList> acquirer = new DataAcquirer<ToplistCategoryList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	/**
	 * 获取对应排行榜详情
	 * @param context
	 * @param categoryCode 分类ID
	 * @param itemSize 排行榜可关联音乐条数
	 * @param isNeedCache
	 * @param listener
	 */
	public void getTopListDescAsync(final Context context, final String categoryCode, final int itemSize, final boolean isNeedCache, final TopListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			TopListDescriptionList mList;
			@Override
			protected void run() {
				mList = getTopListDescSync(context, categoryCode, itemSize, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetDescriptionList(mList);
				}
			}
		});
	}
	
	@Deprecated
	public void getTopListDescAsync(final Context context, final int itemSize, final boolean isNeedCache, final TopListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			TopListDescriptionList mTopListDescriptionList;
			@Override
			protected void run() {
				mTopListDescriptionList = getTopListDescSync(context, itemSize, isNeedCache);
			}
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetDescriptionList(mTopListDescriptionList);
				}
			}
		});
	}
	
	/**
	 * Makes the same request as the categoryCode overload below, but with the category fixed to
	 * the station code.
	 */
	@Deprecated
	public TopListDescriptionList getTopListDescSync(Context context, int itemSize, boolean isNeedCache) {
		TopListDescriptionList result = new TopListDescriptionList();
		Map<String, String> params = new HashMap<String, String>();
		params.put("categorycode", CATEGORY_STATION);
		params.put("offset", "0");
		params.put("length", "100");
		// itemSize goes out unchecked as the size parameter, alongside a fixed window of 100
		// entries from offset 0.
		params.put("size", String.valueOf(itemSize));
		DataAcquirer<TopListDescriptionList> acquirer = new DataAcquirer<TopListDescriptionList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStationItem?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	public TopListDescriptionList getTopListDescSync(Context context, String categoryCode, int itemSize, boolean isNeedCache) {
		TopListDescriptionList result = new TopListDescriptionList();
		Map<String, String> params = new HashMap<String, String>();
		// categoryCode is not checked before it is put into the request parameters.
		params.put("categorycode", categoryCode);
		params.put("offset", "0");
		params.put("length", "100");
		params.put("size", String.valueOf(itemSize));
		DataAcquirer<TopListDescriptionList> acquirer = new DataAcquirer<TopListDescriptionList>();
		result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStationItem?", params, 
				result, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	public static final String EXTRA_TYPE_BALLADRY_SONGS = "29";
	public static final String EXTRA_TYPE_HOT_SONGS = "8";
	public static final String EXTRA_TYPE_SHARE_SONGS = "26";
	public static final String EXTRA_TYPE_DARK_HORSE_SONGS = "10";
	public static final String EXTRA_TYPE_ORIGINALITY_SONGS = "27";
	public static final String EXTRA_TYPE_WESTEN_SONGS = "28";
	public static final String EXTRA_TYPE_KTV_SONGS = "30";
	public static final String EXTRA_TYPE_FILM_SONGS = "31";
	
	/**
	 * 获得对应的排行榜数据
	 */
	public MusicList getTopListSync(Context context, String toplistId,
			int pageNo, int pageSize, boolean isNeedCache) {
		MusicList list = new MusicList();
		// The type is set before validation, so even an error result still carries the requested
		// ranking id.
		list.setType(toplistId);

		// An empty id or a pageNo below 1 returns error code -904 with no request; pageSize is not
		// checked here because it is normalized next.
		if(TextUtil.isEmpty(toplistId) || pageNo < 1) {
			list.setErrorCode(-904);
			return list;
		}

		// pageSize is replaced by the result of MusicHelper.getPageSize, and the offset below uses
		// that normalized size.
		pageSize = MusicHelper.getPageSize(pageSize);
		Map<String, String> params = new HashMap<String, String>();
		params.put("categoryid", toplistId);
		// Pages are 1-based: with a normalized size of 20, pageNo 3 gives offset (3-1)*20 = 40 and
		// length 20.
		params.put("offset", String.valueOf((pageNo -1)*pageSize));
		params.put("length", String.valueOf(pageSize));
		DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
		MusicList result = acquirer.acquire(context, "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryItem?", params, 
				list, DataAcquirer.getCacheTime(isNeedCache));
		return result;
	}
	
	/**
	 * 获得对应的排行榜数据
	 */
	public void getTopListAsync(final Context context, final String toplistId, 
			final int pageNo, final int pageSize, final boolean isNeedCache, final TopListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Result holder between run and onPostRun; a validation failure in getTopListSync
			// still reaches the listener as a MusicList with error code -904.
			MusicList mMusicList;
			@Override
			protected void run() {
				mMusicList = getTopListSync(context, toplistId, pageNo, pageSize, isNeedCache);
			}
			
			@Override
			protected void onPostRun() {
				if(listener != null) {
					listener.onGetTopList(mMusicList);
				}
			}
			
		});
		
	}
	
}
