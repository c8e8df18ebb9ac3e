package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.Artist;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.Avatar;
import com.ixderex.music.model.HotKeyword;
import com.ixderex.music.model.HotKeywordList;
import com.ixderex.music.model.LrcPicList;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.model.SearchResultByName;
import com.ixderex.music.model.SearchResultEx;
import com.ixderex.music.model.SearchSuggestion;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

public class SearchManager
{
	//---------------------------------------------------------------
	// Static variable.
	//---------------------------------------------------------------
	private static volatile SearchManager instance = null;

	//---------------------------------------------------------------
	// Instance variable.
	//---------------------------------------------------------------
	/** Context. */
	private Context mContext;
	
	private ArtistManager mArtistManager;
	private AlbumManager mAlbumManager;

	//---------------------------------------------------------------
	// Constructor & initialization.
	//---------------------------------------------------------------
	/**
	 * Private constructor, use {@link #getInstance(Context)} to get the
	 * instance.
	 */
	private SearchManager()
	{

	}

	/**
	 * Private constructor, use {@link #getInstance(Context)} to get the
	 * instance.
	 * 
	 * @param context
	 *            Context.
	 */
	private SearchManager(Context context)
	{
		mContext = context;
		OnlineManagerEngine engine = OnlineManagerEngine.getInstance(mContext);
		mArtistManager = engine.getArtistManager(mContext);
		mAlbumManager = engine.getAlbumManager(mContext);
	}

	private void getAlbum(Music music, AlbumList albumList)
	{
		if (albumList != null && !CollectionUtil.isEmpty(albumList.getItems())) {
			Album album = albumList.getItems().get(0);
			music.mAlbumTitle = album.mTitle;
			music.mPublishTime = album.mPublishTime;
			music.mUpdateDate = music.mPublishTime;
			music.mPicBig = album.mPicBig;
			music.mPicHuge = music.mPicBig;
			music.mPicPremium = music.mPicBig;
			music.mPicSmall = music.mPicBig;
		}
	}

	/**
	 * Get aritst names from {@link ArtistList}, artist names split by
	 * comma.
	 * 
	 * @param artistList
	 *            {@link ArtistList}
	 * @return String, artist names.
	 */
	private String getAritst(ArtistList artistList)
	{
		if (artistList == null || CollectionUtil.isEmpty(artistList.getItems())) {
			return null;
		}

		StringBuilder artists = new StringBuilder();
		for (Artist artist : artistList.getItems()) {
			artists.append(artist.mName).append(",");
		}
		artists = artists.deleteCharAt(artists.length() - 1);
		return artists.toString();
	}

	//---------------------------------------------------------------
	// Common.
	//---------------------------------------------------------------
	/**
	 * Get the instance of {@link SearchManager}
	 * 
	 * @param context
	 *            Context.
	 * @return {@link SearchManager}
	 */
	protected static SearchManager getInstance(Context context)
	{
		if (instance == null) {
			synchronized (SearchManager.class) {
				if (instance == null) {
					instance = new SearchManager(context);
				}
			}
		}
		return instance;
	}

	//---------------------------------------------------------------
	// Public method.
	//---------------------------------------------------------------
	/**
	 * Search album.
	 * 
	 * @param albumId
	 *            Album id.
	 * @return {@link AlbumList}
	 */
	private AlbumList searchAlbum(String albumId)
	{
		AlbumList albumList = new AlbumList();

		// Start search.
		String url = ServerUrl.SEARCH_ALBUM;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("albumid", albumId);

		DataAcquirer<AlbumList> da = new DataAcquirer<AlbumList>();
		albumList = da.acquire(mContext, url, parameters, albumList);

		return albumList;
	}

