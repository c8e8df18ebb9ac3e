/*
 * Fetches song metadata, resolves a streamable or downloadable file for a song, checks whether the
 * current member may listen to or download it, and shares songs, all through DataAcquirer
 * requests. The file path runs getMusicFileSync → isDownloadValidate → requestDownloadMusic (which
 * obtains an order id and reports the listen or download) → confirmDownloadMusic (which exchanges
 * that order id for the file). Member id, subscription plan, VIP end date and monthly limit are
 * read from PreferencesHelper on each call rather than kept here. Each blocking method has an
 * async twin that wraps it in a Job on DataRequestThreadPool and hands the result to a listener.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.model.MusicRequestDownload;
import com.ixderex.music.model.ShareMusic;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import java.util.HashMap;
import java.util.Map;

public class MusicManager {

    /**
     * urlType values: TYPE_LISTEN and TYPE_DOWNLOAD drive the checks in isDownloadValidate and the
     * behavior report in requestDownloadMusic; TYPE_GET_BITRATE gets neither, so
     * isDownloadValidate answers DOWNLOAD_UNKNOWN_TYPE for it unless the exclusivity shortcut
     * applies or a plan or expiry check has already failed.
     */
    public static final int TYPE_LISTEN = 1;

    public static final int TYPE_DOWNLOAD = 2;

    public static final int TYPE_GET_BITRATE = 3;

    /**
     * Sub-item type strings sent as subitemtype; the part before the first dash becomes the file
     * extension in confirmDownloadMusic, and BITRATE_128K is the fallback whenever no bitrate is
     * given.
     */
    public static final String BITRATE_FLAC = "FLAC-1000K-FTD";

    public static final String BITRATE_320K = "MP3-320K-FTD";

    public static final String BITRATE_256K = "MP3-256K-FTD";

    public static final String BITRATE_192K = "MP3-192K-FTD";

    public static final String BITRATE_128K = "MP3-128K-FTD";

    /**
     * Results of isDownloadValidate; only DOWNLOAD_DEFAULT lets getMusicFileSync go on to request
     * a file.
     */
    public static final int DOWNLOAD_DEFAULT = 0;

    public static final int DOWNLOAD_NOT_VIP = 1;

    public static final int DOWNLOAD_VIP_EXPIRED = 2;

    public static final int DOWNLOAD_MAX_COUNT = 3;

    public static final int DOWNLOAD_UNKNOWN_TYPE = 4;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MusicManager instance;

    /**
     * Context from the first getInstance call; used for preferences, the behavior manager and
     * every DataAcquirer request.
     */
    private Context mContext;

    private MusicManager()
    {}

    private MusicManager(Context context)
    {
        mContext = context;
    }

    /**
     * Double-checked locking: the unsynchronized read serves the common case, and the second null
     * check under the class lock stops two first callers from each building an instance. The
     * context argument only matters on the call that creates the instance; later contexts are
     * ignored.
     */
    public static MusicManager getInstance(Context context)
    {
        if (instance != null)
        {
            return instance;
        }
        else
        {
            synchronized (MusicManager.class)
            {
                if (instance == null)
                {
                    instance = new MusicManager(context);
                }
            }
            LogUtil.d("MusicManager", "getInstance");
            return instance;
        }
    }

    /**
     * True while the current time is no later than the stored VIP end date (parsed as yyyy-MM-dd)
     * plus 86,400,000 ms, so the end date itself still counts for a full day. A parse result of 0
     * is treated as no end date and gives false.
     */
    private boolean valVipEndTime(PreferencesHelper engineHelper)
    {
        long vipEndTime = TimeUtil.parse(engineHelper.getVipEndTime(), "yyyy-MM-dd");
        return 0 != vipEndTime && TimeUtil.currentTimeMillis() <= vipEndTime + 24 * 60 * 60 * 1000;
    }

    /**
     * Second step of fetching a file: exchanges the order id from requestDownloadMusic for the
     * stream file. Returns null when either id is empty, before any request; otherwise whatever
     * DataAcquirer returns for the prefilled MusicFile.
     */
    public MusicFile confirmDownloadMusic(String musicid, String orderid, String subItemType)
    {
        MusicFile confirmDownload = new MusicFile();
        // An empty subItemType falls back to 128K here and again for the request parameter, so the
        // extension and the requested type agree.
        String fileType = TextUtil.isEmpty(subItemType) ? BITRATE_128K : subItemType;
        int dashIndex = fileType.indexOf("-");
        // Extension is the text before the first dash, lower-cased: "MP3-320K-FTD" gives "mp3",
        // "FLAC-1000K-FTD" gives "flac", and a value with no dash is used whole. It is set before
        // the request, on the object handed to DataAcquirer.
        confirmDownload.mFileExt = (dashIndex < 0 ? fileType : fileType.substring(0, dashIndex)).toLowerCase();
        if (!TextUtil.isEmpty(musicid) && !TextUtil.isEmpty(orderid))
        {
            PreferencesHelper engineHelper = PreferencesHelper.getPreferences(mContext);
            Map<String, String> params = new HashMap<String, String>();
            params.put("itemid", musicid);
            params.put("orderid", orderid);
            params.put("memberid", engineHelper.getMemberId());
            params.put("dltype", "Streaming");
            params.put("subitemtype", TextUtil.isEmpty(subItemType) ? BITRATE_128K : subItemType);
            confirmDownload = (MusicFile) new DataAcquirer<>().acquire(mContext, "http://api.music-service.example/StreamingAndDownloadWS/confirmDownload?",
                            params, confirmDownload, DataAcquirer.getCacheTime(false));
        }
        else
        {
            confirmDownload = null;
        }

        return confirmDownload;
    }

    /**
     * Runs getMusicSync through DataRequestThreadPool; the Job field carries the result from run
     * to onPostRun, where a null listener simply drops it.
     */
    public void getMusicAsync(final long musicId, final int urlType, final String subrate, final MusicListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {

            Music mMusic;

            @Override
            protected void run()
            {
                mMusic = getMusicSync(musicId, urlType, subrate);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                {
                    listener.onGetMusic(mMusic);
                }

            }
        });
    }

    public void getMusicFileAsync(final Music music, final int urlType, final String subrate, final MusicListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {
            MusicFile mFile;

            @Override
            protected void run()
            {
                mFile = getMusicFileSync(music, urlType, subrate);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                {
                    listener.onGetMusicFile(mFile);
                }
            }
        });
    }

    /**
     * Blocking file lookup in three steps: permission check, requestDownloadMusic for an order id,
     * then confirmDownloadMusic with that id. Returns null if the check gives any state other than
     * DOWNLOAD_DEFAULT or the order request returns null, so the caller cannot tell which step
     * stopped it.
     */
    public MusicFile getMusicFileSync(Music music, int urlType, String bitrate)
    {
        MusicFile musicfile = null;
        if (isDownloadValidate(mContext, music, urlType, bitrate) == DOWNLOAD_DEFAULT)
        {
            MusicRequestDownload downloadFlag = requestDownloadMusic(String.valueOf(music.mId), urlType, bitrate);
            if (downloadFlag != null)
            {
                musicfile = confirmDownloadMusic(String.valueOf(music.mId), downloadFlag.getOrderId(), bitrate);
            }
        }
        return musicfile;
    }

    /**
     * Shortcut for metadata at listen level and 128K, delivered through onGetMusic.
     */
    public void getMusicInfo(long musicId, MusicListener listener)
    {
        getMusicAsync(musicId, TYPE_LISTEN, BITRATE_128K, listener);
    }

    /**
     * The endpoint depends on urlType via MusicHelper.getMusicUrl. A non-positive id skips the
     * request and returns a Music with error code -904; otherwise the id and optional bitrate are
     * set on the object before DataAcquirer gets it, with getCacheTime(true), the same argument
     * PlaylistManager passes for a forced refresh.
     */
    public Music getMusicSync(long musicId, int urlType, String bitrate)
    {
        String url;
        url = MusicHelper.getMusicUrl(urlType, false);

        Music music = new Music();

        if (musicId <= 0)
        {
            music.setErrorCode(-904);
        }
        else
        {
            music.mId = String.valueOf(musicId);
            Map<String, String> params = new HashMap<String, String>();
            params.put("itemid", String.valueOf(musicId));
            params.put("liteversion", "N");
            // An empty or null bitrate leaves both the bitrate field and the bit parameter unset.
            if (!TextUtil.isEmpty(bitrate))
            {
                music.bitrate = bitrate;
                params.put("bit", bitrate);
            }
            music = (Music) new DataAcquirer<>().acquire(mContext, url, params, music, DataAcquirer.getCacheTime(true),
                            3);
        }

        return music;
    }

    /**
     * Returns one of the DOWNLOAD_* states. Checks run in order: exclusivity shortcut,
     * subscription plan, VIP end date, then the urlType rule; the first failure wins and later
     * checks are skipped.
     */
    public int isDownloadValidate(Context context, Music music, int urlType, String bitrate)
    {
        int state = DOWNLOAD_DEFAULT;
        // Exclusivity 10 or 1000 passes for any type and bitrate; exclusivity 1 passes only for
        // listening (urlType 1) at exactly BITRATE_128K. These cases never read preferences or the
        // download count.
        if (10 == (music.mExclusivity) || 1000 == (music.mExclusivity) || ((1 == (music.mExclusivity) && BITRATE_128K.equals(bitrate) && (1 == urlType))))
        {
            return state;
        }
        else
        {
            PreferencesHelper engineHelper = PreferencesHelper.getPreferences(context);
            // Plan ids of 2 or below give DOWNLOAD_NOT_VIP without looking at the end date; only
            // higher plans reach valVipEndTime.
            if (engineHelper.getSubscriptionplanId() <= 2)
            {
                state = DOWNLOAD_NOT_VIP;
            }
            else
            {
                if (!valVipEndTime(engineHelper))
                {
                    state = DOWNLOAD_VIP_EXPIRED;
                }
            }

            if (DOWNLOAD_DEFAULT == state)
            {
                // Listening needs nothing further once plan and date pass.
                if (1 == urlType)
                {
                    state = DOWNLOAD_DEFAULT;
                }
                else
                {
                    if (2 == urlType)
                    {
                        // Counts the download about to happen: with a monthly limit of 30, 29
                        // earlier downloads make 30 and pass, while 30 make 31 and give
                        // DOWNLOAD_MAX_COUNT. The count is fetched synchronously, so this blocks
                        // the calling thread.
                        int count = OnlineManagerEngine.getInstance(context).getBehaviorManager(context).getDownloadedMusicCountSync(context);
                        count = count + 1;
                        if ((count > engineHelper.getMonthlyDLLimitCount()))
                        {
                            state = DOWNLOAD_MAX_COUNT;
                        }
                        else
                        {
                            state = DOWNLOAD_DEFAULT;
                        }
                    }
                    else
                    {
                        state = DOWNLOAD_UNKNOWN_TYPE;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Async form: the state computed in run reaches onResult in onPostRun, keeping the possible
     * download-count lookup off the caller's thread.
     */
    public void isDownloadValidate(final Context context, final Music music, final int urlType, final String bitrate, final ValidateListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {

            int state;

            @Override
            protected void run()
            {
                state = isDownloadValidate(context, music, urlType, bitrate);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                {
                    listener.onResult(state);
                }

            }
        });
    }

    /**
     * First step of fetching a file: asks for an order for itemid at the chosen bitrate. Returns
     * null for an empty id without any request. Daily and monthly limits are sent as -1, and the
     * plan id and member id come from preferences.
     */
    public MusicRequestDownload requestDownloadMusic(String itemid, int urlType, String bitrate)
    {
        MusicRequestDownload downloadFlag = new MusicRequestDownload();
        if (TextUtil.isEmpty(itemid))
        {
            downloadFlag = null;
        }
        else
        {
            PreferencesHelper engineHelper = PreferencesHelper.getPreferences(mContext);
            Map<String, String> params = new HashMap<String, String>();
            params.put("itemid", itemid);

            params.put("subscriptionplanid", String.valueOf(engineHelper.getSubscriptionplanId()));
            params.put("subscribertype", "WEB");
            params.put("dailydllimit", "-1");
            params.put("monthlydllimit", "-1");
            params.put("memberid", engineHelper.getMemberId());
            params.put("dltype", "Streaming");
            params.put("channel", "AndroidClient");
            params.put("subitemtype", TextUtil.isEmpty(bitrate) ? BITRATE_128K : bitrate);

            // The listen or download report is started through BehaviorManager before the order
            // request, so it goes out even if that request then fails; TYPE_GET_BITRATE reports
            // nothing.
            if (urlType == TYPE_DOWNLOAD)
            {
                OnlineManagerEngine.getInstance(mContext).getBehaviorManager(mContext).downloadMusicAsync(mContext, itemid);
            }
            else if (urlType == TYPE_LISTEN)
            {
                OnlineManagerEngine.getInstance(mContext).getBehaviorManager(mContext).listenMusicAsync(mContext, itemid);
            }
            downloadFlag = (MusicRequestDownload) new DataAcquirer<>().acquire(mContext, "http://api.music-service.example/StreamingAndDownloadWS/requestDownload?", params, downloadFlag,
                            DataAcquirer.getCacheTime(false));
        }
        return downloadFlag;
    }

    /**
     * Async share: shareMusicSync runs in the Job and onShareMusic receives its result.
     */
    public void shareMusicAsync(final long musicId, final String userContent, final ShareListener listener)
    {
        DataRequestThreadPool.submit(new Job()
        {

            ShareMusic mMusic;

            @Override
            protected void run()
            {
                mMusic = shareMusicSync(musicId, userContent);
            }

            @Override
            protected void onPostRun()
            {
                if (listener != null)
                {
                    listener.onShareMusic(mMusic);
                }
            }
        });
    }

    /**
     * Same guard as getMusicSync: a non-positive id returns error code -904 with no request. The
     * message parameter is added only for non-empty userContent, and getCacheTime(false) is used
     * as in the order and confirm requests.
     */
    public ShareMusic shareMusicSync(long musicId, String userContent)
    {
        String url = "http://api.music-service.example/ContentServiceWS/ShareInfo/shareSong?";

        ShareMusic shareMusic = new ShareMusic();

        if (musicId <= 0)
        {
            shareMusic.setErrorCode(-904);
        }
        else
        {
            shareMusic.mItemId = String.valueOf(musicId);
            Map<String, String> params = new HashMap<String, String>();
            params.put("itemid", String.valueOf(musicId));
            params.put("memberid", PreferencesHelper.getPreferences(mContext).getMemberId());
            if (!TextUtil.isEmpty(userContent))
            {
                params.put("message", userContent);
            }

            shareMusic = (ShareMusic) new DataAcquirer<>().acquire(mContext, url, params, shareMusic, DataAcquirer.getCacheTime(false));
        }

        return shareMusic;
    }

    /**
     * Shared by metadata and file lookups; getMusicAsync calls only onGetMusic and
     * getMusicFileAsync only onGetMusicFile, yet an implementer must provide both.
     */
    public static interface MusicListener
    {
        public void onGetMusic(Music music);

        public void onGetMusicFile(MusicFile musicFile);
    }

    public static interface ShareListener
    {
        public void onShareMusic(ShareMusic shareMusic);
    }

    /**
     * Receives a DOWNLOAD_* state from the async isDownloadValidate.
     */
    public static interface ValidateListener
    {
        public void onResult(int state);
    }
}
