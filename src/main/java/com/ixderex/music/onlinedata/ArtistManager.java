/*
 * Fetches online artist data through a lazily created shared instance: artist lists by category,
 * filtered artist lists, a single artist, and an artist's tracks and albums. Each sync method
 * validates its paging arguments, builds a query parameter map and passes it with an empty model
 * object to DataAcquirer, which returns the filled result. When input is invalid, the method sets
 * error code -904 on that empty object and returns it without making a request. Each async variant
 * wraps the matching sync call in a Job on DataRequestThreadPool; run stores the result in a
 * field, and onPostRun passes it to the listener if one was given. Offsets are derived from a
 * 1-based page number.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.Artist;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.MusicList;
import com.ixderex.utils.RegionAndSexUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

/**
 * 在线歌手数据相关的方法
 * 单例
 * */
public class ArtistManager {
	/**
	 * Marked volatile so that the unsynchronized first check in getInstance sees a fully
	 * constructed object published by another thread.
	 */
	private static volatile ArtistManager instance;
	
	/**
	 * Category codes sent as categorycode to choose between the hot and the newest artist listing.
	 */
	private static final String HOT_ARTIST = "NL_Artist_HotAll";
	private static final String NEW_ARTIST = "NL_Artist_Newest";
	
	/**
	 * Sex and area codes offered to callers; getArtistListSync converts the chosen codes through
	 * RegionAndSexUtil before sending them.
	 */
	public static final String SEX_TYPE_MAN = "1";//男
	public static final String SEX_TYPE_WOMAN = "2";//女
	public static final String SEX_TYPE_COMBINATION = "3";//组合
	public static final String SEX_TYPE_OTHER = "4";//其他
	public static final String AREA_TYPE_CHINA = "1";//中国大陆
	public static final String AREA_TYPE_HONGKONGANDTAIWAN = "2";//港台
	public static final String AREA_TYPE_EUROPE = "3";//欧美
	public static final String AREA_TYPE_JAPANANDKOREA = "4";//日韩
	public static final String AREA_TYPE_OTHER = "5";//其他

	/**构造函数*/
	protected ArtistManager(Context context) {
	}
	
	/**
	 * 获取本地的该类对象
	 * */
	protected static ArtistManager getInstance(Context context){
		// Double-checked locking: once the instance exists, the fast path skips the lock. The
		// second check inside the lock stops two racing first callers from both constructing one.
		if (instance != null) {
			return instance;
		} else {
			synchronized (ArtistManager.class) {
				if (instance == null) {
				    instance = new ArtistManager(context);
				}
			}
			return instance;
		}
	}
	
	/**
	 * Shared by the hot, lossless and newest list methods. It returns an ArtistList carrying -904
	 * when pageId is below 1; otherwise it returns the acquired result, cached for the time
	 * DataAcquirer.getCacheTime derives from isUpdateCache.
	 */
	private ArtistList getArtistListImp(Context context, String categoryCode, int pageId, int rowsPerPage, boolean isLossless, boolean isUpdateCache) {
		ArtistList artistList = new ArtistList();
		//1、判断参数是否正确
		if (pageId < 1) {
			artistList.setErrorCode(-904);
			return artistList;
		}
		//2、组织Url参数
		rowsPerPage = MusicHelper.getPageSize(rowsPerPage);
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("categorycode", categoryCode);//排行代码
		// The offset uses the size returned by getPageSize. For example, pageId 3 with a resulting
		// size of 20 gives offset 40, and pageId 1 always gives offset 0.
		parameter.put("offset", String.valueOf( (pageId-1) * rowsPerPage));//偏移量
		parameter.put("length", String.valueOf(rowsPerPage));//长度
		//3、获取歌手列表
		DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/CategoryExInfo/getCategoryArtist?", parameter, artistList, DataAcquirer.getCacheTime(isUpdateCache));
	}
	
