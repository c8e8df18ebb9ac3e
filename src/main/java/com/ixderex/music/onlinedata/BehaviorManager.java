/*
 * Reports and queries the signed-in user's behavior records: downloads, listens, and likes of
 * music, albums and stations. The create and createLike helpers read the access token and send a
 * request only when both the object id and the token are non-empty; me queries the user's records
 * with paging and a time window. Public async methods submit these helpers as Jobs on
 * DataRequestThreadPool and, when a listener is given, hand it the result from onPostRun.
 * getDownloadedMusicCountSync combines a stored VIP end date with me to count downloads in the
 * current 30-day membership period.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Behavior;
import com.ixderex.music.model.Music;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import java.util.HashMap;

/**
 * 用户行为相关的类
 * */
public class BehaviorManager {
	
	private static BehaviorManager instance;
	
	/**
	 * Behavior type codes sent as type; the same codes select which records me returns.
	 */
	private static final String TYPE_DOWNLOAD = "1";//下载
	private static final String TYPE_LISTEN = "3";//听
	
	/**
	 * Object type sent as objType. The station type is used for playlist likes and listens.
	 */
	private static final String OBJ_TYPE_MUSIC = "music";
	private static final String OBJ_TYPE_ALBUM = "album";
	private static final String OBJ_TYPE_RADIO = "station";
	
	/**
	 * libId is sent with every request. The time values go to me: TIME_DEFAULT with zero start and
	 * end for played music, and TIME_RANGE with an explicit window for the download count.
	 */
	private static final String LIB_DEFAULT = "-1";
	private static final String TIME_DEFAULT = "0";
	private static final String TIME_RANGE = "5";
	
	/**
	 * 获取本地的该类对象
	 * */
	protected static BehaviorManager getInstance(Context context){
		if (instance == null) {
			instance = new BehaviorManager();
		}
		return instance;
	}
	
	/**
	 * Fire-and-forget: it returns silently when objId or the access token is empty, and the
	 * acquired Behavior is discarded, so callers get no success or failure signal.
	 */
	private void create(Context context, String type, String objId, String objType) {
		if (TextUtil.isEmpty(objId))
			return;

		String accessToken = OAuthHelper.getToken(context, "ting_user_sns_token").getAccessToken();
		if (TextUtil.isEmpty(accessToken))
			return;

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("accessToken", accessToken);
		parameter.put("type", type);
		parameter.put("objId", objId);
		parameter.put("libId", LIB_DEFAULT);
		parameter.put("objType", objType);
		
		DataAcquirer<Behavior> acquirer = new DataAcquirer<Behavior>();
		acquirer.acquire(context, "https://snsauth.music.example/rs/behavior/create.do?", parameter, new Behavior());
	}
	
	/** 从当前时间起以30天为周期向前回溯，直到不晚于vipEndTime */
	private long getVipStartTime(long vipEndTime, long currentTime) {
		// Example: if vipEndTime is ten days after currentTime, the first value, currentTime minus
		// 30 days, is already not later than vipEndTime, so the loop exits at once. Each extra
		// pass moves back another 30 days.
		long vipStartTime = currentTime - 2592000000L;
		while (true) {
			if (vipStartTime <= vipEndTime) {
				break;
			}
			vipStartTime = vipStartTime - 2592000000L;
		}
		return vipStartTime;
	}
	
