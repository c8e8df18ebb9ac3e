/*
 * Wraps a DoresoManager recording session for song recognition and reports its progress to a
 * VoiceRecongnizeListener. The single instance is created lazily. Its constructor prepares a temp
 * file on external storage, a SearchManager and a DoresoManager with a fixed duration. start
 * records into that file and posts a "recognizing" message, and the DoresoManager callbacks post
 * "finished" or "error" messages to a static Handler that passes them to the instance's current
 * listener. isRun makes repeated start, stop, cancel and release calls do nothing and is cleared
 * when a session ends.
 */
package com.ixderex.music.doresosdk;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mradar.sdk.record.DoresoListener;
import com.mradar.sdk.record.DoresoManager;
import com.mradar.sdk.record.DoresoMusicTrack;
import com.ixderex.music.audiofp.AudioFP;
import com.ixderex.music.model.SearchResult;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.SearchManager;
import com.ixderex.music.voice.recongnize.SongRecognitionResult;
import com.ixderex.music.voice.recongnize.VoiceRecongnizeManager;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * 音乐雷达
 */
public class DoresoMatch {

    private static final String TAG = "maning";
    public static DoresoMatch mInstance;
    /**
     * 1000 * 15 gives 15000, which is passed to setDuration in the constructor.
     */
    private final int DURATION = 1000 * 15;

    private final String SDK_KEY = "YOUR_DORESO_SDK_KEY";
    private final String TAG_SDK_KEY = "YOUR_DORESO_TAG_SDK_KEY";
    /**
     * Set by start. It is cleared by stop, cancel, release and by the onError and onFinish
     * callbacks.
     */
    private boolean isRun = false;
    private File mSaveFile;
    private DoresoManager mDoresoManager;
    private SearchManager mSearchManager;

    /**
     * The context from the first call builds the instance, and contexts passed later are ignored.
     */
    public static DoresoMatch getInstance(Context context) {
        if (mInstance == null)
            mInstance = new DoresoMatch(context);
        return mInstance;
    }

    /**
     * Unlike release, this also posts an error message with a fixed code so the listener learns
     * the session ended. When no session is running, both do nothing.
     */
    public void cancel() {
        if (isRun) {
            isRun = false;
            if (mDoresoManager != null) mDoresoManager.cancel();
            mHandler.obtainMessage(VOICE_ERROR, 61440).sendToTarget();
        }
    }

    public void release() {
        if (isRun) {
            isRun = false;
            if (mDoresoManager != null) mDoresoManager.cancel();
        }
    }

    /**
     * A call while a session runs is ignored and keeps the earlier listener. The listener is
     * replaced only here.
     */
    public void start(VoiceRecongnizeManager.VoiceRecongnizeListener voiceResultListener) {
        if (!isRun) {
            isRun = true;
            this.mListener = voiceResultListener;
            mDoresoManager.start(mSaveFile);
            mHandler.obtainMessage(VOICE_RECOGNIZING).sendToTarget();
        }
    }

    /**
     * Only stops the manager and clears the flag. Nothing is posted from here.
     */
    public void stop() {
        if (isRun) {
            isRun = false;
            if (mDoresoManager != null) mDoresoManager.stop();
        }
    }

    /**
     * Not cleared when a session ends, so it stays set until the next start replaces it.
     */
    private VoiceRecongnizeManager.VoiceRecongnizeListener mListener;
    private static final int VOICE_RECOGNIZING = 101;
    private static final int VOICE_FINISHED = 102;
    private static final int VOICE_ERROR = 103;

    /**
     * new Handler() binds to the Looper of the thread that first loads this class and throws if
     * that thread has none. Every listener callback runs on that thread.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.w("maning", "Handler " + msg.what);
            // The listener is read when the message is delivered, not when it is posted, so a
            // listener set by a later start receives any messages still queued.
            VoiceRecongnizeManager.VoiceRecongnizeListener vrResultListener = mInstance.mListener;
            if (vrResultListener != null) {
                switch (msg.what) {
                    case VOICE_RECOGNIZING:
                        Log.w("maning", "Voice Recongnizing");
                        vrResultListener.onRecongnizing();
                        break;
                    case VOICE_FINISHED:
                        Log.w("maning", "Voice Finished");
                        // obj is null when nothing was recognized, so onFinished must accept null.
                        vrResultListener.onFinished((SongRecognitionResult) msg.obj);
                        break;
                    case VOICE_ERROR:
                        Log.w("maning", "Voice Error");
                        vrResultListener.onError((Integer) msg.obj);
                        break;
                }
            } else {
                Log.w("maning", "voiceResultListener is null");
            }
        }
    };

    /**
     * 对音乐文件进行识别
     * path 音乐的路径
     */
    public void getMp3Info(String path, final AudioFP.IResultListener listener) {
        LogUtil.w(TAG, path);
    }

