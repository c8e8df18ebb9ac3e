/*
 * Fetches the details of one lossless track by id. getLosslessMusicAsync submits a Job to
 * DataRequestThreadPool that calls getLosslessMusic, which delegates to getLosslessMusicImp; that
 * method builds the request and asks DataAcquirer for a Music, which the listener receives in
 * onPostRun. Construction pulls the MusicManager from OnlineManagerEngine, so the first
 * getInstance call depends on that engine.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.utils.LogUtil;

import java.util.HashMap;

public class LosslessManager {

    public interface LosslessListener {


        void onGetLosslessMusic(Music music);

        void onGetUserSongList(MusicList list);
    }

    private static volatile LosslessManager instance;
    private static final long VALID_TIME = 1000 * 60; // 1 minute

    private MusicManager mMusicManager;

    private LosslessManager(Context context) {
        mMusicManager = OnlineManagerEngine.getInstance(context).getMusicManager(context);
    }

    /**
     * The debug log runs only when the unlocked check found no instance, not on every call.
     */
    protected static LosslessManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (LosslessManager.class) {
            if (instance == null) {
                instance = new LosslessManager(context);
            }
        }
        LogUtil.d("LosslessManager", "getInstance");
        return instance;
    }


    /**
     * Ids of zero or below skip the network and return a Music carrying error code -904. Otherwise
     * the id goes into both the target object and the itemid parameter, and acquire is called with
     * 0L where the other managers pass DataAcquirer.getCacheTime, plus an extra argument of 3.
     */
    private Music getLosslessMusicImp(Context context, long id) {

        String serverUrl = MusicHelper.getMusicUrl(2, true);

        Music response = new Music();

        if (id <= 0) {

            response.setErrorCode(-904);

        } else {

            response.mId = String.valueOf(id);

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("itemid", String.valueOf(id));
            // is lite version
            params.put("liteversion", "N");

            response = new DataAcquirer<Music>().acquire(context, serverUrl, params, response, 0L, 3);
        }


        return response;
    }

    /**
     * Returns true for every context, so getLosslessMusicAsync always submits its job.
     */
    private boolean isValid(Context context) {
        return true;
    }

    /**
     * 获取单个无损音乐详情
     */
    public Music getLosslessMusic(Context context, long id) {

        return getLosslessMusicImp(context, id);

    }

    /**
     * 获取单个无损音乐详情
     */
    public void getLosslessMusicAsync(final Context context, final long id, final LosslessListener listener) {

        if (!isValid(context)) {
            return;
        }

        DataRequestThreadPool.submit(new Job() {
            // Starts as an empty Music and is replaced by the result in run.
            Music music = new Music();

            @Override
            protected void run() {
                music = getLosslessMusic(context, id);
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onGetLosslessMusic(music);
                }
            }
        });

    }

}