	/**
	 * Builds a filtered artist query: prefix and gender are sent only when non-empty, and region
	 * only when areaType is not null. Unlike getArtistListImp, it passes no cache time to acquire.
	 */
	private ArtistList getArtistListSync(Context context, int pageId, int rowsPerPage, String prefix, String sexType, String... areaType) {
		ArtistList artistList = new ArtistList();
		//1、组织Url参数
		rowsPerPage = MusicHelper.getPageSize(rowsPerPage);
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("offset", String.valueOf( (pageId-1) * rowsPerPage));//偏移量
		parameter.put("length", String.valueOf(rowsPerPage));//长度
		if (!TextUtil.isEmpty(prefix)) {
			parameter.put("prefix", prefix);//歌手名前缀
		}
		if (!TextUtil.isEmpty(sexType)) {
			parameter.put("gender", RegionAndSexUtil.getSex(sexType));//性别
		}
		// The whole varargs array is converted at once by RegionAndSexUtil.getArea. Only null is
		// skipped, so an empty array still adds a region entry.
		if (areaType != null) {
			parameter.put("region", RegionAndSexUtil.getArea(areaType));//地区
		}

		//2、获取歌手列表
		DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/ArtistInfo/getArtistInfoFiltered?", parameter, artistList);
	}
	
	/**
	 * Rejects pageId below 1 or a non-positive rowsPerPage, with -904. The row check runs
	 * before getPageSize adjusts the value.
	 */
	private MusicList getArtistMusicListImp(Context context, int artistId, int pageId, int rowsPerPage, boolean isLossless){
		MusicList musicList = new MusicList();
		//1、判断参数是否合法
		if (pageId < 1 || rowsPerPage <= 0) {
			musicList.setErrorCode(-904);
			return musicList;
		}
		//2、组织Url参数
		String artistIdStr = String.valueOf(artistId);
		rowsPerPage = MusicHelper.getPageSize(rowsPerPage);
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("artistid", artistIdStr);//歌手ID
		parameter.put("offset", String.valueOf( (pageId-1) * rowsPerPage));//偏移量
		parameter.put("length", String.valueOf(rowsPerPage));//长度
		// isLossless only chooses the sub-item type, 320K for the lossless track list and 128K for
		// the regular one. Paging is the same either way.
		if (isLossless) {
			parameter.put("subitemtype", "MP3-320K-FTD");//无损文件
		}else {
			parameter.put("subitemtype", "MP3-128K-FTD");//高音质文件
		}
		//3、获取歌手的音频列表
		DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/ItemInfo/getArtistItemBySubItemTypePaged?", parameter, musicList);
	}
	
	/**
	 * 1.获取热门歌手
	 * */
	public ArtistList getHotArtistList(Context context, int pageId, int rowsPerPage, boolean isUpdateCache){
		return getArtistListImp(context, HOT_ARTIST, pageId, rowsPerPage, false, isUpdateCache);
	}
	
