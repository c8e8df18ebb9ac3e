/*
 * Tracks the timing and outcome of each song download, then turns each finished download into a
 * log URL sent through LogHelper. Callers pass the id returned by beginDlAction to beginDlConnect,
 * endDlConnect, endDlAction and sendDlLog, in that order. The id is the song's music id, so a
 * second download of the same song replaces the first pending record. endDlAction moves a record
 * from mDownloadActions into mDlActionUrls as the common URL plus "&"-joined parameters, and
 * sendDlLog removes that URL and sends it. Both maps are plain HashMaps owned by one lazily
 * created instance, and only createInstance is synchronized.
 */
package com.ixderex.music.log;

import android.content.Context;

import com.ixderex.music.download.DownloadEntry;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

public class DownloadLog {
    private static final String TAG = "DownloadLog";
    /**
     * Single shared instance; only the Context from the first createInstance call is kept, and
     * later contexts are ignored.
     */
    private static DownloadLog mLogController = null;
    static Context mContext;
    /**
     * Cap on URLs waiting in mDlActionUrls; endDlAction builds no URL while ten are already
     * pending.
     */
    private static final int CACHE_DL_NUM = 10;
    boolean mIsBuildingCache;
    private static LogHelper log = null;

    public long mDownLoadConnectBegin = 0;
    public long mDownLoadConnectDuration = 0;
    public long mDownloadCostTime = 0;

    /**
     * Downloads started by beginDlAction but not yet turned into URLs, keyed by song uid.
     */
    private HashMap<Long,DownloadAction> mDownloadActions = new HashMap<Long, DownloadAction>();
    /**
     * Holds one download's song fields plus a state that moves NULL to CONNECT to DL to DL_DONE.
     */
    static class DownloadAction {
        private static final int DL_STATE_NULL = 0;
        private static final int DL_STATE_CONNECT = 1;
        private static final int DL_STATE_DL = 2;
        private static final int DL_STATE_DL_DONE = 3;

        public int mDlState = DL_STATE_NULL;
        public long mBeginDlTime;
        public long mDlDuration;
        public boolean mDlSuccess = true;
        public String mDlSongVersion;
        /**
         * Starts at -1. beginConnect sets it to the connect start, a successful endConnect moves
         * it to the connect end, and a failed connect sets it to 0; it is reported as the begin
         * time.
         */
        public long mDlBeginTime = -1;

        public long mDlConnectBegin = 0;
        public long mDlConnectDuration = 0;

        public long mDlSongUid = 0;
        public String mDlSinger = "";
        public String mDlTrackTitle = "";
        public String mDlAlbum = "";
        public String mDlFrom = "";
        public String mDlFrom2 = "";


        public void beginConnect() {
            long now = System.currentTimeMillis();
            mDlState = DL_STATE_CONNECT;
            mDlConnectBegin = now;
            mDlBeginTime = now;
        }

        /**
         * On success the connect time is stored in whole seconds, e.g. begin 1000 ms and now 3500
         * ms gives 2500/1000 = 2. The state goes back to NULL if the connect failed, if
         * beginConnect never ran (begin still 0), or if the clock is not past the begin time.
         */
        public void endConnect(boolean isConnectedOK) {
            long now = System.currentTimeMillis();
            if (!isConnectedOK) {
                mDlState = DL_STATE_NULL;
                mDlBeginTime = 0;

            } else {
                mDlState = DL_STATE_DL;
                if (mDlConnectBegin <= 0) {
                    mDlState = DL_STATE_NULL;
                    mDlBeginTime = 0;
                } else {
                    if (now > mDlConnectBegin) {
                       mDlConnectDuration = (now - mDlConnectBegin)/1000;
                            mDlBeginTime = now;

                    } else {
                        /**
                         * clock is not after the connect start; reset the state
                         */
                        mDlState = DL_STATE_NULL;
                    }

                }
            }
        }

        /**
         * Success is recorded in every state, but only a successful end from DL reaches DL_DONE;
         * the other states only log.
         */
        public void endDlAction(boolean dlSuccess) {
            mDlSuccess = dlSuccess;
            if (mDlState == DL_STATE_DL) {
                LogUtil.d(TAG,"+++endDlAction,DL_STATE_DL");
                if (dlSuccess) {
                    mDlState = DL_STATE_DL_DONE;
                }
            }else if (mDlState == DL_STATE_CONNECT) {
                LogUtil.d(TAG,"+++endDlAction,DL_STATE_CONNECT");
            }else {
                LogUtil.d(TAG,"+++endDlAction,DL_STATE_NULL");
            }
        }

    };

    /**
     * Also creates the static LogHelper that getDlParams and sendDlLog depend on.
     */
    private DownloadLog(Context context) {
        mContext = context;
        log = LogHelper.createInstance(mContext);
    }

    public synchronized static DownloadLog createInstance(Context context) {
        if (mLogController == null) {
            mLogController = new DownloadLog(context);
        }

        return mLogController;
    }
    /**
     * Full log URLs of finished downloads waiting for sendDlLog, keyed like mDownloadActions.
     */
    private HashMap<Long, String> mDlActionUrls = new HashMap<Long, String>();

