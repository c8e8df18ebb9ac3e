/*
 * Wraps remote favourite and playlist requests: each synchronous method checks its arguments,
 * fills a parameter map and passes it to DataAcquirer, which returns a model object holding either
 * data or an error code. Failed checks never send a request; they set -904 for rejected arguments
 * or -1000 when preferences hold no library id. Each asynchronous overload first requires a
 * non-empty SNS access token, then submits a Job whose run calls the synchronous method and whose
 * onPostRun hands the stored result to the listener. Composite reads chain requests: favourite
 * songs are resolved into item info, and playlists are listed, described and then filled with
 * songs, one request per playlist. The only mutable shared state is the singleton instance; every
 * call builds its own map and acquirer.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.Songlist;
import com.ixderex.music.model.SonglistList;
import com.ixderex.music.model.VirtualObject;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.List;

public class CloundManager {

	/**
	 * objType value sent to the favourite endpoints for songs.
	 */
	private final static String OBJ_TYPE_MUSIC = "music";
	/**
	 * objType used for playlists: favourite add, remove, check and listing all send "station" when
	 * the subject is a playlist.
	 */
	private final static String OBJ_TYPE_RADIO = "station";
	private final static String OBJ_TYPE_ALBUM = "album";
	/**
	 * Volatile so a thread that skips the lock in getInstance still sees a fully built instance.
	 */
	private static volatile CloundManager instance;
	
	/**
	 * The context is ignored, so the instance holds no reference to whichever context created it.
	 */
	protected CloundManager(Context con) {
		
	}
	
	/**
	 * Double-checked locking: the unlocked read serves every call after the first, and the second
	 * check inside the lock stops two racing first callers from each building an instance.
	 */
	protected static CloundManager getInstance(Context con){
		if (instance != null) {
			return instance;
		}
			
		synchronized (CloundManager.class) {
			if (instance == null) {
				instance = new CloundManager(con);
			}
		}
		
		return instance;
	}
	
	/**
	 * Groups the callback types used by the asynchronous overloads; each callback receives the id
	 * it was called with, so a listener shared by several requests can match replies to requests.
	 */
	public static interface CloundInterface{
		//New interface below
		public static interface onGetCloundMusicListener {
			public void onGetCloundMusic(MusicList list);
		}
		
		public static interface isCloundSongListener {
			public void isCloundSong(String id, int isClound);
		}
		
		public static interface onCloundSongAddListener{
			public void onCloundSongAdd(String id, int errorCode);
		}
		
		public static interface onCloundSongDelListener{
			public void onCloundSongDel(String id, int errorCode);
		}
		
		/**
		 * One listener type serves three calls: getCloundPlaylistAsyn reports through
		 * onGetCloundPlayList, addCloundPlaylistAsyn through onAddCloundPlayList and
		 * delCloundPlaylistAsyn through onDelCloundPlayList.
		 */
		public static interface onCloundPlayListListener{
			public void onDelCloundPlayList(String songList, int errorCode);
			public void onAddCloundPlayList(String songList, int errorCode);
			public void onGetCloundPlayList(SonglistList cloundPlaylist);
		}
		
		public static interface isCloundPlaylistListener {
			public void isCloundPlaylist(String songListId, int isClound);
		}
		
		public static interface onGetPlaylistListListener {
			public void onGetPlaylistList(SonglistList songlist);
		}
		
		public static interface onGetSonglistDetailListener {
			public void onGetSonglistDetail(Songlist songlist, int errorCode);
		}
		
		public static interface onAddSonglistListener {
			public void onAddSonglist(String songlistId, int errorCode);
		}
		
		public static interface onUpdateSonglistListener {
			public void onUpdateSonglistName(String songlistId, int errorCode);
		}
		
		public static interface onDelSonglistListener {
			public void onDelSonglist(String songlistId, int errorCode);
		}
		
		public static interface onDelSongInSonglistListener {
			public void onDelSongInSonglist(String songlistId, String SongIds, int errorCode);
		}
		
		public static interface onAddSongToSonglistListener {
			public void onAddSongToSonglist(String songlistId, String SongIds, int errorCode);
		}
		
		//Old interface below
		public static interface onGetCollectSongsListener {
			public void onGetCollectSongs(MusicList list);
		}
		
	}
	
	/**
	 * Reads the token stored under the SNS key; isValid uses the same lookup to decide whether any
	 * asynchronous request is submitted.
	 */
	private String getSNSAccessToken(Context mContext){
		return OAuthHelper.getToken(mContext, "ting_user_sns_token").getAccessToken();
	}
	
	/**
	 * Every playlist request and every add or remove requires this id; an empty value yields -1000
	 * before any request is made.
	 */
	private String getLibrayId(Context con) {
		return PreferencesHelper.getPreferences(con).getLibraryId();
	}
	
	//New api below
	/**
	 * Get user's clound songs together with their item info.
	 */
	public MusicList getCloundSongs(Context mContext, int pageId,
			int rowsPerPage, boolean useCache) {
		// Starts as an empty list so a rejected page or size returns -904 without a request.
		MusicList musiclist = new MusicList();
		List<Music> musics = new MusicList().mItems;
		// Pages start at 1; a negative size is rejected, while a size of 0 still goes out.
		if (pageId < 1 || rowsPerPage < 0) {
			musiclist.setErrorCode(-904);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accessToken", getSNSAccessToken(mContext));
			params.put("pageId", String.valueOf(pageId));
			params.put("rowsPerPage", String.valueOf(rowsPerPage));
			params.put("objType", OBJ_TYPE_MUSIC);
			// Passes 10000 as the cache argument when useCache is set and 0 otherwise; the
			// acquirer fills and returns the list built above.
			musiclist = new DataAcquirer<MusicList>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/me.do?", params, musiclist, useCache?10000L:0L, 3);
			musics = musiclist.mItems;
			StringBuilder itemIds = new StringBuilder();
			if (musics != null) {
				// Joins the non-empty ids with commas, for example ids "a", "", "b" give "a,b";
				// the break on the last index stops a comma after a final non-empty id.
				for (int i = 0; i < musics.size(); i++) {
					Music music = musics.get(i);
					String id = music.mId;
					if (!TextUtil.isEmpty(id)) {
						itemIds.append(id);
						if (i == musics.size() - 1)
							break;
						itemIds.append(",");
					}
				}
				// Drops the separator left behind when the last entries had empty ids.
				TextUtil.dropTrailingComma(itemIds);
			}
			// A failed favourites request keeps its own error.
			if (musiclist.isAvailable())
				musiclist = getItemInfo(mContext, itemIds.toString());
		}
		return musiclist;
	}
	
	/**
	 * If no access token is stored, nothing is submitted and the listener is never called.
	 */
	public void getCloundSongs(final Context mContext, final int pageNo, final int pageSize, final boolean useCache, final CloundInterface.onGetCloundMusicListener listener){
		if (isValid(mContext)) {
			 DataRequestThreadPool.submit(new Job(){
				 // Written by run and read by onPostRun, which hands it on unchanged, errors
				 // included.
				 MusicList mMusicList;

					@Override
					protected void run() {
						mMusicList = getCloundSongs(mContext, pageNo, pageSize, useCache);					
					}

					@Override
					protected void onPostRun() {
						if (listener != null)
							listener.onGetCloundMusic(mMusicList);
					}
			});
		}
	}
	
	/**
	 * Get user's clound songs as returned by the favourite list, without item info.
	 */
	public MusicList getCloundSongsForIsInCloud(Context mContext, int pageId, int rowsPerPage, boolean useCache) {
		// Same favourites request as getCloundSongs, but the raw answer is returned without the
		// item-info lookup.
		MusicList list = new MusicList();
		if (pageId < 1 || rowsPerPage < 0) {
			list.setErrorCode(-904);
		} else {
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("accessToken", getSNSAccessToken(mContext));
			params.put("pageId", String.valueOf(pageId));
			params.put("rowsPerPage", String.valueOf(rowsPerPage));
			params.put("objType", OBJ_TYPE_MUSIC);
			list = new DataAcquirer<MusicList>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/me.do?", params, list, useCache?10000L:0L, 3);
		}
		return list;
	}
	
	/**
	 * Get user's clound playlists with their info and songs.
	 */
	public SonglistList getCloundPlaylist(Context mContext, int pageId, int rowsPerPage, boolean useCache) {
		SonglistList list = new SonglistList();
		if (pageId < 1 || rowsPerPage < 0) {
			list.setErrorCode(-904);
		} else {
			// The library id is needed here only to build the playlist keys in getPlaylistInfo; it
			// is not sent in the favourites request.
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				list.setErrorCode(-1000);
			} else {
				HashMap<String, String> params = new HashMap<String,String>();
				params.put("accessToken", getSNSAccessToken(mContext));
				params.put("pageId", String.valueOf(pageId));
				params.put("rowsPerPage", String.valueOf(rowsPerPage));
				params.put("objType", OBJ_TYPE_RADIO);
				list = new DataAcquirer<SonglistList>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/me.do?", params, list, useCache?10000L:0L, 3);
				// A failed favourites request keeps its own error.
				if (list.isAvailable())
					list = getPlaylistInfo(list, libId,mContext, useCache);
			}
		}
		return list;
	}
	
	public void getCloundPlaylistAsyn(final Context mContext, final int pageNo, final int pageSize, final boolean useCache, final CloundInterface.onCloundPlayListListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				// Stays null if run does not assign it, and can be null after run too, when the
				// favourites list was empty.
				SonglistList songlist = null;
				@Override
				protected void run() {
					songlist = getCloundPlaylist(mContext, pageNo, pageSize, useCache);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						listener.onGetCloundPlayList(songlist);
					}
				}
			});
		}
	}
	
	/**
	 * Get the info of the given playlists and load the songs of each one.
	 * Returns null when the given list has no playlists.
	 */
	private SonglistList getPlaylistInfo(SonglistList list, String libraryId, Context mContext, boolean useCache){
		// Returns null for a null or empty list, so nothing is requested.
		List<Songlist> mlists = list.songlists;
		if (!CollectionUtil.isEmpty(mlists)) {
			StringBuilder builder = new StringBuilder();
			// Builds "libraryId-playlistId" keys joined by commas, for example library "7" with
			// playlists "a" and "b" gives "7-a,7-b"; null entries are skipped.
			for (int i = 0; i < mlists.size(); i++) {
				Songlist mlist = mlists.get(i);
				if (mlist != null) {
					String playlistId = mlist.getSonglistId();
					builder.append(libraryId).append("-").append(playlistId);
					if (i == mlists.size() - 1)
						break;
					builder.append(",");
				}
			}
			// Drops the separator left behind when the last playlists were null.
			TextUtil.dropTrailingComma(builder);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("playlistitem", builder.toString());
			// The acquirer refills the same list object, so its songlists now come from the info
			// response rather than the favourites response.
			list = new DataAcquirer<SonglistList>().acquire(mContext, "http://api.tunecloud.example/ContentServiceWS/PlayList/getPlayListInfo?", params, list, useCache?10000L:0L, 3);
			List<Songlist> mLists = list.songlists;
			// An empty answer parses to no list at all.
			for (int j = 0; mLists != null && j < mLists.size(); j++) {
				Songlist songlist = mLists.get(j);
				// A reported count of 0 is replaced by 30, so each playlist requests at least a
				// first page of 30 songs.
				int count = songlist.getCount();
				if(count==0){
					count = 30;
				}
				// One detail request per playlist, always page 1; getSonglistDetail caps the page
				// at 50, so longer playlists get only their first 50 songs, and an error in a
				// detail call leaves that playlist with whatever songs the error object holds.
				songlist.songs = getSonglistDetail(
						mContext, songlist.getSonglistId(), 1, 
						count, useCache).songs;
			}
			return list;
		}
		return null;
	}

	/**
	 * Add objects of the given type to the clound.
	 */
	private int addClound(Context mContext, String id, String objType) {
		VirtualObject mvObject = new VirtualObject();
		if (TextUtil.isEmpty(id)) {
			mvObject.setErrorCode(-904);
		} else {
			// The stored library id is only checked for presence; the request itself sends libId
			// -1.
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				mvObject.setErrorCode(-1000);
			} else {
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("accessToken", getSNSAccessToken(mContext));
				params.put("libId", "-1");
				params.put("objType", objType);
				params.put("objIds", id);
				// Passes 0 as the cache argument, as every write in this class does.
				mvObject = new DataAcquirer<VirtualObject>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/create.do?", params, mvObject, 0L, 3);
			}
		}
		return mvObject.getErrorCode();
	}
	
	/**
	 * Remove objects of the given type from the clound.
	 */
	private int delClound(Context mContext, String id, String objType) {
		VirtualObject mvObject = new VirtualObject();
		if (TextUtil.isEmpty(id)) {
			mvObject.setErrorCode(-904);
		} else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				mvObject.setErrorCode(-1000);
			} else {
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("accessToken", getSNSAccessToken(mContext));
				params.put("objType", objType);
				params.put("objIds", id);
				params.put("libId", "-1");
				mvObject = new DataAcquirer<VirtualObject>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/remove.do?", params, mvObject, 0L, 3);
			}
		}
		return mvObject.getErrorCode();
	}
	
	/**
	 * Check whether an object of the given type is in the clound.
	 */
	private int isInClound(Context mContext, String id, String objType) {
		VirtualObject mvObject = new VirtualObject();
		mvObject.id = id;
		mvObject.isFavSong = 0;
		if (TextUtil.isEmpty(id)) {
			mvObject.setErrorCode(-904);
		} else {
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("accessToken", getSNSAccessToken(mContext));
			params.put("objIds", id);
			params.put("libIds", "-1");
			params.put("objType", objType);
			// Unlike the other calls, this one passes no final retry argument to acquire.
			mvObject = new DataAcquirer<VirtualObject>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/resource/whether.do?", params, mvObject, 0L);
		}
		return mvObject.isFavSong;
	}
	
	
	/**
	 * Check if a music is in clound
	 * 
	 * @param mContext
	 *            context
	 * @param id
	 *            the music's id
	 */
	public int isSongInClound(Context mContext, String id) {
		return isInClound(mContext,id,OBJ_TYPE_MUSIC);
	}
	
	/**
	 * The listener receives the flag from isSongInClound as its second argument.
	 */
	public void isSongInClound(final Context mContext, final String songId, final CloundInterface.isCloundSongListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;
				@Override
				protected void run() {
					code = isSongInClound(mContext, songId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.isCloundSong(songId, code);
				}
			});
		}
	}
	
	/**
	 * Check if a playlist is in clound.
	 * 
	 * @param mContext
	 *            context
	 * @param id
	 *            the playlist's id
	 */
	public int isPlaylistInClound(Context mContext, String id) {
		return isInClound(mContext,id,OBJ_TYPE_RADIO);
	}
	
	public void isPlaylistInClound(final Context mContext, final String listId, final CloundInterface.isCloundPlaylistListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;
				@Override
				protected void run() {
					code = isPlaylistInClound(mContext, listId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.isCloundPlaylist(listId, code);
				}
			});
		}
	}
	
	/**
	 * Returns the error code of the favourite create request, -904 for an empty id or -1000
	 * without a library id.
	 */
	public int addCloundSong(Context mContext, String songId) {
		return addClound(mContext,songId,OBJ_TYPE_MUSIC);
	}

	public void addCloundSong(final Context mContext, final String songId, final CloundInterface.onCloundSongAddListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = addCloundSong(mContext, songId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.onCloundSongAdd(songId, code);
				}
			});
		}
	}

	public int addCloundPlaylist(Context mContext, String playlistId) {
		return addClound(mContext,playlistId,OBJ_TYPE_RADIO);
	}
	
	/**
	 * Reports through onAddCloundPlayList of the shared playlist listener.
	 */
	public void addCloundPlaylistAsyn(final Context mContext, final String listId, final CloundInterface.onCloundPlayListListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = addCloundPlaylist(mContext, listId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.onAddCloundPlayList(listId, code);
				}
			});
		}
	}

	public int delCloundSong(Context mContext, String songId) {
		return delClound(mContext,songId,OBJ_TYPE_MUSIC);
	}

	public void delCloundSong(final Context mContext, final String songId, final CloundInterface.onCloundSongDelListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = delCloundSong(mContext, songId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.onCloundSongDel(songId, code);
				}
			});
		}
	}
	
	public int delCloundPlaylist(Context mContext, String listId) {
		return delClound(mContext,listId,OBJ_TYPE_RADIO);	
	}
	
	/**
	 * Reports through onDelCloundPlayList of the shared playlist listener.
	 */
	public void delCloundPlaylistAsyn(final Context mContext, final String listId, final CloundInterface.onCloundPlayListListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = delCloundPlaylist(mContext, listId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) 
						listener.onDelCloundPlayList(listId, code);
				}
			});
		}
	}
	
	
	
	/**
	 * Sends one request per id, reusing the same map with objId overwritten each time; only the
	 * last id's error code is returned, each one is logged.
	 */
	private int requestLoop(Context con, String[] array, String url, HashMap<String, String> params, VirtualObject mvObject) {
		int errorCode = 0;
		for (String id : array) {
			params.put("objId", id);
			mvObject = new DataAcquirer<VirtualObject>().acquire(con, url, params, mvObject, 0L, 3);
			errorCode = mvObject.getErrorCode();
			LogUtil.d("addCloundSong&delCloundSong", "Song id:" + id + ",result:" + errorCode);
		}
		
		return errorCode;
	}
	
	
	/**
	 * Item ids are a comma-joined list; an empty string gives -800 with "no data" instead of a
	 * request.
	 */
	public MusicList getItemInfo(Context mContext, String itemIds){
		MusicList musicList = new MusicList();
		if(TextUtils.isEmpty(itemIds)){
			musicList.setErrorCode(-800);
			musicList.setErrorDescription("no data");
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("itemid", itemIds);
			musicList = new DataAcquirer<MusicList>().acquire(mContext, "http://api.tunecloud.example/ContentServiceWS/ItemInfo/getItemInfo?", params, musicList, 3L);
		}
		return musicList;
	}
	
	/**
	 * Gate for every asynchronous overload: true only when a non-empty SNS access token is stored.
	 */
	private boolean isValid(Context mContext){
		return !TextUtil.isEmpty(getSNSAccessToken(mContext));
	}
	
	/**
	 * Upper bound on comma-separated ids per addSongToSonglist call.
	 */
	private final static int LENS_OF_SONGIDS = 100;
	
	public void addSonglist(final Context mContext, final String title, final CloundInterface.onAddSonglistListener listener) {
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				VirtualObject obj;
				@Override
				protected void run() {
					obj = addSonglist(mContext, title);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						// Passes the new songlist id and error code from the VirtualObject that
						// addSonglist returned.
						listener.onAddSonglist(obj.songListId, obj.getErrorCode());
					}
				}
			});
		}
	}

	/**
	 * Create a new songlist named after the given title.
	 */
	public VirtualObject addSonglist(final Context mContext, final String title) {
		VirtualObject obj = new VirtualObject();
		// Titles must be 1 to 30 characters; anything else gives -904 without a request.
		if (TextUtil.isEmpty(title) || title.length()>30) {
			obj.setErrorCode(-904);
		} else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				obj.setErrorCode(-1000);
			} else {
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("playlistname", title);
				params.put("libraryid", libId);
				// The title doubles as the description; type 0, shared 0 and rating 1 are sent as
				// fixed values.
				params.put("description", title);
				params.put("type", String.valueOf(0));
				params.put("shared", String.valueOf(0));
				params.put("rating", String.valueOf(1));
				obj = new DataAcquirer<VirtualObject>().acquire(mContext, "http://api.tunecloud.example/ContentServiceWS/PlayList/addPlayList?", params, obj, 0L,3);
			}
		}
		
		return obj;
	}
	
	/**
	 * Add songs to an existing song list.
	 * 
	 * @param songlistId
	 *            the song list's id
	 * @param songIds
	 *            the songs' ids joined by comma
	 */
	public void addSongToSonglist(final Context mContext, final String songlistId, final String songIds, final CloundInterface.onAddSongToSonglistListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = addSongToSonglist(mContext, songlistId, songIds);
				}

				@Override
				protected void onPostRun() {
					if (listener != null)
						listener.onAddSongToSonglist(songlistId, songIds, code);//don't remove this sonlistId
				}
			});
		}
	}

	public int addSongToSonglist(Context mContext, String songlistId,
			String songIds) {
		VirtualObject obj = new VirtualObject();
		// Counts ids with split, which drops trailing empty strings, so "a,b," counts as 2; more
		// than 100 gives -904.
		if (TextUtil.isEmpty(songlistId) || TextUtil.isEmpty(songIds)
				|| songIds.split(",").length > LENS_OF_SONGIDS)
			obj.setErrorCode(-904);
		else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				obj.setErrorCode(-1000);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("libraryid", libId);
				params.put("playlistid", songlistId);
				params.put("playlistitem", songIds);
				obj = new DataAcquirer<VirtualObject>().acquire(mContext,
						"http://api.tunecloud.example/ContentServiceWS/PlayList/addItemsToPlayList?", params, obj,
						0L,3);
			}
		}
		return obj.getErrorCode();
	}

	/**
	 * Delete songs from an existing song list.
	 * 
	 * @param songlistId
	 *            the song list's id
	 * @param songId
	 *            the songs' ids joined by comma
	 */
	public void delSongInSonglist(final Context mContext, final String songlistId, final String songId, final CloundInterface.onDelSongInSonglistListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;

				@Override
				protected void run() {
					code = delSongInSonglist(mContext, songlistId, songId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						listener.onDelSongInSonglist(songlistId, songId, code);
					}
				}
			});
		}
	}
	
	/**
	 * Same flow as addSongToSonglist against the delete endpoint, but allows at most 20 ids per
	 * call.
	 */
	public int delSongInSonglist(Context mContext, String songlistId, String songId){
		VirtualObject obj = new VirtualObject();
		// More than 20 comma-separated ids, or an empty id or songlist id, yields -904.
		if (TextUtil.isEmpty(songlistId) || TextUtil.isEmpty(songId)
				|| songId.split(",").length > 20) {
			obj.setErrorCode(-904);
		} else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				obj.setErrorCode(-1000);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("libraryid", libId);
				params.put("playlistid", songlistId);
				params.put("playlistitem", songId);
				obj = new DataAcquirer<VirtualObject>().acquire(mContext,
						"http://api.tunecloud.example/ContentServiceWS/PlayList/deletePlayListItems?", params,
						obj, 0L,3);
			}
		}
		return obj.getErrorCode();
	}
	
	/**
	 * Get the songlists of current user, each with its songs.
	 */
	public SonglistList getPlaylistList(Context mContext, int pageId, int rowsPerPage, boolean useCache) {
		List<Songlist> songlists;
		SonglistList songlist = new SonglistList();
		if (pageId < 1 || rowsPerPage < 0) {
			songlist.setErrorCode(-904);
		} else {
			// Page sizes above 50 are cut to 50 before the offset is computed.
			if (rowsPerPage > 50) {
				rowsPerPage = 50;
			}
			String libId = PreferencesHelper.getPreferences(mContext).getLibraryId();
			if (TextUtil.isEmpty(libId)) {
				songlist.setErrorCode(-1000);
			} else {
				// Converts the 1-based page to a row offset, for example page 3 with 20 rows gives
				// 40.
				int offset = (pageId - 1) * rowsPerPage;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("libraryid", libId);
				params.put("offset", String.valueOf(offset));
				params.put("length", String.valueOf(rowsPerPage));
				songlist = new DataAcquirer<SonglistList>().acquire(mContext, "http://api.tunecloud.example/ContentServiceWS/PlayList/getPlayListByLibraryID?", params, songlist, useCache ? 10000L : 0L, 3);
				songlists = songlist.songlists;
				// A library without playlists parses to no list at all.
				for (int i = 0; songlists != null && i < songlists.size(); i++) {
					Songlist sList = songlists.get(i);
					// A count of 0 requests 30 songs; otherwise the count is requested and
					// getSonglistDetail cuts it to 50, so each playlist costs one more request.
					if (sList.getCount() == 0) {
						sList.songs = getSonglistDetail(mContext, sList.getSonglistId(), 1, 30, useCache).songs;
					}else {
						sList.songs = getSonglistDetail(mContext, sList.getSonglistId(), 1, sList.getCount(), useCache).songs;					
					}
				}
			}
		}
		return songlist;
	}
	
	public void getPlaylistList(final Context mContext, final int pageNo, final int pageSize, final boolean useCache, final CloundInterface.onGetPlaylistListListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				SonglistList songlists;
				@Override
				protected void run() {
					songlists = getPlaylistList(mContext, pageNo, pageSize, useCache);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						listener.onGetPlaylistList(songlists);
					}
				}
			});
		}
	}

	/**
	 * Get the detail of one songlist
	 * 
	 * @param songlistId
	 *            the songlist's id
	 * @param pageId
	 *            the page, starting at 1
	 * @param rowsPerPage
	 *            the page size, at most 50
	 * @param useCache
	 *            whether use cache
	 */
	public Songlist getSonglistDetail(Context mContext, String songlistId, int pageId,
			int rowsPerPage, boolean useCache) {
		Songlist songlist = new Songlist();
		if (TextUtil.isEmpty(songlistId)) {
			songlist.setErrorCode(-904);
		} else {
			String libId = PreferencesHelper.getPreferences(mContext).getLibraryId();
			if (TextUtil.isEmpty(libId)) {
				songlist.setErrorCode(-1000);
			} else {
				// Cap applied before the offset, so page 2 with a requested 80 rows starts at row
				// 50, not 80.
				if (rowsPerPage > 50) {
					rowsPerPage = 50;
				}
				int offset = (pageId - 1) * rowsPerPage;
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("playlistid", songlistId);
				params.put("libraryid", libId);
				params.put("offset", String.valueOf(offset));
				params.put("length", String.valueOf(rowsPerPage));
				songlist = new DataAcquirer<Songlist>().acquire(mContext,"http://api.tunecloud.example/ContentServiceWS/PlayList/getPlayListItem?", params, songlist, useCache ? 10000L : 0L, 3);
			}
		}
		return songlist;
	}
	
	public void getSonglistDetail(final Context mContext, final String songlistId, final int pageNo, final int pageSize, final boolean useCache, final CloundInterface.onGetSonglistDetailListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				Songlist songlist;
				@Override
				protected void run() {
					songlist = getSonglistDetail(mContext, songlistId, pageNo, pageSize, useCache);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						// The error code is read from the songlist itself, so errors reach the
						// listener through both arguments.
						listener.onGetSonglistDetail(songlist, songlist.getErrorCode());
					}
				}
			});
		}
	}
	
	/**
	 * Renames a songlist; title rules match addSonglist, and sharing, type and rating are reset to
	 * the fixed values 0, 0 and 1 on every rename.
	 */
	public int updateSonglist(Context mContext, String songlistId, String title){
		VirtualObject obj = new VirtualObject();
		if (TextUtil.isEmpty(songlistId)
				|| TextUtil.isEmpty(title)
				|| title.length() > 30) {
			obj.setErrorCode(-904);
		} else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				obj.setErrorCode(-1000);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("playlistid", songlistId);
				params.put("libraryid", libId);
				params.put("shared", String.valueOf(0));
				params.put("type", String.valueOf(0));
				params.put("rating", String.valueOf(1));
				params.put("name", title);
				obj = new DataAcquirer<VirtualObject>().acquire(mContext,
						"http://api.tunecloud.example/ContentServiceWS/PlayList/updatePlayListInfo?", params, obj,
						0L,3);
			}
		}
		return obj.getErrorCode();
	}
	
	public void updateSonglist(final Context mContext, final String songlistId, final String title, final CloundInterface.onUpdateSonglistListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;
				@Override
				protected void run() {
					code = updateSonglist(mContext, songlistId, title);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						listener.onUpdateSonglistName(songlistId, code);
					}
				}
			});
		}
	}
	
	/**
	 * Returns -904 for an empty id, -1000 without a library id, otherwise the error code from the
	 * delete request.
	 */
	public int delSonglist(Context mContext, String songlistId) {
		VirtualObject obj = new VirtualObject();
		if (TextUtil.isEmpty(songlistId)) {
			obj.setErrorCode(-904);
		} else {
			String libId = getLibrayId(mContext);
			if (TextUtil.isEmpty(libId)) {
				obj.setErrorCode(-1000);
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("libraryid", libId);
				params.put("playlistid", songlistId);
				obj = new DataAcquirer<VirtualObject>().acquire(mContext,
						"http://api.tunecloud.example/ContentServiceWS/PlayList/deletePlayList?", params, obj,
						0L,3);
			}
		}
		return obj.getErrorCode();
	}
	
	public void delSonglist(final Context mContext, final String songlistId, final CloundInterface.onDelSonglistListener listener){
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				int code;
				@Override
				protected void run() {
					code = delSonglist(mContext, songlistId);
				}

				@Override
				protected void onPostRun() {
					if (listener != null) {
						listener.onDelSonglist(songlistId, code);
					}
				}
			});
		}
	}
	
	//method below may be deprecated
	
	/**
	 * Get user's collected songs.
	 * 
	 * @param mContext
	 *            context
	 * @param pageId
	 *            the start page
	 * @param rowsPerPage
	 *            the page size
	 * @param useCache
	 *            whether use cache
	 */
	@Deprecated
	private MusicList getCollectSongsImp(Context mContext, int pageId,
			int rowsPerPage, boolean useCache) {
		// Same favourites request as getCloundSongsForIsInCloud, returning the raw list without
		// item info.
		MusicList list = new MusicList();
		if (pageId < 1 || rowsPerPage < 0) {
			list.setErrorCode(-904);
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("accessToken", getSNSAccessToken(mContext));
			params.put("objType", OBJ_TYPE_MUSIC);
			params.put("pageId", String.valueOf(pageId));
			params.put("rowsPerPage", String.valueOf(rowsPerPage));
			list = new DataAcquirer<MusicList>().acquire(mContext, "http://sns.tunecloud.example/rs/favourite/me.do?", params, list, useCache?10000L:0L, 3);
		}
		return list;
	}
	
	/**
	 * Get collected songs
	 * 
	 * @param mContext
	 *            context
	 * @param pageNo
	 *            which page
	 * @param pageSize
	 *            page size
	 * @return Music list
	 */
	@Deprecated
	public MusicList getCollectSongs(Context mContext, int pageNo, int pageSize, boolean useCache) {
		// Delegates to getCloundSongs, so the result is the item-info list, not the raw
		// favourites.
		return getCloundSongs(mContext, pageNo, pageSize, useCache);
	}
	
	
	/**
	 * Get collected songs asynchronously
	 * 
	 * @param mContext
	 *            context
	 * @param pageNo
	 *            which page
	 * @param pageSize
	 *            page size
	 */
	@Deprecated
	public void getCollectSongsAsync(final Context mContext, final int pageNo, final int pageSize, final boolean useCache, final CloundInterface.onGetCollectSongsListener listener){
		// Same flow as the getCloundSongs listener overload, but reports through the older
		// collect-songs callback.
		if (isValid(mContext)) {
			DataRequestThreadPool.submit(new Job(){
				MusicList mMusicList;

				@Override
				protected void run() {
					mMusicList = getCollectSongs(mContext, pageNo, pageSize,
							useCache);					
				}

				@Override
				protected void onPostRun() {
					if (listener != null)
					listener.onGetCollectSongs(mMusicList);
				}
			});
		}
	}
}
