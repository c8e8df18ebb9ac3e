/*
 * Fetches radio stations, channels, recommended radio and the user's favourite songs from the
 * online music service, and adds or removes favourites. Each request builds a parameter map and
 * passes it, with an endpoint and a blank result model, to DataAcquirer.acquire; the model that
 * acquire returns replaces the blank one. Most queries have a Sync method that blocks and an Async
 * twin. The Async twin submits a Job to DataRequestThreadPool, stores the result in a Job field
 * during run, and hands it to a RadioListener or ServRadioListener in onPostRun. The single
 * instance is made through getInstance and keeps the Context it was first given.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.text.TextUtils;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Channel;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.Radio;
import com.ixderex.music.model.RadioList;
import com.ixderex.music.model.ServRadio;
import com.ixderex.music.model.VirtualObject;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***********************************************************************************************************************
 * Radio
 ***********************************************************************************************************************/

public class RadioManager
{
    /** 艺术家电台 */
    public static final String RADIO_ARTIST_CHANNEL = "Genre_Radio_Artist";
    /** 公共电台 */
    public static final String RADIO_PUBLIC_CHANNEL = "Genre_Radio_Public";
    /** 电台分类 */
    public static final String CATEGORY_MENU = "Group_Radio";

    /**
     * Play-action codes that radioAction compares, ignoring case, with the type passed to
     * radioPlayAction. "4" adds the song to favourites, "5" removes it, and "2" only reloads the
     * favourite radio.
     */
    public static final String RADIO_PLAYACTION_ADDFAVORIVATE = "4";
    public static final String RADIO_PLAYACTION_CANCELFAVORIVATE = "5";
    public static final String RADIO_PLAYACTION_PLAY_NEXT = "2";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile RadioManager instance;

    /**
     * Context captured by the first getInstance call. The channel, station, recommended-radio and
     * favourite-radio requests pass it to DataAcquirer.
     */
    private Context mContext;

    private final String SERV_NAME = "private";

    private RadioManager()
    {
        super();
    }

    private RadioManager(Context context)
    {
        super();
        mContext = context;
    }

