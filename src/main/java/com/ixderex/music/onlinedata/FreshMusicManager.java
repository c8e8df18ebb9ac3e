/*
 * Fetches the newest and the hottest song lists from the same getCategoryItem endpoint; the two
 * requests differ only in the category code sent. Each Sync method asks DataAcquirer for offset 0
 * and a length from MusicHelper.getPageSize(totalNum), with the cache flag turned into a cache
 * time. Each Async method runs its Sync partner in a Job on DataRequestThreadPool and hands the
 * MusicList to the listener in onPostRun.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.MusicList;

import java.util.HashMap;

public class FreshMusicManager {

    public interface FreshMusicListener {

        void onGetFreshMusic(MusicList response);

        void onGetHotMusic(MusicList response);

    }

    /**
     * These category codes select the two lists and are the only difference between the fresh and
     * hot requests.
     */
    private static final String CODE_FRESH = "ST_SongList_Newest";
    private static final String CODE_HOT = "ST_SongList_Hotest";
    /**
     * volatile so the unlocked null check in getInstance never sees a half-built instance.
     */
    private static volatile FreshMusicManager instance;

    protected FreshMusicManager(Context context) {
    }

    /**
     * Creates the singleton once under the class lock; contexts from later calls are ignored, and
     * the constructor does not keep any context.
     */
    protected static FreshMusicManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FreshMusicManager.class) {
                if (instance == null) {
                    instance = new FreshMusicManager(context);
                }
            }
        }

        return instance;
    }

    public void getFreshMusicListAsync(final Context context, final int totalNum, final boolean cache,
            final FreshMusicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            // Carries the list from run to onPostRun; with a null listener the list is fetched and
            // then discarded.
            MusicList mMusicList;

            @Override
            protected void run() {
                mMusicList = getFreshMusicListSync(context, totalNum, cache);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetFreshMusic(mMusicList);
                }
            }
        });
    }

    public MusicList getFreshMusicListSync(Context context, int totalNum, boolean cache) {
        MusicList response = new MusicList();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categorycode", CODE_FRESH);
        params.put("offset", "0");
        // The requested length is MusicHelper.getPageSize(totalNum), not totalNum itself, so the
        // page helper decides the actual size.
        params.put("length", String.valueOf(MusicHelper.getPageSize(totalNum)));

        response = new DataAcquirer<MusicList>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryItem?", params, response,
                DataAcquirer.getCacheTime(cache));

        return response;
    }

    public void getHotMusicAsync(final Context context, final int totalNum, final boolean cache,
            final FreshMusicListener listener) {
        DataRequestThreadPool.submit(new Job() {
            MusicList mMusicList;

            @Override
            protected void run() {
                mMusicList = getHotMusicSync(context, totalNum, cache);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetHotMusic(mMusicList);
                }
            }
        });
    }

    /**
     * Identical to getFreshMusicListSync except that it sends CODE_HOT.
     */
    public MusicList getHotMusicSync(Context context, int totalNum, boolean cache) {
        MusicList response = new MusicList();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("categorycode", CODE_HOT);
        params.put("offset", "0");
        params.put("length", String.valueOf(MusicHelper.getPageSize(totalNum)));

        response = new DataAcquirer<MusicList>().acquire(context,
                "http://api.songhub.example/ContentServiceWS/CategoryExInfo/getCategoryItem?", params, response,
                DataAcquirer.getCacheTime(cache));

        return response;
    }
}