	/**
	 * Search aritst.
	 * 
	 * @param artistIds
	 *            Aritst id.
	 * @return {@link ArtistList}
	 */
	private ArtistList searchAritst(String artistIds)
	{
		ArtistList artistList = new ArtistList();

		// Start search.
		String url = ServerUrl.SEARCH_ARTIST;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("artistid", artistIds);

		DataAcquirer<ArtistList> da = new DataAcquirer<ArtistList>();
		artistList = da.acquire(mContext, url, parameters, artistList);

		return artistList;
	}

	/**
	 * Aggregate search asynchronous.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @param page
	 *            Display page index of start.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @param listener
	 *            Aggregate search listener.
	 */
	public void aggregateSearchAsync(final String keyword, final int page,
			final int limit, final boolean needCache,
			final SearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			SearchResultEx mResultEx = null;

			@Override
			protected void run()
			{
				mResultEx = aggregateSearchSync(keyword, page, limit, needCache);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onAggregateSearch(mResultEx);
				}
			}
		});
	}

	/**
	 * Aggregate search synchronous.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @param page
	 *            Display page index of start.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @return {@link SearchResultEx}
	 */
	public SearchResultEx aggregateSearchSync(String keyword, int page,
			int limit, boolean needCache)
	{
		SearchResultEx resultEx = new SearchResultEx(keyword);

		// Validate parameter.
		if (TextUtil.isEmpty(keyword) || page < 1) {
			resultEx.setErrorCode(-904);
			return resultEx;
		}
		limit = MusicHelper.getPageSize(limit);

		// Start search.
		String url = ServerUrl.AGGREGATE_SEARCH;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("searchvalue", keyword);
		parameters.put("start", String.valueOf((page - 1) * limit));
		parameters.put("rows", String.valueOf(limit));

		DataAcquirer<SearchResultEx> da = new DataAcquirer<SearchResultEx>();
		resultEx = da.acquire(mContext, url, parameters, resultEx,
				DataAcquirer.getCacheTime(needCache));

		return resultEx;
	}

	/**
	 * Get hot keywords asynchronous.
	 * 
	 * @param context
	 *            Context.
	 * @param limit
	 *            Limit.
	 * @param needCache
	 *            Need cache or not.
	 * @param listener
	 *            Hot keyword listener.
	 */
	public void getHotKeywordAsync(final Context context, final int limit,
			final boolean needCache, final SearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			HotKeywordList mList = null;

			@Override
			protected void run()
			{
				mList = getHotKeywordSync(context, limit, needCache);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onGetHotKeyword(mList);
				}
			}
		});

	}

	/**
	 * Get hot keywords synchronous.
	 * 
	 * @param context
	 *            Context.
	 * @param limit
	 *            Limit.
	 * @param needCache
	 *            Need cache or not.
	 * @return {@link HotKeywordList}
	 */
	public HotKeywordList getHotKeywordSync(Context context, int limit,
			boolean needCache)
	{
		HotKeywordList list = new HotKeywordList();
		limit = MusicHelper.getPageSize(limit);

		String url = ServerUrl.GET_CATEGORY_NODELIST;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("categorycode", "Genre_KV_Hot");
		parameters.put("offset", Integer.toString(0));
		parameters.put("length", Integer.toString(limit));

		DataAcquirer<HotKeywordList> da = new DataAcquirer<HotKeywordList>();
		list = da.acquire(context, url, parameters, list,
				DataAcquirer.getCacheTime(needCache));
		return list;
	}

	/**
	 * Get hot result asynchronous.
	 * 
	 * @param context
	 *            Context.
	 * @param keywordId
	 *            Keyword id.
	 * @param page
	 *            Display page index of start.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @param listener
	 *            Hot result listener.
	 */
	public void getHotResultAsync(final Context context, final int keywordId,
			final int page, final int limit, final boolean needCache,
			final SearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			HotKeyword keyword = null;

			@Override
			protected void run()
			{
				keyword = getHotResultSync(context, keywordId, page, limit,
						needCache);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onGetHotResult(page, limit, keyword);
				}
			}
		});

	}

	/**
	 * Get hot result synchronous.
	 * 
	 * @param context
	 *            Context.
	 * @param keywordId
	 *            Keyword id.
	 * @param page
	 *            Display page index of start.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @return {@link HotKeyword}
	 */
	public HotKeyword getHotResultSync(Context context, int keywordId,
			int page, int limit, boolean needCache)
	{
		HotKeyword keyword = new HotKeyword();

		String url = ServerUrl.GET_CATEGORY_KV_ITEM;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("categoryid", String.valueOf(keywordId));
		parameters.put("offset", Integer.toString((page - 1) * limit));
		parameters.put("length", Integer.toString(limit));

		DataAcquirer<HotKeyword> da = new DataAcquirer<HotKeyword>();
		keyword = da.acquire(context, url, parameters, keyword,
				DataAcquirer.getCacheTime(needCache));
		return keyword;
	}

	/**
	 * Get lyric and pictures.
	 * 
	 * @param context
	 *            Context.
	 * @param musicName
	 *            Music name.
	 * @param artistName
	 *            Artist name.
	 * @return{@link LrcPicList} If music name or artist name is empty, return
	 *                           null.
	 */
	public LrcPicList getLyricPic(Context context, String musicName,
			String artistName)
	{
		LrcPicList list = new LrcPicList();

		if (!(TextUtil.isEmpty(musicName) || TextUtil.isEmpty(artistName))) {
			String url = ServerUrl.GET_LYRIC_PIC;
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("itemname", musicName);
			parameters.put("artistname", artistName);
			parameters.put("offset", Integer.toString(0));
			parameters.put("length", Integer.toString(1));
			parameters.put("liteversion", "N");

			DataAcquirer<LrcPicList> da = new DataAcquirer<LrcPicList>();
			list = da.acquire(mContext, url, parameters, list, 30 * 60 * 1000);
		} else {
			list = null;
		}

		return list;
	}

	/**
	 * Get lyric and pictures asynchronous.
	 * 
	 * @param context
	 *            Context.
	 * @param musicName
	 *            Music name.
	 * @param artistName
	 *            Artist name.
	 * @param listener
	 *            {@link LrcPicSearchListener}
	 */
	public void getLyricPicAsync(final Context context,
			final String musicName, final String artistName,
			final LrcPicSearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			LrcPicList mList = null;

			@Override
			protected void run()
			{
				mList = getLyricPic(context, musicName, artistName);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onGetLrcPicList(mList);
				}
			}
		});

	}

	/**
	 * Get search suggestion.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @return {@link SearchSuggestion}
	 */
	public SearchSuggestion getSearchSuggestion(String keyword)
	{
		SearchSuggestion searchSuggestion = new SearchSuggestion();

		// Validate parameter.
		if (TextUtil.isEmpty(keyword)) {
			searchSuggestion.setErrorCode(-904);
			return searchSuggestion;
		}

		// Start get.
		String url = ServerUrl.SEARCH_SUGGESTION;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("searchvalue", keyword);
		parameters.put("start", String.valueOf(0));
		parameters.put("rows", String.valueOf(10));

		DataAcquirer<SearchSuggestion> da = new DataAcquirer<SearchSuggestion>();
		searchSuggestion = da.acquire(mContext, url, parameters,
				searchSuggestion);

		return searchSuggestion;
	}

	/**
	 * Get search suggestion asynchronous.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @param listener
	 *            Search suggestion listener.
	 */
	public void getSearchSuggestionAsync(final String keyword, final SearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			SearchSuggestion mSearchSuggestion = null;

			@Override
			protected void run()
			{
				mSearchSuggestion = getSearchSuggestion(keyword);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onGetSearchSuggestion(mSearchSuggestion);
				}
			}
		});

	}

	/**
	 * Search album picture asynchronous.
	 * 
	 * @param albumName
	 *            Album name.
	 * @param artistName
	 *            Artist name.
	 * @param listener
	 *            {@link SearchListener.SearchAlbumPictureListener}.
	 */
	public void searchAlbumPictureAsync(final String albumName,
			final String artistName, final SearchListener.SearchAlbumPictureListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			String mUrl = null;

			@Override
			protected void run()
			{
				mUrl = searchAlbumPictureSync(albumName, artistName);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onSearchAlbumPicture(mUrl);
				}
			}
		});

	}

	/**
	 * Search album picture synchronous.
	 * 
	 * @param albumName
	 *            Album name.
	 * @param artistName
	 *            Artist name.
	 * @return <code>String</code>, picture url.
	 */
	public String searchAlbumPictureSync(String albumName, String artistName)
	{
		String url = null;
		if (!TextUtil.isEmpty(albumName) || !TextUtil.isEmpty(artistName)) {
			Avatar avatar = new Avatar();
			String deliServerUrl = ServerUrl.SEARCH_ALBUM_AVATAR;
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("searchvalue", albumName);
			parameters.put("start", String.valueOf(0));
			parameters.put("rows", String.valueOf(1));

			DataAcquirer<Avatar> da = new DataAcquirer<Avatar>();
			avatar = da.acquire(mContext, deliServerUrl, parameters, avatar);
			url = avatar != null ? avatar.mUrl : null;
		}

		return url;
	}
	
	/**
	 * Search aritst avatar synchronous.
	 * 
	 * @param aritstName
	 *            Aritst name.
	 * @return <code>String</code>, artist avatar url.
	 */
	public String searchArtistAvatar(String aritstName)
	{
		String url = null;
		if (!TextUtil.isEmpty(aritstName)) {
			Avatar avatar = new Avatar();
			String deliServerUrl = ServerUrl.SEARCH_ARTIST_AVATAR;

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("searchvalue", aritstName);
			parameters.put("start", String.valueOf(0));
			parameters.put("rows", String.valueOf(1));

			DataAcquirer<Avatar> da = new DataAcquirer<Avatar>();
			avatar = da.acquire(mContext, deliServerUrl, parameters, avatar);
			url = avatar != null ? avatar.mUrl : null;
		}

		return url;
	}
	
	/**
	 * Search artist avatar asynchronous.
	 * 
	 * @param artistName
	 *            Artist name.
	 * @param listener
	 *            {@link SearchListener.SearchArtistAvatarListener}.
	 */
	public void searchArtistAvatarAsync(final String artistName, final SearchListener.SearchArtistAvatarListener listener) {
		DataRequestThreadPool.submit(new Job() {
			String mUrl = null;

			@Override
			protected void run()
			{
				mUrl = searchArtistAvatar(artistName);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onSearchArtistAvatar(mUrl);
				}
			}
		});
	}

	/**
	 * Search music by keyword.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @param page
	 *            Display page index of start. Page index start with 1.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @return {@link SearchResult}
	 */
	public SearchResult searchMusic(String keyword, int page, int limit,
			boolean needCache)
	{
		SearchResult searchResult = new SearchResult(keyword);

		// Validate parameter.
		if (TextUtil.isEmpty(keyword) || page < 1) {
			searchResult.setErrorCode(-904);
			return searchResult;
		}
		limit = MusicHelper.getPageSize(limit);

		// Start search.
		String url = ServerUrl.SEARCH_MUSIC;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("searchvalue", keyword);
		parameters.put("start", String.valueOf((page - 1) * limit));
		parameters.put("rows", String.valueOf(limit));
		parameters.put("itemtype", "FTD");

		DataAcquirer<SearchResult> da = new DataAcquirer<SearchResult>();
		searchResult = da.acquire(mContext, url, parameters, searchResult, DataAcquirer.getCacheTime(needCache));
		return searchResult;
	}

	/**
	 * Search music by music name and artist name. Limit to 1.
	 * 
	 * @param musicName
	 *            Music name.
	 * @param artistName
	 *            Artist name.
	 * @param localMusicId
	 *            Local music id.
	 * @return {@link SearchResult}
	 */
	public SearchResult searchMusic(String musicName, String artistName,
			String localMusicId)
	{
		SearchResult result = null;
		if (!(TextUtil.isEmpty(musicName) || TextUtil.isEmpty(artistName))) {
			String url = ServerUrl.SEARCH_MUSIC_BY_NAME;
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("itemname", musicName);
			parameters.put("artistname", artistName);
			parameters.put("offset", Integer.toString(0));
			parameters.put("length", Integer.toString(1));
			parameters.put("liteversion", "N");

			SearchResultByName resultByName = new SearchResultByName();
			DataAcquirer<SearchResult> da = new DataAcquirer<SearchResult>();
			result = da.acquire(mContext, url, parameters, resultByName, 3 * 60 * 1000);
		}
		return result;
	}

	/**
	 * Search music by keyword asyncronous.
	 * 
	 * @param keyword
	 *            Search keyword.
	 * @param page
	 *            Display page index of start. Page index start with 1.
	 * @param limit
	 *            Display lines per page.
	 * @param needCache
	 *            Need cache or not.
	 * @param listener
	 *            {@link SearchListener}
	 */
	public void searchMusicAsync(final String keyword, final int page,
			final int limit, final boolean needCache, final SearchListener listener)
	{
		DataRequestThreadPool.submit(new Job() {
			SearchResult mSearchResult = null;

			@Override
			protected void run()
			{
				mSearchResult = searchMusic(keyword, page, limit, needCache);
			}

			@Override
			protected void onPostRun()
			{
				if (listener != null) {
					listener.onSearchMusic(page, limit, mSearchResult);
				}
			}
		});

	}

	//---------------------------------------------------------------
	// Listener.
	//---------------------------------------------------------------
	/**
	 * Search listener.
	 */
	public interface SearchListener
	{
		/**
		 * When finished aggregate search.
		 * 
		 * @param resultEx
		 *            {@link SearchResultEx}.
		 */
		public void onAggregateSearch(SearchResultEx resultEx);

		/**
		 * On get lyric and pictures finished.
		 * 
		 * @param lyric
		 *            Lyric.
		 */
		public void onSearchLyric(String lyric);

		/**
		 * On search music finished.
		 * 
		 * @param page
		 *            Current page.
		 * @param limit
		 *            Limit.
		 * @param result
		 *            Search result.
		 */
		public void onSearchMusic(int page, int limit, SearchResult result);

		/**
		 * On get hot keyword finished.
		 * 
		 * @param hotKeywordList
		 *            A list of {@link HotKeywordList}.
		 */
		public void onGetHotKeyword(HotKeywordList hotKeywordList);

		/**
		 * On get hot result finished.
		 * 
		 * @param page
		 *            Current page.
		 * @param limit
		 *            Limit.
		 * @param hotKeyword
		 *            {@link HotKeyword}
		 */
		public void onGetHotResult(int page, int limit, HotKeyword hotKeyword);

		/**
		 * On get search suggestion.
		 * 
		 * @param suggestion
		 *            {@link SearchSuggestion}.
		 */
		public void onGetSearchSuggestion(SearchSuggestion suggestion);

		/**
		 * Listener for search album picture.
		 */
		public interface SearchAlbumPictureListener
		{
			/**
			 * When finished search album picture.
			 * 
			 * @param url
			 *            Album picture url.
			 */
			public void onSearchAlbumPicture(String url);
		}
		
		/**
		 * Listener for search artist avatar.
		 */
		public interface SearchArtistAvatarListener {
			/**
			 * When finished search artist avatar.
			 * 
			 * @param url
			 *            Artist avatar url.
			 */
			public void onSearchArtistAvatar(String url);
		}
	}

	/**
	 * Listener for search lyric and picture.
	 */
	public interface LrcPicSearchListener
	{
		/**
		 * When finished get lyric and picture.
		 * 
		 * @param lrcPicList
		 *            {@link LrcPicList}.
		 */
		public void onGetLrcPicList(LrcPicList lrcPicList);
	}
}