    /**
     * Asks the favourite service to add the objects in cid, of kind type, using the SNS access
     * token. An empty cid gives -904 and a missing library id gives -1000, both without a request.
     * Otherwise the result is the model returned by acquire. The library id is only checked: the
     * request itself always sends libId -1.
     */
    private VirtualObject addCloundSong(Context ctx, String cid, String type)
    {
        String path = "https://snsauth.musicservice.example/rs/favourite/create.do?";
        VirtualObject songInfo = new VirtualObject();

        if (TextUtil.isEmpty(cid))
        {
            songInfo.setErrorCode(-904);
            return songInfo;
        }

        if (TextUtil.isEmpty(PreferencesHelper.getPreferences(ctx).getLibraryId()))
        {
            songInfo.setErrorCode(-1000);
            return songInfo;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", getSNSAccessToken(ctx));
        params.put("libId", "-1");
        params.put("objType", type);
        params.put("objIds", cid);

        DataAcquirer<VirtualObject> dataAcquirer = new DataAcquirer<VirtualObject>();
        long cacheTime = DataAcquirer.getCacheTime(false);
        songInfo = dataAcquirer.acquire(ctx, path, params, songInfo, cacheTime, 3);

        return songInfo;
    }

    /**
     * Counterpart of addCloundSong against the remove endpoint, with the same -904 and -1000 early
     * returns and the same parameters.
     */
    private VirtualObject delCloundSong(Context ctx, String cid, String type)
    {
        String path = "https://snsauth.musicservice.example/rs/favourite/remove.do?";
        VirtualObject songInfo = new VirtualObject();

        if (TextUtil.isEmpty(cid))
        {
            songInfo.setErrorCode(-904);
            return songInfo;
        }

        if (TextUtil.isEmpty(PreferencesHelper.getPreferences(ctx).getLibraryId()))
        {
            songInfo.setErrorCode(-1000);
            return songInfo;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", getSNSAccessToken(ctx));
        params.put("objType", type);
        params.put("objIds", cid);
        params.put("libId", "-1");

        DataAcquirer<VirtualObject> dataAcquirer = new DataAcquirer<VirtualObject>();
        long cacheTime = DataAcquirer.getCacheTime(false);
        songInfo = dataAcquirer.acquire(ctx, path, params, songInfo, cacheTime, 3);

        return songInfo;
    }

    /**
     * Builds the favourite radio. Without a library id the result carries only -1000. Otherwise
     * its items are the favourite songs from getCloundSongs: page 1, up to 1000 rows, with
     * loadCache false. The error code is left as the new ServRadio has it, and radioAction
     * overwrites it afterwards.
     */
    private ServRadio getFavorivateRadio(Context ctx)
    {
        ServRadio songInfo = new ServRadio();
        if (!isValid(ctx))
        {
            songInfo.setErrorCode(-1000);
        }
        else
        {
            MusicList musicList = getCloundSongs(mContext, 1, 1000, false);
            songInfo.setItems(musicList.mItems);
        }

        return songInfo;
    }

    /**
     * Lazily creates the single instance with double-checked locking. The unsynchronized check
     * skips the lock once the instance exists, and the second check inside the lock stops two
     * threads from both constructing it. The context given in later calls is ignored.
     */
    protected static RadioManager getInstance(Context context)
    {
        if (null != instance)
        {
            return instance;
        }

        synchronized (RadioManager.class)
        {
            if (null == instance)
            {
                instance = new RadioManager(context);
            }
        }

        return instance;
    }

    /**
     * Access token of the OAuth token stored under the key shown. Every favourite-service request
     * sends it.
     */
    private String getSNSAccessToken(Context ctx)
    {
        return OAuthHelper.getToken(ctx, "ting_user_sns_token").getAccessToken();
    }

    /**
     * Fetches up to 20 recommended radio items from offset 0, identifying the device by its IMEI
     * as uid.
     */
    private ServRadio getServRadio(Context ctx, boolean isLoadCache)
    {
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryRmdRadio?";
        ServRadio temp = new ServRadio();

        Map<String, String> params = new HashMap<String, String>();
        String uid = DeviceId.getIMEI(ctx);
        params.put("uid", uid);
        params.put("offset", String.valueOf(0));
        params.put("length", String.valueOf(20));

        DataAcquirer<ServRadio> dataAcquirer = new DataAcquirer<ServRadio>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        temp = dataAcquirer.acquire(mContext, path, params, temp, cacheTime);

        return temp;
    }

    /**
     * True only when the preferences hold a non-empty library id. It gates the favourite radio and
     * the play actions.
     */
    private boolean isValid(Context ctx)
    {
        String libraryId = PreferencesHelper.getPreferences(ctx).getLibraryId();
        if (TextUtil.isEmpty(libraryId))
        {
            return false;
        }

        return true;
    }

    /**
     * Runs one play action and returns a ServRadio whose error code and description are copied
     * from the action's VirtualObject. Type "4" adds cid as music and type "5" deletes it. Type
     * "2" sets 50000 directly. Any other type keeps the blank object's defaults. Whenever the code
     * ends as 50000, the favourite radio is loaded and returned, so for "2" the caller gets the
     * favourite songs with code 50000. Without a library id it returns -1000 at once.
     */
    private ServRadio radioAction(Context ctx, String cid, String type)
    {
        ServRadio songInfo = new ServRadio();

        if (!isValid(ctx))
        {
            songInfo.setErrorCode(-1000);
            return songInfo;
        }

        VirtualObject object = new VirtualObject();
        if (RADIO_PLAYACTION_ADDFAVORIVATE.equalsIgnoreCase(type))
        {
            object = addCloundSong(ctx, cid, "music");
        }
        else if (RADIO_PLAYACTION_CANCELFAVORIVATE.equalsIgnoreCase(type))
        {
            object = delCloundSong(ctx, cid, "music");
        }
        else if (RADIO_PLAYACTION_PLAY_NEXT.equalsIgnoreCase(type))
        {
            object.setErrorCode(50000);
        }
        // Also reached after an add or delete if acquire left 50000 on the object, so the
        // refreshed favourites come back together with the action's status.
        if (object.getErrorCode() == 50000)
        {
            songInfo = getFavorivateRadio(ctx);
        }

        // Copied after the possible reload, so the listener sees the action's status, not the
        // reload's.
        songInfo.setErrorCode(object.getErrorCode());
        songInfo.setErrorDescription(object.getErrorDescription());

        return songInfo;
    }

    @Deprecated
    public void getArtistChannelAsync(final long artistId, final int reqSize, final int pageNo,
            final boolean isLoadCache, final RadioListener listener)
    {
        // Runs getArtistChannelSync in a pool job and hands the Channel to onGetArtistChannel. The
        // arguments come in the order reqSize, pageNo, unlike getChannelAsync.
        DataRequestThreadPool.submit(new Job()
        {
            Channel mChannel;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetArtistChannel(mChannel);
                }
            }

            @Override
            protected void run()
            {
                mChannel = getArtistChannelSync(artistId, reqSize, pageNo, isLoadCache);
            }
        });
    }

