/*
 * Fetches playlist content over DataAcquirer: paged station lists by category and tag, the songs
 * of one playlist, tag pages and category menus. Each blocking method builds a parameter map,
 * hands a fresh result object to DataAcquirer with a cache time from getCacheTime(forceRefresh),
 * and returns what comes back; each listener overload wraps one of them in a Job on
 * DataRequestThreadPool and passes the result to a PlayListInterface callback. Paged lookups
 * reject a page below 1 with error code -904 instead of requesting, and opening a playlist also
 * reports it through BehaviorManager. The single instance holds no state.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Playlist;
import com.ixderex.music.model.PlaylistCategoryList;
import com.ixderex.music.model.PlaylistMusicList;
import com.ixderex.music.model.PlaylistTag;
import com.ixderex.music.model.PlaylistTags;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 歌单管理类 广播电台&歌单接口
 *
 */
public class PlaylistManager {

    /**
     * Volatile for the double-checked creation in getInstance.
     */
    private static volatile PlaylistManager instance;

    /**
     * Category codes: CATEGORY_MENU is the default for getPlaylistCategorySync, and
     * CATEGORY_STATION equals the code the five-argument getPlayList sends.
     */
    public static final String CATEGORY_MENU = "Group_SongList";

    // 电台
    public static final String CATEGORY_STATION = "Genre_SongList";

    public PlaylistManager(Context context)
    {
    }

    /**
     * Protected, so callers outside the package get the shared instance through
     * OnlineManagerEngine.getPlayListManager; the context is not stored.
     */
    protected static PlaylistManager getInstance(Context context)
    {
        if (instance != null)
        {
            return instance;
        }
        else
        {
            synchronized (RadioManager.class)
            {
                if (instance == null)
                {
                    instance = new PlaylistManager(context);
                }
            }
            return instance;
        }
    }

    /**
     * @param categoryId
     * @return
     */
    private String getTags(Context mContext, String categoryId, boolean forceRefresh)
    {
        PlaylistTags tags = new PlaylistTags();
        Map<String, String> params = new HashMap<String, String>();
        params.put("objId", categoryId);
        params.put("objType", "radio");
        params.put("clientId", SDKEngine.getInstance().getClientId());
        tags = (PlaylistTags) new DataAcquirer<>().acquire(mContext, "http://snsauth.music-service.example/ws/tag/list.do?", params, tags, DataAcquirer.getCacheTime(forceRefresh));
        return tags.getTags();
    }

    /**
     * @param mContext
     * @param page 页数
     * @param linesPerPage
     * @param tag 所选主题
     * @param categoryid 分类
     * @param forceRefresh 强制刷新
     * @return
     */
    public Playlist getPlayList( Context mContext, int page, int linesPerPage, String tag, String categoryid,
                    boolean forceRefresh)
    {
        String url = "http://api.music-service.example/ContentServiceWS/CategoryExInfo/getCategoryStation?";
        Playlist playlist = new Playlist();
        // Page numbers start at 1; 0 or less returns a Playlist carrying -904 and sends nothing.
        if (page < 1)
        {
            playlist.setErrorCode(-904);
        }
        else
        {
            // The adjusted size feeds both offset and length, so pages line up: page 3 with a size
            // of 20 gives offset 40 and length 20.
            linesPerPage = MusicHelper.getPageSize(linesPerPage);
            Map<String, String> params = new HashMap<String, String>();
            params.put("categorycode", categoryid);
            params.put("offset", String.valueOf((page - 1) * linesPerPage));
            params.put("length", String.valueOf(linesPerPage));

            // A null tag or the "全部" (all) entry sends no tag parameter, so the request carries
            // only category, offset and length.
            if (tag != null && !"全部".equals(tag))
            {
                params.put("tag", tag);
            }
            playlist = (Playlist) new DataAcquirer<>().acquire(mContext, url, params, playlist, DataAcquirer.getCacheTime(forceRefresh));
        }
        return playlist;
    }

    /**
     * Same as the six-argument form but with the category code fixed to "Genre_SongList".
     */
    public Playlist getPlayList( Context mContext, int page, int linesPerPage, String tag,
                    boolean forceRefresh)
    {

        String url = "http://api.music-service.example/ContentServiceWS/CategoryExInfo/getCategoryStation?";
        Playlist playlist = new Playlist();
        if (page < 1)
        {
            playlist.setErrorCode(-904);
        }
        else
        {
            linesPerPage = MusicHelper.getPageSize(linesPerPage);
            Map<String, String> params = new HashMap<String, String>();
            params.put("categorycode", "Genre_SongList");
            params.put("offset", String.valueOf((page - 1) * linesPerPage));
            params.put("length", String.valueOf(linesPerPage));

            if (tag != null && !"全部".equals(tag))
            {
                params.put("tag", tag);
            }
            playlist = (Playlist) new DataAcquirer<>().acquire(mContext, url, params, playlist, DataAcquirer.getCacheTime(forceRefresh));
        }
        return playlist;
    }