	/** 1.获取热门歌手 */
    public void getHotArtistListAsync(final Context context, final int pageId, final int rowsPerPage, final boolean isUpdateCache, final ArtistListener listener) {
		// run calls the sync method and keeps its result in the Job's field. onPostRun delivers
		// that result along with the requested pageId and rowsPerPage.
		DataRequestThreadPool.submit(new Job() {
			ArtistList mArtistList;
			
			@Override
			protected void run() {
				mArtistList = getHotArtistList(context, pageId, rowsPerPage, isUpdateCache);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetHotArtistList(pageId, rowsPerPage, mArtistList);
				}
			}
		});
	}
	
    /**
     * 2.查询获取无损歌手列表
     */
    public ArtistList getLosslessArtistList(Context context, int pageId, int rowsPerPage, boolean isUpdateCache) {
    	// Uses the same hot category code as getHotArtistList, with isLossless set to true.
    	return getArtistListImp(context, HOT_ARTIST, pageId, rowsPerPage, true, isUpdateCache);
    }
    
    /** 2.查询获取无损歌手列表 */
    public void getLosslessArtistListAsync(final Context context, final int pageId, final int rowsPerPage, final boolean isUpdateCache, final ArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			ArtistList mArtistList;
			
			@Override
			protected void run() {
				mArtistList = getLosslessArtistList(context, pageId, rowsPerPage, isUpdateCache);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					// Delivered through onGetHotArtistList, the same callback used by the hot and
					// newest lists.
					listener.onGetHotArtistList(pageId, rowsPerPage, mArtistList);
				}
			}
		});
	}
    
    /**
     * 3.获取最新歌手
     * @param pageId 页数
     * @param rowsPerPage 每页歌曲个数
     */
	public ArtistList getNewArtistList(Context context, int pageId, int rowsPerPage, boolean isUpdateCache) {
		return getArtistListImp(context, NEW_ARTIST, pageId, rowsPerPage, false, isUpdateCache);
	}
	
	/**
     * 3.获取最新歌手
     * @param pageId 页数
     * @param rowsPerPage 每页歌曲个数
     */
    public void getNewArtistListAsync(final Context context, final int pageId, final int rowsPerPage, final boolean isUpdateCache, final ArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			ArtistList mArtistList;
			
			@Override
			protected void run() {
				mArtistList = getNewArtistList(context, pageId, rowsPerPage, isUpdateCache);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetHotArtistList(pageId, rowsPerPage, mArtistList);
				}
			}
		});
	}

	/**
	 * Async filtered listing: areaType is forwarded as getArtistListSync's varargs array. Results
	 * go to the separate AreaArtistListener, not to ArtistListener.
	 */
	public void getArtistListInArea(final Context context, final int pageId, final int rowsPerPage, final String prefix, final String sexType, final String areaType[], final ArtistListener.AreaArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			ArtistList artArea;

			@Override
			protected void run() {
				artArea = getArtistListSync(context, pageId, rowsPerPage, prefix, sexType, areaType);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetArtistInArea(pageId, rowsPerPage, artArea);
				}
			}
		});
	}

	/** 4.获取歌手 */
    public Artist getArtistSync(Context context, int artistId) {
    	Artist artist = new Artist();
    	//1、判断参数是否合法
		if (artistId < 0) {
			artist.setErrorCode(-904);
			return artist;
		}
		//2、组织Url参数
		HashMap<String, String> parameter = new HashMap<String, String>();
    	String sid = String.valueOf(artistId);
    	parameter.put("artistid", sid);
    	//3、获取歌手详情
		DataAcquirer<Artist> acquirer = new DataAcquirer<Artist>();
		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/ArtistInfo/getArtistInfo?", parameter, artist);
	}
    
    /** 4.获取歌手 */
	public Job getArtistAsync(final Context context, final int artistId, final ArtistListener listener) {
		// The Job is built first, then submitted and returned, so the caller holds a handle to the
		// submitted work.
		Job job = new Job() {
			Artist mArtist;
			
			@Override
			protected void run() {
				mArtist = getArtistSync(context, artistId);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetArtist(mArtist);
				}
			}
		};
		
		DataRequestThreadPool.submit(job);
		return job;
	}
	
	/**
	 * 5.获取歌手的无损列表
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public MusicList getArtistLosslessMusicList(Context context, int artistId, int pageId, int rowsPerPage){
		return getArtistMusicListImp(context, artistId, pageId, rowsPerPage, true);
	}
	
	/**
	 * 5.获取歌手的无损列表
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public Job getArtistLosslessMusicListAsync(final Context context, final int artistId, final int pageId, final int rowsPerPage, final ArtistListener listener){
		// Same submit-and-return pattern as getArtistAsync, with the result delivered through
		// onGetArtistMusicList.
		Job job = new Job() {
			MusicList mMusicList;
			
			@Override
			protected void run() {
				mMusicList = getArtistLosslessMusicList(context, artistId, pageId, rowsPerPage);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetArtistMusicList(pageId, rowsPerPage, mMusicList);
				}
			}
		};
		
		DataRequestThreadPool.submit(job);
		return job;
	}

	/**
	 * 6.获取歌手全部歌曲（高音质）
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public MusicList getArtistMusicList(Context context, int artistId, int pageId, int rowsPerPage){
		return getArtistMusicListImp(context, artistId, pageId, rowsPerPage, false);
	}
	
	/**
	 * 6.获取歌手全部歌曲（高音质）
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public void getArtistMusicListAsync(final Context context, final int artistId, final int pageId, final int rowsPerPage, final ArtistListener listener){
		DataRequestThreadPool.submit(new Job() {
			MusicList mMusicList;
			
			@Override
			protected void run() {
				mMusicList = getArtistMusicList(context, artistId, pageId, rowsPerPage);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetArtistMusicList(pageId, rowsPerPage, mMusicList);
				}
			}
		});
	}
	
	/**
	 * 7.获取歌手的专辑列表
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public AlbumList getArtistAlbumListSync(Context context, int artistId, int pageId, int rowsPerPage){
		AlbumList albumList = new AlbumList();
		//1、判断参数是否合法
		if (pageId < 1 || rowsPerPage <= 0) {
			albumList.setErrorCode(-904);
			return albumList;
		}
		//2、组织Url参数
		rowsPerPage = MusicHelper.getPageSize(rowsPerPage);
		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("artistid", String.valueOf(artistId));//歌手ID
		// itemtype FTD filters the albums. The offset follows the same (pageId-1) times size rule;
		// for example, pageId 2 with size 10 gives offset 10.
		parameter.put("itemtype", "FTD");//过滤条件
		parameter.put("offset", String.valueOf( (pageId-1) * rowsPerPage));//偏移量
		parameter.put("length", String.valueOf(rowsPerPage));//长度
		//3、获取歌手的专辑列表
		DataAcquirer<AlbumList> acquirer = new DataAcquirer<AlbumList>();
		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/AlbumInfo/getArtistAlbum?", parameter, albumList);
	}
	
	/**
	 * 7.获取歌手的专辑列表
	 * @param artistId 
	 * @param pageId 页数
	 * @param rowsPerPage 每页歌曲个数
	 * */
	public void getArtistAlbumListAsync(final Context context, final int artistId, final int pageId, final int rowsPerPage, final ArtistListener listener){
		DataRequestThreadPool.submit(new Job() {
			
			AlbumList mAlbumList;
			
			@Override
			protected void run() {
				mAlbumList = getArtistAlbumListSync(context, artistId, pageId, rowsPerPage);
			}

			@Override
			protected void onPostRun() {
				if (listener != null) {
					listener.onGetArtistAlbumList(pageId, rowsPerPage, mAlbumList);
				}
			}
		});
	}
	
	/**
     * 获取歌曲列表
     */
    private MusicList getMusicList(Context context, long albumid, int rows) {
    	// Fetches the first rows tracks of an album at the 128K sub-item type. The offset is fixed
    	// at 0, and rows is sent as given without getPageSize. Negative album ids get -904.
    	MusicList musicList = new MusicList();
    	if (albumid < 0) {
    		musicList.setErrorCode(-904);
			return musicList;
		}
    	
    	HashMap<String, String> parameter = new HashMap<String, String>();
    	String sid = String.valueOf(albumid);
    	parameter.put("albumid", sid);
    	parameter.put("subitemtype", "MP3-128K-FTD");
    	parameter.put("offset", String.valueOf(0));
    	parameter.put("length", String.valueOf(rows));
    	
		DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();

		return acquirer.acquire(context, "http://api.music.example/ContentServiceWS/ItemInfo/getAlbumItemBySubItemTypePaged?", parameter, musicList);
	}
	
	/**
	 * Callbacks shared by the artist async methods. Each passes back the request's pageId and
	 * rowsPerPage alongside the result; with a null listener, the result is not delivered.
	 */
	public interface ArtistListener{
		/**
		 * 获取歌手列表-回调接口
		 * @param artistList 歌手列表-对象
		 * @param pageId 页数
		 * @param rowsPerPage 每页行数
		 * */
		public void onGetHotArtistList(int pageId, int rowsPerPage, ArtistList artistList);
		
		/**
		 * 获取歌手详情-回调接口
		 * @param artist 歌手-对象
		 * */
		public void onGetArtist(Artist artist);
		
		/**
		 * 获取歌手的音乐列表-回调接口
		 * @param pageId 页码
		 * @param rowsPerPage 每页的行数
		 * @param musicList 音乐列表-对象
		 * */
		public void onGetArtistMusicList(int pageId, int rowsPerPage, MusicList musicList);
		
		/**
		 * 获取歌手的专辑列表-回调接口
		 * @param pageId 页码
		 * @param rowsPerPage 每页的行数
		 * @param albumList 专辑列表-对象
		 * */
		public void onGetArtistAlbumList(int pageId, int rowsPerPage, AlbumList albumList);
		
		/**
		 * Separate callback used only by getArtistListInArea. It is nested here but does not
		 * extend ArtistListener.
		 */
		interface AreaArtistListener {
			public void onGetArtistInArea(int pageId, int rowsPerPage, ArtistList artistList);
		}
	}
}
