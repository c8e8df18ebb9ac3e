/*
 * Process-wide entry point to the online data managers, built once by getInstance with
 * double-checked locking. Creating it sends a first-launch report through OnlineDataLog, so that
 * report goes out once per instance, on the first getInstance call. Each accessor forwards to the
 * matching manager's own getInstance with the context given and keeps no manager reference, so the
 * engine adds no state and each manager's singleton decides which context it keeps.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.log.OnlineDataLog;

public class OnlineManagerEngine {

    /**
     * Volatile for the double-checked creation in getInstance; once set it is never replaced here.
     */
    private static volatile OnlineManagerEngine instance;

    private OnlineManagerEngine(Context mContext)
    {
        init(mContext);
    }

    /**
     * Only the creating call's context reaches init; later contexts are ignored.
     */
    public static OnlineManagerEngine getInstance(Context mContext)
    {
        if (instance != null)
        {
            return instance;
        }
        else
        {
            synchronized (OnlineManagerEngine.class)
            {
                if (instance == null)
                {
                    instance = new OnlineManagerEngine(mContext);
                }
            }
            return instance;
        }
    }

    /**
     * Runs only from the private constructor, which ties the first-launch report to singleton
     * creation.
     */
    private void init(Context mContext)
    {
        OnlineDataLog onlineDataLog = OnlineDataLog.createInstance(mContext);
        onlineDataLog.sendFirstLaunch(); // 首次启动
    }

    /**
     * @return the albumManger
     */
    public AlbumManager getAlbumManager(Context mContext)
    {
        return AlbumManager.getInstance(mContext);
    }

    /**
     * @return the artistManger
     */
    public ArtistManager getArtistManager(Context mContext)
    {
        return ArtistManager.getInstance(mContext);
    }

    /**
     * @return the behaviorMannger
     */
    public BehaviorManager getBehaviorManager(Context mContext)
    {
        return BehaviorManager.getInstance(mContext);
    }

    public CloundManager getCloundManager(Context mContext)
    {
        return CloundManager.getInstance(mContext);
    }

    /**
     * @return the focusManager
     */
    public FocusManager getFocusManager(Context mContext)
    {
        return FocusManager.getInstance(mContext);
    }

    /**
     * @return the freshMusicMannger
     */
    public FreshMusicManager getFreshMusicManager(Context mContext)
    {
        return FreshMusicManager.getInstance(mContext);
    }

    public HDMusicManager getHDMusicManager(Context mContext)
    {
        return HDMusicManager.getInstance(mContext);
    }

    public LosslessManager getLosslessManager(Context mContext)
    {
        return LosslessManager.getInstance(mContext);
    }

    /**
     * @return the lyricManger
     */
    public LyricManager getLyricManager(Context mContext)
    {
        return LyricManager.getInstance(mContext);
    }

    /**
     * @return the musicManger
     */
    public MusicManager getMusicManager(Context mContext)
    {
        // Returns the same object as MusicManager.getInstance, so the context stored there is
        // whichever reached it first, not necessarily this one.
        return MusicManager.getInstance(mContext);
    }

    /**
     * @return the playListManger
     */
    public PlaylistManager getPlayListManager(Context mContext)
    {
        return PlaylistManager.getInstance(mContext);
    }

    /**
     * @return the radioManger
     */
    public RadioManager getRadioManager(Context mContext)
    {
        return RadioManager.getInstance(mContext);
    }

    public RecommendManager getRecommendManager(Context mContext)
    {
        return RecommendManager.getInstance(mContext);
    }

    /**
     * @return the searchManger
     */
    public SearchManager getSearchManager(Context mContext)
    {
        return SearchManager.getInstance(mContext);
    }

    /**
     * @return the tagManager
     */
    public TagManager getTagManager(Context mContext)
    {
        return TagManager.getInstance(mContext);
    }

    /**
     * @return the topListManger
     */
    public TopListManager getTopListManager(Context mContext)
    {
        return TopListManager.getInstance(mContext);
    }

    /**
     * @return the topicManager
     */
    public TopicManager getTopicManager(Context mContext)
    {
        return TopicManager.getInstance(mContext);
    }

    public void releaseEngine()
    {}

}
