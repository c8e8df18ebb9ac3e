/*
 * Holds a singleton that keeps the context from its first getInstance call, plus a listener type
 * with a single callback for an HD music list. getInstance uses double-checked locking on a
 * volatile field.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;

import com.ixderex.music.model.MusicList;

/**
 * 高清音乐总管理
 */
public class HDMusicManager {

    public interface HDMusicListener {

        void onGetHDMusic(MusicList response);
    }

    private static volatile HDMusicManager instance;
    private Context mContext;

    private HDMusicManager() {

    }

    private HDMusicManager(Context context) {
        mContext = context;
    }

    protected static HDMusicManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        synchronized (HDMusicManager.class) {
            if (instance == null) {
                instance = new HDMusicManager(context);
            }
        }

        return instance;
    }
}
