/*
 * Fetches album data from a web content service and returns it either directly or through
 * listeners. Each sync method builds a parameter map, picks an endpoint URL and passes a new
 * result object to DataAcquirer.acquire, whose return value becomes the result. The category-based
 * requests also pass a cache time chosen by a priority flag. Each async method wraps its sync
 * counterpart in a Job for DataRequestThreadPool: run stores the result in a field of the job, and
 * onPostRun hands it to the listener when one is given.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumCategory;
import com.ixderex.music.model.AlbumCategoryList;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.MusicList;

import java.util.HashMap;

public class AlbumManager {
	/**
	 * Created on first use by getInstance and kept for the life of the class.
	 */
	private static AlbumManager	instance		= null;
	/**
	 * HOT_ALBUM and NEWEST_ALBUM are sent as the categorycode of the category album request.
	 */
	public static final String	HOT_ALBUM		= "NL_Album_Hotest";
	public static final String	NEWEST_ALBUM	= "NL_Album_Newest";

	/**
	 * The context is ignored and no state is kept, so the instance made for the first caller
	 * serves any later Context, since every method takes its own.
	 */
	protected AlbumManager(Context context) {
	}

	/**
	 * get one shot instance.
	 * 
	 * @param context
	 * @return
	 */
	protected static AlbumManager getInstance(Context context) {
		// The field is read once before locking so the common case returns without synchronizing;
		// the second null check under the lock stops two threads racing on first use from both
		// creating an instance.
		AlbumManager tmp = instance;
		if (tmp != null) {
			return tmp;
		}

		synchronized (AlbumManager.class) {
			if (instance == null)
				instance = new AlbumManager(context);
		}
		return instance;
	}

	/**
	 * Requests every track in one page, starting at offset 0 with length totalLength, so the
	 * caller must pass the album's track count; for a 12-track album the length is 12.
	 */
	private MusicList getMusicList(Context context, long bookid,
			int totalLength, boolean isLossless) {
		MusicList result = new MusicList();
		// A negative id returns error code -904 with no request; zero is still sent.
		if (bookid < 0) {
			result.setErrorCode(-904);
			return result;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("albumid", String.valueOf(bookid));
		params.put("offset", String.valueOf(0));
		params.put("length", String.valueOf(totalLength));
		if (isLossless) {
			params.put("subitemtype", "MP3-320K-FTD");
		} else {
			params.put("subitemtype", "MP3-128K-FTD");
		}
		String url = "http://api.musicdata.example/ContentServiceWS/ItemInfo/getAlbumItemBySubItemTypePaged?";
		DataAcquirer<MusicList> fetcher = new DataAcquirer<MusicList>();
		// The object returned by acquire replaces the local result, so callers get whatever
		// acquire returns.
		result = fetcher.acquire(context, url, params, result);
		return result;
	}

	/**
	 * get one Album from the web service.
	 * 
	 * @param context
	 * @param bookid
	 * @return
	 */
	public Album getAlbum(Context context, long bookid) {
		// Standard quality with tracks loaded: isSQLBook false, isHighPriority true.
		return getAlbumImp(context, bookid, false, true);
	}

	public void getAlbumAsync(final Context context, final long bookid,
			final AlbumListener listener) {
		// The job's field carries the album from run to onPostRun, so the listener receives it
		// only after the fetch has finished.
		DataRequestThreadPool.submit(new Job() {
			Album mAlbum;

			@Override
			protected void run() {
				mAlbum = getAlbum(context, bookid);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbum(mAlbum);
			}
		});
	}

	public void getAlbumCategoryAsync(final Context context,
			final String categorycode, final boolean isHightPriority,
			final AlbumListener.onGetAlbumCategoryListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumCategoryList mCategoryList;

			@Override
			protected void run() {
				mCategoryList = getAlbumCategorySync(context, categorycode,
						isHightPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbumCategory(mCategoryList);
			}
		});
	}

	/**
	 * Always asks for the first 100 menu entries; the priority flag only chooses the cache time.
	 */
	public AlbumCategoryList getAlbumCategorySync(Context context,
			String categoryCode, boolean isHightPriority) {
		AlbumCategoryList result = new AlbumCategoryList();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		params.put("offset", "0");
		params.put("length", "100");

		String url = "http://api.musicdata.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?";
		DataAcquirer<AlbumCategoryList> fetcher = new DataAcquirer<AlbumCategoryList>();
		result = fetcher.acquire(context, url, params, result,
				DataAcquirer.getCacheTime(isHightPriority));

		return result;
	}

	/**
	 * When isHighPriority is set this makes two requests in order: album info first, because its
	 * total count sets the track request's length, then the track list. isSQLBook is passed on as
	 * the lossless flag. With isHighPriority false, mItems keeps whatever the album info response
	 * left in it.
	 */
	protected Album getAlbumImp(Context context, long bookid,
			boolean isSQLBook, boolean isHighPriority) {
		Album result = new Album();
		if (bookid < 0) {
			result.setErrorCode(-904);
			return result;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("albumid", String.valueOf(bookid));
		String url = null;
		url = "http://api.musicdata.example/ContentServiceWS/AlbumInfo/getAlbumInfo?";
		DataAcquirer<Album> fetcher = new DataAcquirer<Album>();
		result = fetcher.acquire(context, url, params, result);

		// get music inner
		if (isHighPriority)
			result.mItems = getMusicList(context, bookid,
					result.getTotalCount(), isSQLBook).getItems();

		// Reports the album to the behavior manager for every non-negative id, whatever the fetch
		// returned.
		OnlineManagerEngine.getInstance(context)
				.getBehaviorManager(context)
				.listenAlbumAsync(context, result.mAlbumId);
		return result;
	}

	/**
	 * Uses the hot album category; named paging arguments pass straight to getAlbumListSync.
	 */
	public AlbumList getAlbumList(Context context, int pageIndex,
			int pageSize, boolean isHighPriority) {
		return getAlbumListSync(context, HOT_ALBUM, pageIndex, pageSize,
				isHighPriority);
	}

	public void getAlbumListAsync(final Context context, final int pageIndex,
			final int pageSize, final boolean isHighPriority,
			final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList val;

			@Override
			protected void run() {
				val = getAlbumList(context, pageIndex, pageSize,
						isHighPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbumList(val);
			}
		});
	}

	/**
	 * get AlbumList in the category from the web service.
	 * 
	 * @param context
	 * @param categoryCode
	 * @param pageIndex
	 * @param pageSize
	 * @param isHighPriority
	 * @param listener
	 */
	public void getAlbumListAsync(final Context context,
			final String categoryCode, final int pageIndex, final int pageSize,
			final boolean isHighPriority, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList val;

			@Override
			protected void run() {
				val = getAlbumListSync(context, categoryCode, pageIndex,
						pageSize, isHighPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbumList(val);
			}
		});
	}

	/**
	 * get AlbumList in the category from the web service.
	 * 
	 * @param context
	 * @param categoryCode
	 * @param pageIndex
	 * @param pageSize
	 * @param isHighPriority
	 * @return
	 */
	public AlbumList getAlbumListSync(Context context, String categoryCode,
			int pageIndex, int pageSize, boolean isHighPriority) {
		AlbumList result = new AlbumList();

		// The adjusted page size is used for both the offset and the length, so they stay
		// consistent.
		pageSize = MusicHelper.getPageSize(pageSize);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		// pageIndex counts from 1: page 3 of size 20 gives offset 40 and length 20, while page 0
		// would give offset -20.
		params.put("offset", String.valueOf((pageIndex - 1) * pageSize));
		params.put("length", String.valueOf(pageSize));

		String url = "http://api.musicdata.example/ContentServiceWS/CategoryExInfo/getCategoryAlbum?";

		DataAcquirer<AlbumList> fetcher = new DataAcquirer<AlbumList>();
		result = fetcher.acquire(context, url, params, result,
				DataAcquirer.getCacheTime(isHighPriority));

		return result;
	}

	public void getAlbumNodelistAsync(final Context context,
			final String genreCode, final boolean isHightPriority,
			final AlbumListener.onGetAlbumNodelistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumCategory mAlbumCategory;

			@Override
			protected void run() {
				mAlbumCategory = getAlbumNodelistSync(context, genreCode,
						isHightPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbumNodelist(mAlbumCategory);
			}
		});
	}

	/**
	 * Same request shape as getAlbumCategorySync, but on the node list endpoint and parsed into
	 * one AlbumCategory.
	 */
	public AlbumCategory getAlbumNodelistSync(Context context,
			String categoryCode, boolean isHightPriority) {
		AlbumCategory result = new AlbumCategory();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		params.put("offset", "0");
		params.put("length", "100");

		String url = "http://api.musicdata.example/ContentServiceWS/CategoryExInfo/getCategoryNodelist?";
		DataAcquirer<AlbumCategory> fetcher = new DataAcquirer<AlbumCategory>();
		result = fetcher.acquire(context, url, params, result,
				DataAcquirer.getCacheTime(isHightPriority));

		return result;
	}

	/**
	 * get one Album from the web service.
	 * 
	 * @param context
	 * @param bookid
	 * @return
	 */
	public Album getLosslessAlbum(Context context, long bookid) {
		// Passes true as isSQLBook, which makes getMusicList ask for the 320K item type instead of
		// 128K.
		return getAlbumImp(context, bookid, true, true);
	}

	public void getLosslessAlbumAsync(final Context context, final long bookid,
			final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Album mAlbum;

			@Override
			protected void run() {
				mAlbum = getLosslessAlbum(context, bookid);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbum(mAlbum);
			}
		});
	}

	/**
	 * get AlbumList from the web service.
	 * 
	 * @param context
	 * @param pageIndex
	 * @param pageSize
	 * @param isHighPriority
	 * @return
	 */
	public AlbumList getLosslessAlbumList(Context context, int pageIndex,
			int pageSize, boolean isHighPriority) {
		// Sends exactly the same request as getAlbumList, so both return the same hot album page.
		return getAlbumListSync(context, HOT_ALBUM, pageIndex, pageSize,
				isHighPriority);
	}

	public void getLosslessAlbumListAsync(final Context context,
			final int pageIndex, final int pageSize,
			final boolean isHighPriority, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList val;

			@Override
			protected void run() {
				val = getLosslessAlbumList(context, pageIndex, pageSize,
						isHighPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetAlbumList(val);
			}
		});
	}

	/**
	 * The listener comes before isHighPriority here, and the result goes to onGetNewAlbumList
	 * instead of onGetAlbumList.
	 */
	public void getNewAlbumListAsync(final Context context,
			final int pageIndex, final int pageSize,
			final AlbumListener listener, final boolean isHighPriority) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList val;

			@Override
			protected void run() {
				val = getNewAlbumListSync(context, pageIndex, pageSize,
						isHighPriority);
			}

			@Override
			protected void onPostRun() {
				if (listener != null)
					listener.onGetNewAlbumList(val);
			}
		});
	}

	public AlbumList getNewAlbumListSync(Context context, int pageIndex,
			int pageSize, boolean isHighPriority) {
		return getAlbumListSync(context, NEWEST_ALBUM, pageIndex, pageSize,
				isHighPriority);
	}

	/**
	 * Each async method calls exactly one of these methods; category menus and node lists use the
	 * two nested single-method listeners instead.
	 */
	public interface AlbumListener {
		void onGetAlbumList(AlbumList albumList);

		void onGetAlbum(Album album);

		void onGetNewAlbumList(AlbumList albumList);

		public static interface onGetAlbumCategoryListener {
			void onGetAlbumCategory(AlbumCategoryList val);
		}

		public static interface onGetAlbumNodelistListener {
			void onGetAlbumNodelist(AlbumCategory val);
		}
	}
}