    public static final String TAG_SONG_UID = "suid";
    public static final String TAG_SONG_VERSION = "svs";
    public static final String TAG_SINGER = "singer";
    public static final String TAG_ALBUM = "album";
    public static final String TAG_TRACK_TITLE = "title";
    public static final String TAG_SONG_FROM = "from";
    public static final String TAG_SONG_FROM2 = "from2";
    public static final String TAG_CONNECT_TIME = "ct";
    public static final String TAG_BEGIN_TIME = "st";
    public static final String PARAM_SEP = "&";
    public static final long MAX_CONNECT_TIME = 30*1000;

    /**
     * Every field starts with "&", so the result is appended directly to the common URL. The field
     * order is fixed and starts with action code 2, and LogHelper formats each value. A null
     * action gives "".
     */
    private String getDlParams(DownloadAction action) {
        if (action == null) {
            return "";
        }

        StringBuilder mDlParam = new StringBuilder();
        mDlParam.append(PARAM_SEP).append(log.getAction(2)).
           append(PARAM_SEP).append(log.getSongUid(Long.toString(action.mDlSongUid))).
            append(PARAM_SEP).append(log.getSongVersion(action.mDlSongVersion)).
            append(PARAM_SEP).append(log.getSinger(action.mDlSinger)).
           append(PARAM_SEP).append(log.getTrackTitle(action.mDlTrackTitle)).
           append(PARAM_SEP).append(log.getAlbum(action.mDlAlbum)).
           append(PARAM_SEP).append(log.getDuration(action.mDlDuration)).
           append(PARAM_SEP).append(log.getSuccess(action.mDlSuccess)).
           append(PARAM_SEP).append(log.getFrom(action.mDlFrom)).
           append(PARAM_SEP).append(log.getFrom2(action.mDlFrom2)).
           append(PARAM_SEP).append(log.getConnectTime(action.mDlConnectDuration)).
           append(PARAM_SEP).append(log.getBeginTime(action.mDlBeginTime)).
           append(PARAM_SEP).append(log.isLossless(false)).
           append(PARAM_SEP).append(log.getFactory()).
           append(PARAM_SEP).append(log.getSdkVersion());

        return mDlParam.toString();
    }

    /**
     * Returns -1 for a null entry, otherwise the song uid as the download id. mBeginDlTime set
     * here is the start of the total download duration.
     */
    public long beginDlAction(DownloadEntry entry) {
        if (entry == null) {
            return -1;
        }

        DownloadAction action = new DownloadAction();
        action.mDlSongUid = entry.getMusicId();
        action.mDlSongVersion = entry.getMusicVersion();
        action.mDlSinger = entry.getArtist();
        action.mDlAlbum = entry.getAlbum();
        action.mDlTrackTitle = entry.getTrackTitle();
        action.mBeginDlTime = System.currentTimeMillis();
        // put replaces any earlier unfinished action for the same uid.
        mDownloadActions.put(action.mDlSongUid, action);
        return action.mDlSongUid;
    }

    public void beginDlConnect(long songId) {
        DownloadAction action = mDownloadActions.get(songId);
        if (action!=null) {
            action.beginConnect();
        }

    }

    public void endDlConnect(long downloadId, boolean isConnectedOk) {
        DownloadAction action = mDownloadActions.get(downloadId);
        if (action!=null) {
            action.endConnect(isConnectedOk);
        }

    }

    /**
     * The duration is in seconds since beginDlAction, e.g. a start 10,000 ms ago gives 10. A URL
     * is cached only while fewer than CACHE_DL_NUM are pending; otherwise the action stays in
     * mDownloadActions and no URL is built.
     */
    public void endDlAction(long downloadId, boolean dlSuccess) {
        DownloadAction action = mDownloadActions.get(downloadId);

        if (action!=null) {
            action.endDlAction(dlSuccess);
            if (mDlActionUrls == null) {
                mDlActionUrls = new HashMap<Long, String>();
            }

            if (mDlActionUrls.size() < CACHE_DL_NUM) {
                action.mDlDuration = (System.currentTimeMillis() - action.mBeginDlTime)/1000;
                String logParams = getDlParams(action);
                if (!TextUtil.isEmpty(logParams)) {
                    String logUrl = log.getCommonUrl();
                    mDlActionUrls.put(downloadId, logUrl + logParams);
                    // Removed only after its URL is cached, so an action leaves the first map
                    // exactly when it enters the second.
                    mDownloadActions.remove(downloadId);
                }
            }

        }

    }

    /**
     * Does nothing for an unknown id or when endDlAction cached no URL. Removing before sending
     * means this method sends each URL at most once and frees a cache slot.
     */
    public void sendDlLog(long downloadId) {
        String url = mDlActionUrls.get(downloadId);

        if (!TextUtil.isEmpty(url)) {

            mDlActionUrls.remove(downloadId);

            LogUtil.d(TAG, "++++sendDlLog, songId;" + downloadId + " url = " + url);
            log.sendLog(url, "download");

        }

    }
}