    @Deprecated
    public Channel getArtistChannelSync(long artistId, int reqSize, int pageNo, boolean isLoadCache)
    {
        // Pages through the items of category artistId. A pageNo below 1 returns -904 with a
        // message and no request. The offset is the count of items on earlier pages: pageNo 3 with
        // a page size of 20 asks for offset 40, length 20.
        Channel channel = new Channel();

        if (pageNo < 1)
        {
            channel.setErrorCode(-904);
            channel.setErrorDescription("pageNo error,make sure >= 1");
            return channel;
        }

        int pageSize = MusicHelper.getPageSize(reqSize);

        Map<String, String> params = new HashMap<String, String>();
        params.put("categoryid", String.valueOf(artistId));
        params.put("offset", String.valueOf((pageNo - 1) * pageSize));
        params.put("length", String.valueOf(pageSize));
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryItem?";
        DataAcquirer<Channel> dataAcquirer = new DataAcquirer<Channel>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        channel = dataAcquirer.acquire(mContext, path, params, channel, cacheTime);

        return channel;
    }

    public void getChannelAsync(final int artistId, final int pageNo, final int reqSize,
            final boolean isLoadCache, final RadioListener listener)
    {
        // The value named artistId is sent as categoryid through getChannelSync. Here the order is
        // pageNo, then reqSize.
        DataRequestThreadPool.submit(new Job()
        {
            Channel mChannel;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetChannel(mChannel);
                }
            }

            @Override
            protected void run()
            {
                mChannel = getChannelSync(artistId, pageNo, reqSize, isLoadCache);
            }
        });
    }

    public Channel getChannelSync(int categorycode, int pageNo, int reqSize, boolean isLoadCache)
    {
        // Same paging, -904 check and endpoint as getArtistChannelSync, taking the category code
        // as an int.
        Channel channel = new Channel();

        if (pageNo < 1)
        {
            channel.setErrorCode(-904);
            channel.setErrorDescription("pageNo error,make sure >= 1");
            return channel;
        }

        int pageSize = MusicHelper.getPageSize(reqSize);

        Map<String, String> params = new HashMap<String, String>();
        params.put("categoryid", String.valueOf(categorycode));
        params.put("offset", String.valueOf((pageNo - 1) * pageSize));
        params.put("length", String.valueOf(pageSize));
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryItem?";
        DataAcquirer<Channel> dataAcquirer = new DataAcquirer<Channel>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        channel = dataAcquirer.acquire(mContext, path, params, channel, cacheTime);

        return channel;
    }

    public MusicList getCloundSongs(Context ctx, int pageNo, int reqSize, boolean loadCache)
    {
        // Loads one page of the user's favourite music, then resolves the ids into full song info
        // with getItemInfo. pageNo must be at least 1 and reqSize must not be negative, or -904 is
        // returned with no request. A reqSize of 0 is passed through.
        MusicList listInfo = new MusicList();
        listInfo = new MusicList();

        if (pageNo < 1 || reqSize < 0)
        {
            listInfo.setErrorCode(-904);
            return listInfo;
        }
        String path = "https://snsauth.musicservice.example/rs/favourite/me.do?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("accessToken", getSNSAccessToken(ctx));
        params.put("pageId", String.valueOf(pageNo));
        params.put("rowsPerPage", String.valueOf(reqSize));
        params.put("objType", "music");

        DataAcquirer<MusicList> dataAcquirer = new DataAcquirer<MusicList>();
        long cacheTime = DataAcquirer.getCacheTime(loadCache);
        listInfo = dataAcquirer.acquire(ctx, path, params, listInfo, cacheTime);

        // Joins the non-empty ids with commas for getItemInfo. For ids a, empty, b the result is
        // "a,b": the empty id is skipped, and the break at the last item stops a trailing comma.
        StringBuilder sb = new StringBuilder();
        if (null != listInfo.mItems)
        {
            for (int i = 0; i < listInfo.mItems.size(); i++)
            {
                Music item = listInfo.mItems.get(i);
                String id = item.mId;
                if (!TextUtil.isEmpty(id))
                {
                    sb.append(id);
                    if (i == listInfo.mItems.size() - 1)
                    {
                        break;
                    }
                    sb.append(",");
                }
            }
            // Drops the separator left behind when the last entries had empty ids.
            TextUtil.dropTrailingComma(sb);
        }
        String songIds = sb.toString();
        // A failed favourite list keeps its own error code. Otherwise it is replaced by the songs'
        // info; with no usable ids, the caller gets getItemInfo's -800 "no data".
        if (listInfo.isAvailable())
        {
            MusicList musicList = getItemInfo(ctx, songIds);
            listInfo = musicList;
        }

        return listInfo;
    }

    public void getFavorivateRadioAsync(final Context ctx, final ServRadioListener listener)
    {
        // Pool-job wrapper around getFavorivateRadio, reported through onGetFavorivateRadio.
        DataRequestThreadPool.submit(new Job()
        {
            ServRadio mSongInfo;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetFavorivateRadio(mSongInfo);
                }
            }

            @Override
            protected void run()
            {
                mSongInfo = getFavorivateRadio(ctx);
            }
        });
    }

    public MusicList getItemInfo(Context ctx, String reqIds)
    {
        // Looks up song details for a comma-separated id list. An empty list returns -800 "no
        // data" without a request. The cache time passed is the fixed 3L rather than one from
        // getCacheTime.
        MusicList listInfo = new MusicList();
        if (TextUtils.isEmpty(reqIds))
        {
            listInfo.setErrorCode(-800);
            listInfo.setErrorDescription("no data");
            return listInfo;
        }

        String path = "http://api.musicservice.example/ContentServiceWS/ItemInfo/getItemInfo?";
        Map<String, String> params = new HashMap<String, String>();
        params.put("itemid", reqIds);

        DataAcquirer<MusicList> dataAcquirer = new DataAcquirer<MusicList>();
        listInfo = dataAcquirer.acquire(ctx, path, params, listInfo, 3L);

        return listInfo;
    }

    /**
     * 获取公共电台信息
     */
    @Deprecated
    public void getPublicChannelAsync(final long artistId, final int reqSize, final int pageNo,
            final boolean isLoadCache, final RadioListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            Channel mChannel;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetPublicChannel(mChannel);
                }
            }

            @Override
            protected void run()
            {
                mChannel = getPublicChannelSync(artistId, reqSize, pageNo, isLoadCache);
            }
        });
    }

    /**
     * 获取公共电台信息(同步调用，请在UI线程之外调用)
     * 
     * @param reqSize
     *            每页请求业务条数
     * @param pageNo
     *            页码
     * @param isLoadCache
     *            是否加载缓存(true:加载缓存;false:不加载缓存，重新请求)
     */
    @Deprecated
    public Channel getPublicChannelSync(long artistId, int reqSize, int pageNo, boolean isLoadCache)
    {
        // Same paging and -904 check as getArtistChannelSync against the same endpoint. The
        // category queried is whatever artistId holds.
        Channel channel = new Channel();

        if (pageNo < 1)
        {
            channel.setErrorCode(-904);
            channel.setErrorDescription("pageNo error,make sure >= 1");
            return channel;
        }

        int pageSize = MusicHelper.getPageSize(reqSize);

        Map<String, String> params = new HashMap<String, String>();
        params.put("categoryid", String.valueOf(artistId));
        params.put("offset", String.valueOf((pageNo - 1) * pageSize));
        params.put("length", String.valueOf(pageSize));
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryItem?";
        DataAcquirer<Channel> dataAcquirer = new DataAcquirer<Channel>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        channel = dataAcquirer.acquire(mContext, path, params, channel, cacheTime);
        return channel;
    }

    /**
     * Blocks on the request. The listener overload below runs it inside a pool job.
     */
    public Radio getRadioSync(String categoryCode, boolean isLoadCache)
    {
        // Fetches the first 100 stations of one category code from the station endpoint, starting
        // at offset 0.
        Radio radio = new Radio();
        Map<String, String> params = new HashMap<String, String>();
        params.put("categorycode", categoryCode);
        params.put("offset", "0");
        params.put("length", "100");
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStation?";
        DataAcquirer<Radio> dataAcquirer = new DataAcquirer<Radio>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        radio = dataAcquirer.acquire(mContext, path, params, radio, cacheTime);
        return radio;
    }

    public void getRadioAsync(final String genreCode, final boolean isLoadCache, final RadioListener listener)
    {
        // genreCode is passed on as the category code of getRadioSync, and the Radio goes to
        // onGetRadio.
        DataRequestThreadPool.submit(new Job()
        {
            Radio mRadio;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetRadio(mRadio);
                }
            }

            @Override
            protected void run()
            {
                mRadio = getRadioSync(genreCode, isLoadCache);
            }
        });
    }

    public void getRadioCategoryAsync(final String categoryCode, final boolean isLoadCache,
            final RadioListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            RadioList mRadioList;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetRadioList(mRadioList);
                }
            }

            @Override
            protected void run()
            {
                mRadioList = getRadioCategorySync(categoryCode, isLoadCache);
            }
        });
    }

    public RadioList getRadioCategorySync(String categoryCode, boolean isLoadCache)
    {
        // Same request shape as getRadioSync, but against the category-menu endpoint and returning
        // a RadioList.
        RadioList radioList = new RadioList();
        Map<String, String> params = new HashMap<String, String>();
        params.put("categorycode", categoryCode);
        params.put("offset", "0");
        params.put("length", "100");
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryMenu?";
        DataAcquirer<RadioList> dataAcquirer = new DataAcquirer<RadioList>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        radioList = dataAcquirer.acquire(mContext, path, params, radioList, cacheTime);
        return radioList;
    }

    @Deprecated
    public void getRadioListAsync(final boolean isLoadCache, final RadioListener listener)
    {
        // Pool-job wrapper around getRadioListSync. It shares onGetRadioList with
        // getRadioCategoryAsync.
        DataRequestThreadPool.submit(new Job()
        {
            RadioList mRadioList;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetRadioList(mRadioList);
                }
            }

            @Override
            protected void run()
            {
                mRadioList = getRadioListSync(isLoadCache);
            }
        });
    }

    @Deprecated
    public RadioList getRadioListSync(boolean isLoadCache)
    {
        // Combines two station requests, public then artist, into one RadioList; their codes match
        // RADIO_PUBLIC_CHANNEL and RADIO_ARTIST_CHANNEL. A Radio is kept only if it is non-null
        // and has items, so the list holds zero, one or two entries in that order. The result code
        // is -800 when none were kept, else 50000, and the items are set in both cases.
        List<Radio> radios = new ArrayList<Radio>();

        // 公共电台
        Map<String, String> params = new HashMap<String, String>();
        params.put("categorycode", "Genre_Radio_Public");
        params.put("offset", "0");
        params.put("length", "100");
        String path = "http://api.musicservice.example/ContentServiceWS/CategoryExInfo/getCategoryStation?";
        DataAcquirer<Radio> dataAcquirer = new DataAcquirer<Radio>();
        long cacheTime = DataAcquirer.getCacheTime(isLoadCache);
        Radio radio = dataAcquirer.acquire(mContext, path, params, new Radio(), cacheTime);

        if (null != radio && !CollectionUtil.isEmpty(radio.mItems))
        {
            radios.add(radio);
        }

        // 艺术家电台
        params.put("categorycode", "Genre_Radio_Artist");
        // Reuses the params map and the acquirer with only categorycode changed, so offset and
        // length stay 0 and 100.
        radio = dataAcquirer.acquire(mContext, path, params, new Radio(), cacheTime);
        if (null != radio && !CollectionUtil.isEmpty(radio.mItems))
        {
            radios.add(radio);
        }

        RadioList radioList = new RadioList();
        if (CollectionUtil.isEmpty(radios))
        {
            radioList.setErrorCode(-800);
        }
        else
        {
            radioList.setErrorCode(50000);
        }
        radioList.setItems(radios);
        return radioList;
    }

    public void getServRadioAsync(final Context ctx, final boolean isLoadCache, final ServRadioListener listener)
    {
        // Pool-job wrapper around getServRadio, using the given ctx for the IMEI lookup.
        DataRequestThreadPool.submit(new Job()
        {
            ServRadio mSongInfo;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onGetServRadio(mSongInfo);
                }
            }

            @Override
            protected void run()
            {
                mSongInfo = getServRadio(ctx, isLoadCache);
            }
        });
    }

    public void radioPlayAction(final Context ctx, final String cid, final String type, final ServRadioListener listener)
    {
        // Runs radioAction in a pool job and reports through onRadioAction. A type other than the
        // RADIO_PLAYACTION_ values falls through with the blank object's codes.
        DataRequestThreadPool.submit(new Job()
        {
            ServRadio mSongInfo;

            @Override
            protected void onPostRun()
            {
                if (null != listener)
                {
                    listener.onRadioAction(mSongInfo);
                }
            }

            @Override
            protected void run()
            {
                mSongInfo = radioAction(ctx, cid, type);
            }
        });
    }

    /***********************************************************************************************************************
     * Listener
     ***********************************************************************************************************************/
    public interface RadioListener
    {
        /**
         * Each callback receives the model its Sync method produced, including a model that
         * carries only an error code. onGetRadioList serves both getRadioCategoryAsync and
         * getRadioListAsync.
         */
        void onGetArtistChannel(Channel channel);

        void onGetChannel(Channel channel);

        void onGetPublicChannel(Channel channel);

        void onGetRadio(Radio radio);

        void onGetRadioList(RadioList radioList);
    }

    public interface ServRadioListener
    {
        /**
         * Callbacks for the favourite-radio, recommended-radio and play-action jobs, each given
         * the ServRadio its job produced.
         */
        void onGetFavorivateRadio(ServRadio radio);

        void onGetServRadio(ServRadio radio);

        void onRadioAction(ServRadio radio);
    }
}