    public DoresoMatch(Context context) {
        try {
            // The recording target is a fixed file at the root of external storage and is reused
            // for every session.
            mSaveFile = new File(Environment.getExternalStorageDirectory() + File.separator + "doreso.tmp");
            if (!mSaveFile.exists()) {
                mSaveFile.createNewFile();
            }
        } catch (IOException e) {
            // A failure to create the file is only printed, and construction goes on with the same
            // File object.
            e.printStackTrace();
        }
        mSearchManager = OnlineManagerEngine.getInstance(context).getSearchManager(context);
        mDoresoManager = new DoresoManager(context, SDK_KEY);
        mDoresoManager.setListener(new NewDoresoListener());
        mDoresoManager.setDuration(DURATION);
    }

    private class NewDoresoListener implements DoresoListener {

        /**
         * The manager is flushed before a message is chosen, as in onFinish.
         */
        public void onError(int errCode, String errInfo) {
            Log.w(TAG, "DoresoListener onError");
            mDoresoManager.flush();
            Message msg;
            switch (errCode) {
                // 未识别出结果，按完成处理
                case 4012:
                    msg = mHandler.obtainMessage(VOICE_FINISHED, null);
                    break;
                default:
                    // Any other code is reported as one fixed code, and errCode and errInfo are
                    // not passed on.
                    msg = mHandler.obtainMessage(VOICE_ERROR, 10);
                    break;
            }
            msg.sendToTarget();
            // Cleared after the message is posted so a new start can begin.
            isRun = false;
        }

        public void onFinish(DoresoMusicTrack[] tracks) {
            Log.w(TAG, "DoresoListener OnFinish");
            DoresoMusicTrack findTrack = null;
            if (tracks != null) {
                LogUtil.w(TAG, "================音乐雷达结果 开始===================");
                for (DoresoMusicTrack track : tracks) {
                    LogUtil.w(TAG, "find music name:" + track.getName() + ", artist:" + track.getArtist());
                    LogUtil.w(TAG, "rating:" + track.getRating());
                    // Keeps the track with the highest rating. Because the comparison is strict,
                    // ties keep the earlier track, so ratings 70, 90, 90 pick the second track.
                    if (findTrack == null || track.getRating() > findTrack.getRating()) {
                        findTrack = track;
                    }
                }
                LogUtil.w(TAG, "================音乐雷达结果 结束===================");
            }
            SongRecognitionResult result = null;
            if (findTrack != null) {
                result = new SongRecognitionResult();
                // songId stays 0 unless the search below finds a hit.
                result.songId = 0;
                result.title = findTrack.getName();
                result.artist = findTrack.getArtist();
                result.album = findTrack.getAlbum();
                result.currTime = "0";
                result.costTime = "0";
                LogUtil.w(TAG, "find music name:" + result.title);
                LogUtil.w(TAG, "artist:" + result.artist);
                LogUtil.w(TAG, "album:" + result.album);
                // The catalogue search runs inside the callback before the result is posted.
                SearchResult searchResult = mSearchManager.searchMusic(result.title, result.artist, result.album);
                if (null != searchResult && !CollectionUtil.isEmpty(searchResult.getItems())) {
                    // The id comes from the first hit's mId. Long.parseLong throws
                    // NumberFormatException if that id is not a decimal number.
                    result.songId = Long.parseLong(searchResult.getItems().get(0).mId);
                }
            }
            mDoresoManager.flush();
            // The message is posted even when result is null, for example when tracks is null or
            // empty.
            mHandler.obtainMessage(VOICE_FINISHED, result).sendToTarget();
            isRun = false;
        }

        public void onVolumeChanged(double d) {
            Log.w(TAG, "DoresoListener onVolumeChanged");
        }

        public void onRecordEnd() {
            Log.w(TAG, "DoresoListener onRecordEnd");
        }
    }
}