    /**
     * @param context
     * @param page 页数
     * @param linesPerPage
     * @param tag 所选主题
     * @param subCatagory 分类
     * @param forceRefresh 强制刷新
     * @param listener
     */
    public void getPlayList(final Context context, final int page, final int linesPerPage, final String tag, final String subCatagory,
                    final boolean forceRefresh, final PlayListInterface.onGetPlayListListener listener)
    {
        // Async form: the Job's field carries the six-argument result from run to onGetPlayList; a
        // null listener drops it.
        DataRequestThreadPool.submit(new Job()
        {
            private Playlist mPlaylist;

            @Override
            protected void run()
            {
                mPlaylist = getPlayList(context, page, linesPerPage, tag, subCatagory, forceRefresh);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                    listener.onGetPlayList(mPlaylist);
            }
        });
    }

    public void getPlayList( final Context context, final int page, final int linesPerPage, final String tag,
                    final boolean forceRefresh, final PlayListInterface.onGetPlayListListener listener)
    {
        // Async form of the five-argument lookup, delivered to the same onGetPlayList callback.
        DataRequestThreadPool.submit(new Job()
        {
            private Playlist mPlaylist;

            @Override
            protected void run()
            {
                mPlaylist = getPlayList(context, page, linesPerPage, tag, forceRefresh);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                    listener.onGetPlayList(mPlaylist);
            }
        });
    }

    /**
     * @param context
     * @param listid 歌单id
     * @param forceRefresh
     * @return
     */
    public PlaylistMusicList getPlayListInfo(Context context, String listid, boolean forceRefresh)
    {

        // Fetches only the first 100 songs of the list (offset 0, length 100); an empty listid
        // returns error -904 without a request.
        String url = "http://api.music-service.example/ContentServiceWS/CategoryExInfo/getCategoryItem?";
        PlaylistMusicList tPlaylistMusic = new PlaylistMusicList();
        if (TextUtil.isEmpty(listid))
        {
            tPlaylistMusic.setErrorCode(-904);
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("categoryid", listid);
            params.put("offset", "0");
            params.put("length", "100");
            // After the fetch, the open is reported with the list id read from the response rather
            // than the listid argument, for every non-empty listid whatever the forceRefresh
            // value.
            tPlaylistMusic = (PlaylistMusicList) new DataAcquirer<>().acquire(context, url, params, tPlaylistMusic, DataAcquirer.getCacheTime(forceRefresh));

            // 记录上报
            OnlineManagerEngine.getInstance(context).getBehaviorManager(context).listenPlaylistAsync(context, tPlaylistMusic.getListid());
        }
        return tPlaylistMusic;
    }

    public void getPlayListInfo( final Context context, final String listid, final boolean forceRefresh,
                    final PlayListInterface.onGetPlayListInfoListener listener)
    {

        // Async form delivering getPlayListInfo's result to onGetPlayListInfo, including the
        // behavior report it triggers.
        DataRequestThreadPool.submit(new Job()
        {

            private PlaylistMusicList mPlaylist;

            @Override
            protected void run()
            {
                mPlaylist = getPlayListInfo(context, listid, forceRefresh);

            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                    listener.onGetPlayListInfo(mPlaylist);
            }

        });

    }

    /**
     * 
     * 获取一行有多少分类，然后根据接口得到总体有多少的分类列表
     */
    public PlaylistTag getPlayListTag( Context mContext, String rowsPerPage, boolean forceRefresh)
    {
        // Always asks for page 1 of tags; rowsPerPage is passed through as given, and the client
        // id comes from SDKEngine.
        String url = "http://snsauth.music-service.example/ws/tag/gets.do?";
        PlaylistTag tplaylistTag = new PlaylistTag();
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageId", "1");
        params.put("rowsPerPage", rowsPerPage);
        params.put("clientId", SDKEngine.getInstance().getClientId());
        tplaylistTag = (PlaylistTag) new DataAcquirer<>().acquire(mContext, url, params, tplaylistTag, DataAcquirer.getCacheTime(forceRefresh));
        return tplaylistTag;
    }