	private Behavior me(Context context, String type, String objType, String time, long startTime, long endTime, int pageId, int rowsPerPage) {
		Behavior behavior = new Behavior();
		
		// Reads the token under the same key as create and createLike.
		String accessToken = OAuthHelper.getToken(context, "ting_user_sns_token").getAccessToken();
		// 未登录时直接返回空结果
		if (TextUtil.isEmpty(accessToken)) {
			return behavior;
		}

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("accessToken", accessToken);
		parameter.put("type", type);
		parameter.put("libId", LIB_DEFAULT);
		parameter.put("objType", objType);
		parameter.put("time", time);
		parameter.put("pageId", String.valueOf(pageId));
		parameter.put("rowsPerPage", String.valueOf(rowsPerPage));
		// starttime and endtime are epoch milliseconds; the played-music query sends 0 for both.
		parameter.put("starttime", String.valueOf(startTime));
		parameter.put("endtime", String.valueOf(endTime));
		
		DataAcquirer<Behavior> acquirer = new DataAcquirer<Behavior>();
		return acquirer.acquire(context, "https://snsauth.music.example/rs/behavior/me.do?", parameter, behavior);
	}
	
	/** 下载音乐-创建下载行为
	 * @param itemId 音乐的资源ID 
	 * */
	public void downloadMusicAsync(final Context context, final String itemId) {
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_DOWNLOAD, itemId, OBJ_TYPE_MUSIC);
			}
		});
	}

	/**
	 * 下载完成-创建下载行为
	 * @param music 音乐对象
	 * @param subItemType 音质类型（如MP3-128K-FTD、MP3-320K-FTD）
	 */
	public void downloadedMusicAsync(final Context context, Music music, String subItemType) {
		// music must be non-null, since its fields are read before any check.
		downloadedMusicAsync(context, music.mId, music.mExclusivity, subItemType);
	}
	
	/**下载完成-创建下载行为*/
	public void downloadedMusicAsync(final Context context, final String itemId, int exclusivity, String subItemType) {
		//以下情况不创建下载行为
		if (10 == exclusivity || 1000 == exclusivity
			||	(1 == exclusivity && "MP3-128K-FTD".equals(subItemType))) {
			// Exclusivity 10 or 1000, or exclusivity 1 with the 128K sub-item type, records
			// nothing. For example, exclusivity 1 with the 320K type is still reported.
			return;
		}
		
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_DOWNLOAD, itemId, OBJ_TYPE_MUSIC);
			}
		});
	}
	
	/**
	 * 获得当前会员周期内下载的音乐数
	 * @param context
	 * @return
	 */
	public int getDownloadedMusicCountSync(Context context) {
		int downloadedMusicCount = 0;
		
		PreferencesHelper helper = PreferencesHelper.getPreferences(context);
		String vipEndTimeStr = helper.getVipEndTime();
		long vipEndTime = TimeUtil.parse(vipEndTimeStr, "yyyy-MM-dd");
		// A parse result of 0 is treated as having no VIP end date, and the count is 0 with no
		// request made.
		if (0L == vipEndTime) {
			return downloadedMusicCount;
		}
		
		// The end is pushed one day later before the comparison, so the end date itself still
		// counts as inside the membership.
		vipEndTime = vipEndTime + 86400000L;
		long now = TimeUtil.currentTimeMillis();
		// An expired membership also yields 0 without a request.
		if (now > vipEndTime) {
			return downloadedMusicCount;
		}

		// Only getTotalResult is used, so page 1 with 10 rows is enough. The window runs from
		// getVipStartTime back from now up to now.
		Behavior behavior = me(context, TYPE_DOWNLOAD, OBJ_TYPE_MUSIC, TIME_RANGE, getVipStartTime(vipEndTime, now), now, 1, 10);
		downloadedMusicCount = behavior.getTotalResult();
		
		return downloadedMusicCount;
	}
	
	public void getDownloadedMusicCountAsync(final Context context, final OnGetDownloadedMusicCountListener listener) {
		DataRequestThreadPool.submit(new Job() {
			int count = 0;
			
			@Override
			protected void run() {
				count = getDownloadedMusicCountSync(context);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onResult(count);
				}
			}
		});
	}
	
	/** 听歌曲-创建听的行为 */
	public void playedMusicAsync(final Context context, final String itemId) {
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_LISTEN, itemId, OBJ_TYPE_MUSIC);
			}
		});
	}
	
	public void getPlayedMusicAsync(final Context context, final int pageId, final int rowsPerPage, final OnGetPlayedMusicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			// Starts as null and is delivered as run left it.
			Behavior behavior = null;

			@Override
			protected void run() {
				behavior = me(context, TYPE_LISTEN, OBJ_TYPE_MUSIC, TIME_DEFAULT, 0, 0, pageId, rowsPerPage);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onResult(pageId, rowsPerPage, behavior);
				}
			}
		});
	}
	
	/**
	 * 创建喜欢行为
	 * */
	private Behavior createLike(Context context, String itemId, String objType) {
		Behavior behavior = new Behavior();
		if (TextUtil.isEmpty(itemId))
			return behavior;

		String accessToken = OAuthHelper.getToken(context, "ting_user_sns_token").getAccessToken();
		if (TextUtil.isEmpty(accessToken))
			return behavior;

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("accessToken", accessToken);
		parameter.put("objId", itemId);
		parameter.put("libId", LIB_DEFAULT);
		parameter.put("objType", objType);
		
		DataAcquirer<Behavior> acquirer = new DataAcquirer<Behavior>();
		return acquirer.acquire(context, "https://snsauth.music.example/rs/like/create.do?", parameter, behavior);
	}
	
	public void likeMusicAsync(final Context context, final String itemId, final OnLikeListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Behavior mBehavior;
			
			@Override
			protected void run() {
				mBehavior = createLike(context, itemId, OBJ_TYPE_MUSIC);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					// getCode is read from createLike's result. When the id or token was empty,
					// that result is a new Behavior that was never sent.
					listener.onLikeMusic(mBehavior.getCode());
				}
			}
		});	
	}
	
	/** 听一首歌曲 */
	public void listenMusicAsync(final Context context, final String itemId) {
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_LISTEN, itemId, OBJ_TYPE_MUSIC);
			}
		});
	}
	
	public void likePlaylistAsync(final Context context, final String itemId, final OnLikeListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Behavior mBehavior;
			
			@Override
			protected void run() {
				mBehavior = createLike(context, itemId, OBJ_TYPE_RADIO);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onLikePlaylist(mBehavior.getCode());
				}
			}
		});	
	}
	
	public void listenPlaylistAsync(final Context context, final String itemId) {
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_LISTEN, itemId, OBJ_TYPE_RADIO);
			}
		});
	}
	
	public void likeAlbumAsync(final Context context, final String itemId, final OnLikeListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Behavior mBehavior;
			
			@Override
			protected void run() {
				mBehavior = createLike(context, itemId, OBJ_TYPE_ALBUM);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onLikeAlbum(mBehavior.getCode());
				}
			}
		});
	}
	
	public void listenAlbumAsync(final Context context, final String itemId) {
		DataRequestThreadPool.submit(new Job() {
			@Override
			protected void run() {
				create(context, TYPE_LISTEN, itemId, OBJ_TYPE_ALBUM);
			}
		});
	}
	
	/**
	 * Each like method reports through its own callback, passing the code from the returned
	 * Behavior.
	 */
	public interface OnLikeListener {
		/** 喜欢歌曲-回调接口 */
		public void onLikeMusic(int code);
		
		public void onLikePlaylist(int code);
		
		public void onLikeAlbum(int code);
	}
	
	/** 获取我最近听过的歌曲-回调接口 */
	public interface OnGetPlayedMusicListener {
		/*
		 * @param pageId 页数
		 * @param rowsPerPage 每页歌曲个数
		 * @param behavior 结果
		 */
		public void onResult(int pageId, int rowsPerPage, Behavior behavior);
	}
	
	/**
	 * Receives the value from getDownloadedMusicCountSync, which is 0 when there is no current
	 * membership.
	 */
	public interface OnGetDownloadedMusicCountListener {
		public void onResult(int downloadMusicCount);
	}
}