    /**
     * 
     * 获取一行有多少分类，然后根据接口得到总体有多少的分类列表
     */
    public void getPlayListTag(final Context context, final String rowsPerPage, final boolean forceRefresh,
                    final PlayListInterface.onGetPlayListCatagoryListener listener)
    {
        // Result goes to onGetPlayListCatagory, not the similarly named onGetPlaylistCategory used
        // for category menus.
        DataRequestThreadPool.submit(new Job()
        {

            PlaylistTag mPlaylistTag;

            @Override
            protected void run()
            {
                mPlaylistTag = getPlayListTag(context, rowsPerPage, forceRefresh);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                {
                    listener.onGetPlayListCatagory(mPlaylistTag);
                }
            }
        });
    }
    
    /**
     * 获取歌单列表
     */
    public void getPlaylistAsync(final Context context,final String genreCode,final boolean forceRefresh, final PlayListInterface.onGetPlayListListener listener)
    {
        // Async form of getPlaylistSync; reuses onGetPlayListListener, so one callback type serves
        // both paged and unpaged lists.
        DataRequestThreadPool.submit(new Job() {
            
            Playlist mPlaylist;
            @Override
            protected void run() {
                mPlaylist = getPlaylistSync(context,genreCode,forceRefresh);
            }
            
            @Override
            protected void onPostRun() {
                if(listener!=null){
                    listener.onGetPlayList(mPlaylist);
                }
            }
        });
    }
    
    
    public Playlist getPlaylistSync(Context context, String genreCode,boolean forceRefresh){
        // Unpaged: always the first 100 entries for genreCode, which is sent as given, with no
        // page check.
        Playlist playlist = new Playlist();
        
        Map<String,String> params = new HashMap<String, String>();
        params.put("categorycode", genreCode);
        params.put("offset", "0");
        params.put("length", "100");
        
        playlist = (Playlist) new DataAcquirer<>().acquire(context, "http://api.music-service.example/ContentServiceWS/CategoryExInfo/getCategoryStation?", params, playlist, DataAcquirer.getCacheTime(forceRefresh));
        
        return playlist;
    }
    
    /**
     * 获取歌单分类列表
     */
    public void getPlaylistCategoryAsync(final Context context,final String categorycode,final boolean forceRefresh,final PlayListInterface.onGetPlaylistCategoryListener listener){
        // Async form of getPlaylistCategorySync, delivered to onGetPlaylistCategory.
        DataRequestThreadPool.submit(new Job() {
            
            PlaylistCategoryList mCategoryList;
            @Override
            protected void run() {
                mCategoryList = getPlaylistCategorySync(context,categorycode,forceRefresh);
            }
            
            @Override
            protected void onPostRun() {
                if(listener!=null){
                    listener.onGetPlaylistCategory(mCategoryList);
                }
            }
        });
    }
    
    public PlaylistCategoryList getPlaylistCategorySync(Context context, String categoryCode ,boolean forceRefresh){
        PlaylistCategoryList categoryList = new PlaylistCategoryList();
        
        Map<String,String> params = new HashMap<String, String>();
        // A null categoryCode falls back to CATEGORY_MENU; an empty string is sent as is. Like
        // getPlaylistSync it reads only the first 100 entries.
        params.put("categorycode", categoryCode == null ? CATEGORY_MENU : categoryCode);
        params.put("offset", "0");
        params.put("length", "100");
        categoryList = (PlaylistCategoryList) new DataAcquirer<>().acquire(context, "http://api.music-service.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?", params, categoryList, DataAcquirer.getCacheTime(forceRefresh));
        return categoryList;
    }

    /**
     * Callback types for the async methods; each receives the result object of the matching
     * blocking method, possibly carrying an error code instead of data.
     */
    public static interface PlayListInterface {
        public static interface onGetPlayListListener{
            
            public void onGetPlayList(Playlist playList);
        }
        
        public static interface onGetPlayListInfoListener{
            
            public void onGetPlayListInfo(PlaylistMusicList playListMusicList);
        }
        
        public static interface onGetPlayListCatagoryListener{
            
            public void onGetPlayListCatagory(PlaylistTag playlistTag);
        }
        
        public static interface onGetPlaylistCategoryListener{
            public void onGetPlaylistCategory(PlaylistCategoryList playlistCategoryList);
        }
        
        public static interface onCollectPlayLisListenert{
            public void onCollectPlayList(int errorCode);
        }
    }

}
