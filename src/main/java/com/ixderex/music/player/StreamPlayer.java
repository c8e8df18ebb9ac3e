/*
 * Streams one song at a time from an online catalogue into a local cache file and plays it with an
 * AudioPlayer as soon as enough bytes are on disk. prepare resolves the song's metadata and file
 * link on a background job. It reuses a cached or saved copy whose length equals the server's
 * content length, and otherwise starts a MusicDownloadTask whose DownloadTaskListener callbacks
 * drive preparePlayer, buffering updates, block recovery and auto-save. When playback reaches the
 * end of the bytes downloaded so far, the completion callback either swaps in a second prepared
 * player or blocks until more data arrives. Fields such as mDownloadSize, mFileSize, mBitRate and
 * mIsBlocked are written by the download callbacks, the request job and the player callbacks, and
 * are read by seek and downloadProgress. The constructor registers a connectivity receiver that
 * resumes cancelled downloads, and release unregisters it.
 */
package com.ixderex.music.player;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.ixderex.music.helper.MediaScanner;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.log.StreamPlayerLog;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.InstantThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.StreamPlayerDownloadMusicThreadPool;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Implements MediaScannerListener only so that the scan started by saveMusicFile has a listener;
 * the scan callback itself does nothing.
 */
public class StreamPlayer implements MediaScanner.MediaScannerListener {
    /**
     * saveMusicFile passes the destination path only with SAVE_STATUS_SUCCESS; both error statuses
     * come with a null path.
     */
    public static interface OnSavedListener {
        public static final int SAVE_STATUS_ERROR_INSUFFICIENT_STORAGE  = -1;
        public static final int SAVE_STATUS_ERROR_FAIL                  = -2;
        public static final int SAVE_STATUS_SUCCESS                     = 0;
        public void onSave(int status, String file);
    }
    
    /**
     * Receives AudioPlayer "what" codes, the negative ERROR_* codes and the service error codes
     * forwarded by the prepare jobs, all in one int. The boolean it returns goes back to the
     * AudioPlayer through mMediaErrorListener.
     */
    public static interface OnErrorListener {
    	/**
    	 * 播放器通知来的错误，StreamPlayer.ERROR_*为SDK自定义错误
    	 * @param errorCode
    	 */
        public boolean onError(int errorCode);
    }
    
    public static interface OnPreparedListener {
        public void onPrepared();
    }
    
    /**
     * onBufferingUpdate gets the downloaded share of the file as 0 to 100; onBufferingEnd is
     * called once, when the download task completes.
     */
    public static interface OnBufferingUpdateListener {
        public void onBufferingUpdate(int percent);
        public void onBufferingEnd();
    }
    
    public static interface OnCompletionListener {
        public void onCompletion();
    }
    
    /**
     * Fired by blockPlayer when playback stops because it has reached the end of the downloaded
     * bytes, not the end of the song.
     */
    public static interface OnBlockListener {
    	public void onBlocked();
    }
    
    /**
     * Called from DownloadTaskListener.taskFailed with the throwable the download task reported.
     */
    public static interface OnDownloadErrorListener {
        public void onDownloadError(Throwable t);
    }
    
    public static interface OnSeekCompleteListener {
        public void onSeekComplete(AudioPlayer mp);
    }

    /**
     * onIsShowLink is called for every resolved song; onGetShowLink is called only when the music
     * file carries a non-empty show link.
     */
    public static interface OnShowLinkListener{
    	public void onGetShowLink(String link);
    	public void onIsShowLink(boolean isShowLink);
    }
    
    /**
     * ERROR_SAVE_FAIL comes from saveMusicFile, ERROR_NO_URL from an empty file link, and the
     * ERROR_*_RES codes map the exception types caught in preparePlayer and prepareNextPlayer.
     */
    public static final int ERROR_SAVE_FAIL = -1;
    public static final int ERROR_NO_URL = -100;
    public static final int ERROR_INTERNAL = -101;
    public static final int ERROR_DOWNLOAD = -102;
    public static final int ERROR_ILL_ARG_RES = -201;
    public static final int ERROR_ILL_STATE_RES = -202;
    public static final int ERROR_IO_RES = -203;
    
    private static final String TAG = "StreamPlayer";
    /**
     * Cache file names are the MD5 of the generated song name plus this suffix; checkCacheFolder
     * measures and trims only files that carry it.
     */
    private static final String TAG_SUFFIX = ".player_cache";
    private static final String DEFAULT_LISTEN_BITRATE = "MP3-128K-FTD";//全曲试听
    /**
     * Selecting this quality also sets mIsHD, which raises the amount of data a blocked player
     * waits for before it is re-prepared.
     */
    private static final String DEFAULT_LOSSLESS_BITRATE = "MP3-320K-FTD";//高音质

    private static final int KB = 1024;

    private static final int MINI_MP3_PREPLOAD_SIZE = 400 * KB;

    /**
     * Bytes that must arrive after a block before the player is re-prepared: 250 * 1024 = 256000
     * for normal quality, or the HD value below when mIsHD is set.
     */
    private static final int MINI_MP3_BUFFER_SIZE = 250 * KB;

    private static final int MINI_HD_MP3_PREPLOAD_SIZE = 500 * KB;

    private static final int MINI_HD_MP3_BUFFER_SIZE = 300 * KB;
    
    public static int AUTO_RESUME_DOWNLOAD = 1;
    public static int AUTO_RESUME_DOWNLOAD_WIFI = 2;
    public static int AUTO_RESUME_DOWNLOAD_NETWORK = 3;
    public static int AUTO_RESUME_DOWNLOAD_NONE = 4;
    /**
     * Read by mNetworkListener: AUTO_RESUME_DOWNLOAD_NONE and any other unmatched value never
     * resume, so downloads stay cancelled after a connection loss.
     */
    private int isResumeDownloadType = AUTO_RESUME_DOWNLOAD;
    
    private Context mContext;
    private AudioPlayer mMediaPlayer;
    /**
     * Second player built by prepareNextPlayer; on API 16+ it is chained to mMediaPlayer so it
     * takes over when the first one runs out of data.
     */
    private AudioPlayer mNextMediaPlayer;
    /**
     * Holds the player swapped out in the completion callback; it is released at the start of the
     * next preparePlayer rather than inside the callback it is still running.
     */
    private AudioPlayer mReleaseMediaPlayer;
    private int mAudioStreamType;
    
    private int mPlayerState = PLAYER_STATE_NONE;
    /**
     * True while playback is stalled waiting for data; set by blockPlayer and cleared by a
     * successful seek, preparePlayer, an IO failure, or resetState.
     */
    private boolean mIsBlocked = false;
    private StreamPlayerLog mLogController;
    /**
     * -1 until the first download begins a play action; prepare uses it to close the previous
     * song's log before switching. resetState leaves it unchanged.
     */
    private long mLogPlayId = -1;
    private boolean mLogIsPause = false;
    /**
     * Wall-clock milliseconds when pause was called; start adds the time since then to the play
     * log, but only while the value is above 0.
     */
    private long mLogPauseTime = -1;

    public static final int PLAYER_STATE_NONE = 0;
    public static final int PLAYER_STATE_PLAY = 1;
    public static final int PLAYER_STATE_PAUSE = 2;
    public static final int PLAYER_STATE_STOP = 3;
    public static final int PLAYER_STATE_COMPLETE = 4;
    public static final int PLAYER_STATE_EEOR = 5;
    public static final int PLAYER_STATE_BLOCK = 6;

    private MusicDownloadTask mAliveTask = null;

    private NextMusicDownloadTask mNextTask = null;

    /**
     * -1 while unknown; set from the download's total size or, for an existing copy, the file
     * length, so that the completion callback can compare it with mDownloadSize.
     */
    private long mFileSize = -1;

    private long mDownloadSize = -1;

    /**
     * Download size at the moment of the last block; taskProgress measures the data received since
     * then against the buffer threshold.
     */
    private long mPreviousDownloadSize = -1;

    /**
     * Duration in milliseconds as reported by the player after prepare; with a partly downloaded
     * file it reflects only what the player could read.
     */
    private int mDuration = 0;

    private int mCurrentPosition = 0;
 
    /**
     * Playback position saved by blockPlayer and restored by preparePlayer after the player is
     * rebuilt on the grown file.
     */
    private int mBlockPosition = 0;

    /**
     * Bytes per millisecond, from long division of file size by duration. For example, 4,000,000
     * bytes over 250,000 ms gives 16, so seek treats 1,600,000 downloaded bytes as 100,000 ms of
     * playable audio.
     */
    private double mBitRate = -1;

    private long mMusicId;

    private String mFileName;
    
    /**
     * Quality code of the current song; prepare compares it with the requested code and skips the
     * reload when both it and mMusicId match.
     */
    private String mBitrate;

    /**
     * Gates start, pause, stop, seek, position and setVolume; only preparePlayer and
     * prepareNextPlayer set it, and resetState clears it.
     */
    private boolean mIsPrepared = false;

    /**
     * True from startDownloadMusic until the first preparePlayer that the preload threshold
     * triggers; taskCompleted(Object) turns it into result 1 when the whole song arrived first.
     */
    private boolean mIsStartDownload = false;
    
    /**
     * True only when prepare played an existing cached or saved copy instead of downloading.
     */
    private boolean mIsFileExist = false;

    /**
     * Set when connectivity is lost; the receiver resumes downloads only while this is true, then
     * clears it.
     */
    private boolean isStopDownloadWhenPause = false;
    
    private boolean mIsHD;

    /**
     * Bytes that must be downloaded before the player is first prepared. The default is 200 KB,
     * replaced per song by the music file's preload value in KB; for example "300" becomes 307200.
     */
    private int mPreloadSize = 200 * KB;
    
    private String mFileExt = ".mp3";
    
	private OnShowLinkListener mShowLinkListener;
    
    private String mShowLink = "";
    
    private boolean isShowLink = false;
    
    private MusicFile musicFile;
    
    private OnPreparedListener mPreparedListener;

    private OnCompletionListener mCompletionListener;
    
    private OnBlockListener mOnBlockListener;

    private OnErrorListener mErrorListener;

    private OnBufferingUpdateListener mBufferingUpdateListener;
    
    private OnDownloadErrorListener mDownloadErrorListener;
    
    private OnSavedListener mOnSavedListener;
    
    private OnSeekCompleteListener mSeekCompleteListener;
    
    private long mLastAddTime;
    
    private int mSeekPosition = -1;

    /**
     * On loss of connection it only marks the flag. On reconnect over Wi-Fi it resumes for AUTO or
     * WIFI; if that branch does not apply, AUTO or NETWORK still resumes, so NETWORK resumes on
     * any connection while WIFI resumes only on Wi-Fi.
     */
    private BroadcastReceiver mNetworkListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkUtil.isNetworkConnected(context)) {
                setStopDownloadWhenPause(true);
            } else {
                if (NetworkUtil.isWifi(context)
                        && isStopDownloadWhenPause && 
                        (isResumeDownloadType == AUTO_RESUME_DOWNLOAD || isResumeDownloadType == AUTO_RESUME_DOWNLOAD_WIFI)) {                    
                    resumeDownload();
                    setStopDownloadWhenPause(false);
                } else if (isStopDownloadWhenPause && 
                        (isResumeDownloadType == AUTO_RESUME_DOWNLOAD || isResumeDownloadType == AUTO_RESUME_DOWNLOAD_NETWORK)) {
                    resumeDownload();
                    setStopDownloadWhenPause(false);
                }
            }
        }
    };
    
    AudioPlayer.OnInfoListener mMediaInfoListener;
    /**
     * Runs on whichever player finished, which is always mMediaPlayer because every player gets
     * this listener from createPlayer.
     */
    AudioPlayer.OnCompletionListener mMediaCompletionListner = new AudioPlayer.OnCompletionListener() {
        
        @Override
        public void onCompletion(AudioPlayer mp) {
            if (mNextMediaPlayer != null) {
                LogUtil.d(TAG, "NextMediaPlayer SeekTo...");
                LogUtil.e(TAG, "" + mMediaPlayer.getCurrentPosition());
                mReleaseMediaPlayer = mMediaPlayer;
                // The swapped-in player continues from where the old one stopped. Below API 16
                // there is no setNextMediaPlayer chaining, so it is started here by hand.
                mNextMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
                mMediaPlayer = mNextMediaPlayer;
                mNextMediaPlayer = null;
                if (!checkSDK()) {
                    LogUtil.d(TAG, "NextMediaPlayer Start...");
                    mMediaPlayer.start();
                }
            } else {
                // Reaching the end counts as real completion only if the whole file has arrived;
                // otherwise the player ran out of downloaded data and is blocked. Clearing the
                // quality and id lets a later prepare of the same song reload it.
                if (mDownloadSize == mFileSize) {
                    LogUtil.d(TAG, "MediaPlayer Completion...");
                    setPlayerState(PLAYER_STATE_COMPLETE);
                    mLogController.endPlayAction(mLogPlayId);
                    mLogController.sendPlayLog(mLogPlayId);
                    setBitrate("");
                    setMusicId(0);
                    if (mCompletionListener != null) {
                        mCompletionListener.onCompletion();
                    }
                } else {
                    LogUtil.d(TAG, "MediaPlayer Block...");
                    blockPlayer(mOnBlockListener);
                }
            }
        }
    };
    
    /**
     * The state is set before the listener is told; the listener's answer is returned to the
     * AudioPlayer as its handled flag.
     */
    AudioPlayer.OnErrorListener mMediaErrorListener = new AudioPlayer.OnErrorListener() {
        
        @Override
        public boolean onError(AudioPlayer mp, int what, int extra) {
            setPlayerState(PLAYER_STATE_EEOR);
            return notifyError(what);
        }
    };
    
    AudioPlayer.OnSeekCompleteListener mMediaSeekCompleteListener = new AudioPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(AudioPlayer mp) {
            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mp);
            }
        }
    };
    
    public StreamPlayer(Context context) {
        this(context, AudioManager.STREAM_MUSIC);
    }
    
    /**
     * The receiver registered here stays registered until release, so every instance must be
     * released.
     */
    public StreamPlayer(Context context, int streamType) {
        mContext = context;
        mAudioStreamType = streamType;
        mLogController = StreamPlayerLog.createInstance(mContext);
        mMediaPlayer = createPlayer();
        registerNetworkListener();
    }
    
    /**
     * Every player, including those swapped in later, gets the same callbacks, so completion,
     * error and seek events behave the same after a swap.
     */
    private AudioPlayer createPlayer() {
        AudioPlayer player = new AudioPlayer();
        player.setOnCompletionListener(mMediaCompletionListner);
        player.setOnSeekCompleteListener(mMediaSeekCompleteListener);
        player.setOnErrorListener(mMediaErrorListener);
        player.setAudioStreamType(mAudioStreamType);
        player.setOnInfoListener(mMediaInfoListener);
        return player;
    }
    
    private void registerNetworkListener() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter filter = new IntentFilter(mFilter);
        mContext.registerReceiver(mNetworkListener, filter);
    }
    
    /**
     * Leaves mFileName, mBitrate, mBlockPosition, mLogPlayId, the listeners and the tasks
     * untouched; prepare sets mMusicId and mBitrate again right after calling it.
     */
    private void resetState() {
        mIsStartDownload = false;
        mIsPrepared = false;
        mIsBlocked = false;
        mDownloadSize = -1;
        mFileSize = -1;
        mBitRate = -1;
        mDuration = 0;
        mCurrentPosition = 0;
        mPreviousDownloadSize = -1;
        mMusicId = 0;
        mIsFileExist = false;
        mPlayerState = PLAYER_STATE_NONE;
    }
    
    private void setBitrate(String bitrate) {
        mBitrate = bitrate;
    }
    
    private void setMusicId (long MusicId) {
    	mMusicId = MusicId;
    }
    
    private void setPlayerState(int state) {
        mPlayerState = state;
    }
    
    /**
     * Builds a second player on the current cache file as it exists on disk now, recomputes
     * duration and bitrate from it, and on API 16+ chains it after the running player.
     */
    @TargetApi(16)
    private void prepareNextPlayer() {
        LogUtil.d(TAG, "prepareNextPlayer...");
        try {
            File file = new File(mFileName);
            if (file.exists()) {
            	mNextMediaPlayer = createPlayer();
            	FileInputStream fis = new FileInputStream(mFileName);
            	FileDescriptor fd = fis.getFD();
            	mNextMediaPlayer.setDataSource(fd);
            	fis.close();
            	mNextMediaPlayer.prepare();
            	mIsPrepared = true;
            	mDuration = mNextMediaPlayer.getDuration();
            	// Long division, so the result is whole bytes per millisecond; for example,
            	// 3,000,000 / 180,000 gives 16, not 16.67.
            	mBitRate = mFileSize / mDuration;
            	LogUtil.d(TAG, "duration = " + mDuration + ", mBitRate = " + mBitRate);
            	if (checkSDK()) {
            		LogUtil.d(TAG, "setNextMediaPlayer...");
            		mMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
            	}
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            notifyError(ERROR_ILL_ARG_RES);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            notifyError(ERROR_ILL_STATE_RES);
        } catch (IOException e) {
            e.printStackTrace();
            mIsBlocked = false;
            notifyError(ERROR_IO_RES);
        }
    }
    
    /**
     * Rebuilds the main player from the file on disk, so each call sees everything downloaded so
     * far. It is called for existing copies, at the preload threshold, after enough data past a
     * block, and at download completion; if the file does not exist yet it does nothing.
     */
    private void preparePlayer() {
        LogUtil.d(TAG, "preparePlayer...");
        // Frees the player swapped out by the completion callback, which could not be released
        // while its own callback was running.
        if (mReleaseMediaPlayer != null) {
            LogUtil.d(TAG, "ReleaseMediaPlayer Release...");
            mReleaseMediaPlayer.release();
            mReleaseMediaPlayer = null;
        }
        try {
            File file = new File(mFileName);
            if (file.exists()) {
                // reset returns the reused player to its idle state so that a new data source can
                // be set.
                mMediaPlayer.reset();
                FileInputStream fis = new FileInputStream(mFileName);
                try {
                    FileDescriptor fd = fis.getFD();
                    mMediaPlayer.setDataSource(fd);
                } finally {
                    fis.close();
                }
                mMediaPlayer.prepare();
                mIsPrepared = true;
                mDuration = mMediaPlayer.getDuration();
                mBitRate = mFileSize / mDuration;
                LogUtil.d(TAG, "duration = " + mDuration + ", mBitRate = " + mBitRate);
                // After a block, the saved position is restored; seek accepts it only if it lies
                // within the newly downloaded range, otherwise playback starts from the beginning.
                if (mIsBlocked && mBlockPosition > 0) {
                    seek(mBlockPosition);
                }
                mIsBlocked = false;
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            notifyError(ERROR_ILL_ARG_RES);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            notifyError(ERROR_ILL_STATE_RES);
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the block flag here stops later progress callbacks from retrying
            // preparePlayer after an IO failure.
            mIsBlocked = false;
            notifyError(ERROR_IO_RES);
        }
    }
    
    private void notifyBufferUpdate(int percent) {
        if (mBufferingUpdateListener != null) {
            mBufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    /**
     * Returns false when no listener is set, which the player error callback passes back as not
     * handled.
     */
    private boolean notifyError(int errorCode) {
        if (mErrorListener != null) {
            return mErrorListener.onError(errorCode);
        }
        return false;
    }

    /**
     * Synchronous service call; it is made only inside the jobs submitted to
     * DataRequestThreadPool.
     */
    private Music getMusic(long musicId, int urlType, String bitrate) {
        return MusicManager.getInstance(mContext).getMusicSync(musicId, urlType, bitrate);
    }
    
    /**
     * API 16 is the level from which players can be chained with setNextMediaPlayer.
     */
    public boolean checkSDK() {
    	return Build.VERSION.SDK_INT >= 16;
    }
    
    /**
     * A cached copy counts only when the music file metadata is present and the file length equals
     * the server's content length. A failed length lookup yields 0, which matches no non-empty
     * file, so the song is downloaded again.
     */
    private boolean checkCacheExist(Music music, int contentLength) {
        String cacheFileName = Configuration.getInstance(mContext).getCachePath() +
                MD5Util.encode(MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
                        music.mTitle, music.bitrate, null)) + TAG_SUFFIX;
        File file = new File(cacheFileName);
        if (music.mMusicFile != null && file.exists() && file.length() == contentLength) {
            return true;
        }
        return false;
    }
    
    /**
     * Saved copies use the readable generated name with mFileExt, so this depends on the extension
     * already taken from the current music file.
     */
    private boolean checkFileExist(Music music, int contentLength) {
        String saveFileName = Configuration.getInstance(mContext).getSavePath()
                + MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
                        music.mTitle, music.bitrate, mFileExt);
        File file = new File(saveFileName);
        if (file.exists() && file.length() == contentLength) {
            return true;
        }
        return false;
    }
    
    /**
     * Runs in the background and deletes old suffixed cache files by the excess; for example, a
     * limit of 100 and a total of 130 asks removeOldFiles to free 30.
     */
    private void checkCacheFolder() {
        InstantThreadPool.submit(new Job() {
            
            @Override
            protected void run() {
                long size = FileUtil.getDirLength(Configuration.getInstance(mContext).getCachePath(), TAG_SUFFIX);
                if (Configuration.getInstance(mContext).getMaxCacheSize() < size) {
                    FileUtil.removeOldFiles(Configuration.getInstance(mContext).getCachePath(), 
                            size - Configuration.getInstance(mContext).getMaxCacheSize(), TAG_SUFFIX);
                }
            }
        });
    }
    
    /**
     * Returns 0 on a non-200 response or an IOException. HttpURLConnection reports -1 when the
     * server sends no length, and that value is returned unchanged.
     */
    private int getContentLength(String urlStr) {
        int contentLength = 0;
        HttpURLConnection con = null;
        try {
            con = HttpHelper.openConnection(urlStr);
            if (con.getResponseCode() == 200) {
                contentLength = con.getContentLength();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return contentLength;
    }

    /**
     * Plays at the default full-track listening quality.
     */
    public void prepare(long musicId) {
    	if (!Music.isValidId(musicId)) {
    		throw new IllegalArgumentException("the invalid song id");
    	}
    	prepare(musicId, DEFAULT_LISTEN_BITRATE);
    }
    
    /**
     * Does nothing but update mIsHD when the same id and quality are already loaded. A finished
     * song has its id and quality cleared, so preparing it again reloads it.
     */
    public void prepare(final long musicId, final String bitrate) {
        LogUtil.d(TAG, "play music id = " + musicId + " bitrate = " + bitrate);
        if (!Music.isValidId(musicId) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }
        mIsHD = bitrate.equals(DEFAULT_LOSSLESS_BITRATE);
        if (mMusicId != musicId || !bitrate.equals(mBitrate)) {
            // Ends and sends the previous song's play log before its state is reset.
            if (mLogPlayId != -1) {
                mLogController.endPlayAction(mLogPlayId);
                mLogController.sendPlayLog(mLogPlayId);
            }
            
            mLogIsPause = false;
            mLogPauseTime = -1;
            // Detaching the listener keeps late callbacks from the cancelled download from
            // changing the new song's sizes or player.
            if (mAliveTask != null && !mAliveTask.isFinished()) {
                mAliveTask.cancelTask();
                mAliveTask.setListener(null);
            }
            // resetState zeroes mMusicId, so the new id and quality must be set after it; the job
            // compares its result against them later.
            resetState();
            mMusicId = musicId;
            mBitrate = bitrate;
            Job job = new Job() {
                
                @Override
                public void run() {
                    // Three service error codes are translated into the listener's own codes. Any
                    // code other than 50000 is forwarded unchanged, so listeners receive both
                    // kinds in the same int.
                    Music music = getMusic(musicId, MusicManager.TYPE_LISTEN, bitrate);
                    LogUtil.d("Job", "music : " + music.toString());
                	if(music.getErrorCode() == 22465){
                		notifyError(1100);
                	}else if(music.getErrorCode() == 22466){
                		notifyError(1001);
                	}else if(music.getErrorCode() == 22009){
                		notifyError(1002);
                	}else{
                		isShowLink = false;
                    	//如果能够获取到资源
                        if (music.getErrorCode() == 50000) {
                        	if (music != null) {
                            	LogUtil.e("taskProgress", "getMusicFile");
                        		music.mMusicFile = MusicManager.getInstance(mContext).getMusicFileSync(music, MusicManager.TYPE_LISTEN, music.bitrate);
                            	LogUtil.e("taskProgress", "MusicFile:" + (music.mMusicFile != null ? music.mMusicFile.mFileLink : null));
                            	musicFile = music.mMusicFile;
                            }
                        	// Resource types "2" and "3" switch the show link on; every other type
                        	// switches it off.
                        	if(music.mResouceType.equals("2") || music.mResouceType.equals("3")){
                        		isShowLink =true;
                        	}else{
                        		isShowLink =false;
                        	}
                            
                        	if(mShowLinkListener != null){
                        		mShowLinkListener.onIsShowLink(isShowLink);
                        	}
                            
                            int contentLength = 0;
                            String fileLink = null;
                            if(musicFile != null){
                            	fileLink = musicFile.mFileLink;
                            	// The preload value is parsed as KB and may be fractional; for
                            	// example, "0.5" gives 512 bytes.
                            	mPreloadSize = (int) (Float.parseFloat(musicFile.mPreload) * KB);
                            	mFileExt = "." + musicFile.mFileExt;
                            	mShowLink = musicFile.mShowLink;
                                if (!TextUtil.isEmpty(mShowLink) && mShowLinkListener != null) {
                                	mShowLinkListener.onGetShowLink(mShowLink);
                                }
                            }
                            contentLength = getContentLength(fileLink);
                            
                            // check cache
                            if (!String.valueOf(mMusicId).equals(music.mId)) {
                                // Another prepare changed mMusicId while this job was fetching, so
                                // this stale result is dropped before it touches the file name or
                                // player.
                                return;
                            }
                            // For an existing copy, download size, previous size and file size all
                            // take the file length, so downloadProgress reads 1000 and the
                            // completion callback treats the end as real completion.
                            if (checkCacheExist(music, contentLength)) {
                            	LogUtil.e("taskProgress", "checkCacheExist true");
                            	mFileName = Configuration.getInstance(mContext).getCachePath() + 
                            			MD5Util.encode(MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
                                            music.mTitle, music.bitrate, null)) + TAG_SUFFIX;
                            	long downloadSize = new File(mFileName).length();
                            	mDownloadSize = downloadSize;
                            	mPreviousDownloadSize = downloadSize;
                            	mFileSize = downloadSize;
                            	LogUtil.w("Job", "checkCacheExist : mFilename" + mFileName);
                            	preparePlayer();
                            	mIsFileExist = true;
                            } else if (checkFileExist(music, contentLength)) {
                                mFileName = Configuration.getInstance(mContext).getSavePath() + 
                                        MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
                                        		music.mTitle, music.bitrate, mFileExt);
                                
                            	long downloadSize = new File(mFileName).length();
                            	mDownloadSize = downloadSize;
                            	mPreviousDownloadSize = downloadSize;
                            	mFileSize = downloadSize;
                            	LogUtil.w("Job", "checkFileExist : mFilename" + mFileName);
                                preparePlayer();
                                mIsFileExist = true;
                            }else {
                            	// With no matching copy on disk the song is streamed into the
                            	// cache; mFileName is set there.
                            	startDownloadMusic(music, fileLink);
                            }
						} else {
	                		// Any service code that is neither the success code nor one of the
	                		// three translated codes reaches the error listener as it is.
	                		notifyError(music.getErrorCode());
	                	}
                	}
                }
            };
            job.setName("Music Id : " + String.valueOf(musicId));
            DataRequestThreadPool.submit(job);
        }
    }
    
    public void prepareLossless(long musicId) {
    	if (!Music.isValidId(musicId)) {
    		throw new IllegalArgumentException("the invalid song id");
    	}
    	prepare(musicId, StreamPlayer.DEFAULT_LOSSLESS_BITRATE);
    }
    
    /**
     * Pre-downloads another song into the cache so that a later prepare finds it through
     * checkCacheExist. It does not change the current song's id, sizes or player, and does nothing
     * when asked for the song already loaded.
     */
    public void prepareNext(final long musicId, final String bitrate, final NextMusicDownloadTask.MusicDownloadTaskListener listener) {
        LogUtil.d(TAG, "prepareNext music id = " + musicId + " bitrate = " + bitrate);
        if (!Music.isValidId(musicId) || TextUtil.isEmpty(bitrate)) {
            throw new IllegalArgumentException("the song id or the bitrate is invalid");
        }
        if (mMusicId != musicId || !bitrate.equals(mBitrate)) {
            if (mNextTask != null && !mNextTask.isFinished()) {
                mNextTask.cancelTask();
                mNextTask.setListener(null);
            }
            Job job = new Job() {
                @Override
                public void run() {
                    Music music = getMusic(musicId, MusicManager.TYPE_LISTEN, bitrate);
                    LogUtil.d("Job", "music : " + music.toString());
                	if(music.getErrorCode() == 22465){
                		notifyError(1100);
                	}else if(music.getErrorCode() == 22466){
                		notifyError(1001);
                	}else if(music.getErrorCode() == 22009){
                		notifyError(1002);
                	}else{
                    	//如果能够获取到资源
                        if (music.getErrorCode() == 50000) {
                        	if (music != null) {
                        		music.mMusicFile = MusicManager.getInstance(mContext).getMusicFileSync(music, MusicManager.TYPE_LISTEN, music.bitrate);
                            }
                            int contentLength = 0;
                            String fileLink = null;
                            if(music.mMusicFile != null){
                            	fileLink = music.mMusicFile.mFileLink;
                            }
                            contentLength = getContentLength(fileLink);
                            
                            // check cache
                            if (!checkCacheExist(music, contentLength) && !checkFileExist(music, contentLength)) {
                            	// Downloads only when neither a cached nor a saved copy of
                            	// matching length exists.
                            	startDownloadNextMusic(music, fileLink, listener);
                            }
						} else {
	                		notifyError(music.getErrorCode());
	                	}
                	}
                    
                }
            };
            job.setName("Music Id : " + String.valueOf(musicId));
            DataRequestThreadPool.submit(job);
        }
    }

    /**
     * Synchronized with startDownloadNextMusic. It returns without effect if mMusicId has moved
     * on. The cache name uses the same formula as checkCacheExist, so the finished file is found
     * on the next prepare.
     */
    private synchronized void startDownloadMusic(Music music, String fileLink) {
        if (TextUtil.isEmpty(fileLink)) {
            notifyError(ERROR_NO_URL);
        } else {
            if (music == null || !String.valueOf(mMusicId).equals(music.mId))
                return;
            if (mAliveTask != null && !mAliveTask.isFinished()) {
                mAliveTask.cancelTask();
                mAliveTask.setListener(null);
            }
            mIsStartDownload = true;

            mFileName = Configuration.getInstance(mContext).getCachePath() + 
            		MD5Util.encode(MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
            		music.mTitle, music.bitrate, null)) + TAG_SUFFIX;
            DownloadTaskListener listener = new DownloadTaskListener(music);
            mAliveTask = new MusicDownloadTask(fileLink, mFileName, listener);
            StreamPlayerDownloadMusicThreadPool.submits(mAliveTask);
            // The play log starts here, so only songs that are downloaded begin a new play action.
            mLogPlayId = mLogController.beginPlayAction(music);
            mLogController.beginPlay(mLogPlayId);
        }
    }
    
    /**
     * Replaces any unfinished next-song task; the given listener, not DownloadTaskListener,
     * receives its progress, so it never prepares the player.
     */
    private synchronized void startDownloadNextMusic(Music music, String fileLink, NextMusicDownloadTask.MusicDownloadTaskListener listener) {
        if (TextUtil.isEmpty(fileLink)) {
            notifyError(ERROR_NO_URL);
        } else {
            if (music == null)
                return;
            if (mNextTask != null && !mNextTask.isFinished()) {
            	mNextTask.cancelTask();
            	mNextTask.setListener(null);
            }
            String fileName = Configuration.getInstance(mContext).getCachePath() + 
                    MD5Util.encode(MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle,
                    		music.mTitle, music.bitrate, null)) + TAG_SUFFIX;
            mNextTask = new NextMusicDownloadTask(fileLink, fileName, listener);
            StreamPlayerDownloadMusicThreadPool.submits(mNextTask);
        }
    }
    
    /**
     * Deletes the current song's file and clears the quality so that the next prepare of the same
     * id starts over.
     */
    public void clearCache() {
    	LogUtil.d(TAG, "clearCache fileName = " + mFileName);
    	if (mFileName != null) {
    		new File(mFileName).delete();
    		setBitrate("");
    	}
    }

    /**
     * Returns null when no file name is set yet or the file is gone.
     */
    public String getFileName(){
        String fileName = null;
        File file;
        if(mFileName != null){
            file = new File(mFileName);
            if(file.exists())
                fileName = mFileName;
        }
        return fileName;
    }

    /**
     * Always returns 0; no audio session id is taken from the player.
     */
    public int getSessionId() {
        return 0;
    }

    public void start() {
        if (mIsPrepared) {
            // Adds the time spent paused to the play log; for example, paused at 10,000 ms and
            // resumed at 14,500 ms adds 4,500 ms.
            if (mLogIsPause && mLogPauseTime > 0) {
                mLogController.addPauseTime(mLogPlayId, System.currentTimeMillis()
                        - mLogPauseTime);
                mLogIsPause = false;
                mLogPauseTime = -1;
            }
            mMediaPlayer.start();
            mPlayerState = PLAYER_STATE_PLAY;
            LogUtil.d(TAG, "++++start,mPlayLogId;" + mLogPlayId);
            mLogController.setTotalTime(mLogPlayId,mDuration);
        }
    }

    public void pause() {
        LogUtil.d(TAG, "pause ");
        if (mIsPrepared) {
            try {
                mMediaPlayer.pause();
                mLogIsPause = true;
                mLogPauseTime = System.currentTimeMillis();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayerState = PLAYER_STATE_PAUSE;
        }
    }

    /**
     * Acts only after the player was prepared, so a stop during the preload phase neither cancels
     * the download nor resets state.
     */
    public void stop() {
        LogUtil.d(TAG, "stop");
        if (mIsPrepared) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mPlayerState = PLAYER_STATE_STOP;
            stopDownload();
            resetState();
            mLogController.endPlayAction(mLogPlayId);
            mLogController.sendPlayLog(mLogPlayId);
        }
    }

    /**
     * Cancels without detaching the listeners, so resumeDownload or onResumeBlock can restart the
     * same tasks.
     */
    public void stopDownload() {
        if (mAliveTask != null && !mAliveTask.isFinished()) {
            mAliveTask.cancelTask();
        }
        if (mNextTask != null && !mNextTask.isFinished()) {
        	mNextTask.cancelTask();
        }
    }

    public boolean isPrepared(){
        return mIsPrepared;
    }

    public boolean isPlaying() {
        boolean isPlaying = false;
        if(mIsPrepared){
            try {
                isPlaying = mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return isPlaying;
    }

    /**
     * return position ms
     */
    public int position(){
        try {
            if(mIsPrepared)
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return mCurrentPosition;
    }
    
    public int duration(){
        return mDuration;
    }

    /**
     * Result is in tenths of a percent; for example, 1,500,000 of 3,000,000 bytes gives 500. -1
     * means the sizes are not yet known.
     */
    public long downloadProgress() {
        if (mIsPrepared && mDownloadSize > 0 && mFileSize > 0) {
            return mDownloadSize * 1000 / mFileSize;
        }
        return -1;
    }
    
    /**
     * Rejects positions beyond the downloaded range and returns the current position instead. With
     * mBitRate 16 and 1,600,000 bytes downloaded the limit is 100,000 ms, so seek(120000) returns
     * the current position without moving.
     */
    public int seek(int position) {
        LogUtil.d(TAG, " seek position = " + position);
        LogUtil.d(TAG, " seek position = " + mIsPrepared);
        LogUtil.d(TAG, " seek position = " + mBitRate);
        double maxPosition = 0;
        if (mBitRate > 0) {
            maxPosition = (double) mDownloadSize / mBitRate;
        }
        LogUtil.d(TAG, " seek position = " + maxPosition);
        if (!mIsPrepared || mBitRate <= 0 || position > maxPosition) {
            position = position();
        } else {
            try {
                mMediaPlayer.seekTo(position);
                mCurrentPosition = position;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mIsBlocked = false;
        }
        return position;
    }
    
    /**
     * Restarts only tasks that were cancelled but not finished, each on a new thread rather than
     * the download pool, and only while a network is connected.
     */
    public void resumeDownload() {
        if (NetworkUtil.isNetworkConnected(mContext)) {
            if (mAliveTask != null && mAliveTask.isCancel() && !mAliveTask.isFinished()) {
                LogUtil.d(TAG, "begin to connect network");
                mAliveTask.resume();
                new Thread(mAliveTask).start();
            }
            if (mNextTask != null && mNextTask.isCancel() && !mNextTask.isFinished()) {
                LogUtil.d(TAG, "begin to connect network");
                mNextTask.resume();
                new Thread(mNextTask).start();
            }
        }
    }

    /**
     * Resubmits both tasks to the download pool whatever their state, after marking them resumed.
     */
    public void onResumeBlock() {
        if(mAliveTask != null){
            mAliveTask.resume();
            StreamPlayerDownloadMusicThreadPool.submits(mAliveTask);
        }
        if (mNextTask != null) {
        	mNextTask.resume();
        	StreamPlayerDownloadMusicThreadPool.submits(mNextTask);
		}
    }

    /**
     * Unregistering twice throws "Receiver not registered"; only that case is swallowed so that
     * release can be called more than once.
     */
    public void release() {
        LogUtil.d(TAG, "release");
        stopDownload();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        resetState();
        try {
            if (mNetworkListener != null) {
                mContext.unregisterReceiver(mNetworkListener);
            }
        } catch (IllegalArgumentException e) {
            if (!e.getMessage().contains("Receiver not registered")) {
                throw e;
            }
        }
    }
    
    /**
     * True only when prepare played an existing cached or saved copy.
     */
    public boolean isMusicCacheExit(){
    	return mIsFileExist;
    }
    
    /**
     * Ignored until the player is prepared.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (mIsPrepared) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    private void setStopDownloadWhenPause(boolean isStopDownloadWhenPause) {
        this.isStopDownloadWhenPause = isStopDownloadWhenPause;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mPreparedListener = listener;
    }
    
    public void setOnSaveListener(OnSavedListener listener) {
        mOnSavedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnBlockListener(OnBlockListener listener) {
    	mOnBlockListener = listener;
    }
    
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingUpdateListener = listener;
    }
    
    public void setOnDownloadErrorListener(OnDownloadErrorListener downloadErrorListener) {
        mDownloadErrorListener = downloadErrorListener;
    }
    
    /**
     * Takes one of the AUTO_RESUME_DOWNLOAD_* values; mNetworkListener reads it on each
     * connectivity change.
     */
    public void setAutoResumeDownload(int type) {
        isResumeDownloadType = type;
    }
    
    public void setOnShowLinkListener(OnShowLinkListener listener) {
    	mShowLinkListener = listener;
	}
    
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mSeekCompleteListener = listener;
    }
    
    /**
     * Copies the cache file to the save folder under the readable name with mFileExt. Free space
     * is checked only when the save path is on the SD card. An existing destination is deleted
     * first, and any exception reports SAVE_STATUS_ERROR_FAIL and ERROR_SAVE_FAIL.
     */
    private void saveMusicFile(Music music) {
        if (music != null) {
            String dest = Configuration.getInstance(mContext).getSavePath()
                    + MusicHelper.generateFileName(music.mArtist, music.mAlbumTitle, music.mTitle,
                    		music.bitrate, mFileExt);
            try {
                File sourceFile = new File(mFileName);
                File destFile = new File(dest);
                File sourcePath = new File(Configuration.getInstance(mContext).getSavePath());
                if (FileUtil.checkPathInSDcard(Configuration.getInstance(mContext).getSavePath()) &&
                        !FileUtil.checkSDCardHasEnoughSpace(sourceFile.length())) {
                    if (mOnSavedListener != null) {
                        mOnSavedListener.onSave(OnSavedListener.SAVE_STATUS_ERROR_INSUFFICIENT_STORAGE, null);
                    }
                    LogUtil.e(TAG, "+++saveMusicFile,rename failed, space not enough: " + dest);
                } else {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    if(!sourcePath.exists()){
                        sourcePath.mkdirs();
                    }
                    if(sourceFile.exists()) {
                        LogUtil.e(TAG, "+++saveMusicFile,rename: " + dest);
                        FileUtil.copyfile(sourceFile, destFile);
                    }
                    scannerMedia(dest, "media/*");
                    if (mOnSavedListener != null) {
                        mOnSavedListener.onSave(OnSavedListener.SAVE_STATUS_SUCCESS, dest);
                    }
                }
            } catch (Exception e) {
                if (mOnSavedListener != null) {
                	mOnSavedListener.onSave(OnSavedListener.SAVE_STATUS_ERROR_FAIL, null);
                }
                notifyError(ERROR_SAVE_FAIL);
            }
        }
    }
    
	/**
	 * Hands the saved file to the media scanner so that it is indexed; this class is the scan
	 * listener.
	 */
	private void scannerMedia(String filePath, String fileType) {
		LogUtil.d(TAG, "+++scannerMedia,filePath == " + filePath + ",fileType" + fileType);
		MediaScanner mMediaScanner = new MediaScanner(mContext);
		mMediaScanner.setMediaScannerListener(this);
		mMediaScanner.scanFile(filePath, fileType);
	}

	@Override
	public void onScanCompleted(String filePathArg, Uri uri) {
	}

    
    /**
     * Bound to one Music so that taskCompleted can auto-save that song even if the player has
     * moved on.
     */
    class DownloadTaskListener implements MusicDownloadTask.MusicDownloadTaskListener {
    	
    	private Music mMusic;
    	
    	public DownloadTaskListener(Music music) {
    		this.mMusic = music;
		}

        @Override
        public void taskFailed(MusicDownloadTask task, Throwable t) {
            LogUtil.e(TAG, "+++taskFailed");
            if (mDownloadErrorListener != null) {
                mDownloadErrorListener.onDownloadError(t);
            }
        }

        @Override
        public void taskProgress(MusicDownloadTask task, long currentSize,
                long totalSize) {
            if (totalSize >= 0) {
                mFileSize = totalSize;
            }
            mDownloadSize = currentSize;
            notifyBufferUpdate((int) (mDownloadSize * 100.0f / mFileSize));
            if (currentSize >= mPreloadSize && mIsStartDownload) {
                LogUtil.d(TAG, "start player!!!!");
                preparePlayer();
                if(mDuration>0){
                	mBitRate = totalSize / mDuration;
                }
                mIsStartDownload = false;
            }
            int mp3BufferSize = mIsHD ? MINI_HD_MP3_BUFFER_SIZE : MINI_MP3_BUFFER_SIZE;
            // A blocked player is re-prepared once more than the buffer threshold has arrived
            // since the block; blocked at 1,000,000 bytes in normal quality, it waits for more
            // than 1,256,000.
            if (mIsBlocked && mPreviousDownloadSize != -1 && (mDownloadSize - mPreviousDownloadSize) > mp3BufferSize) {
                preparePlayer();
            }
        }

		/**
		 * Called with result 1 when the preload threshold was never reached, so the whole song is
		 * prepared at once; a blocked player is also rebuilt on the complete file.
		 */
		public void taskCompleted(MusicDownloadTask task, int result) {
			LogUtil.d(TAG, "+++taskCompleted!!!!");
		    // Saves only when auto-save is enabled and a save path is configured.
		    if (Configuration.getInstance(mContext).isAutoSave()
		            && !TextUtil.isEmpty(Configuration.getInstance(mContext).getSavePath())) {
		        saveMusicFile(mMusic);
		    }
		    // Result 1: the whole song arrived before the preload size did (a song shorter than the
		    // preload), so the player is prepared now. A blocked player is also re-prepared now.
		    if (result == 1 || mIsBlocked) {
		        preparePlayer();
		    }
		    // The cache is trimmed after every completed download, since each one adds a file.
		    checkCacheFolder();
		    if (mBufferingUpdateListener != null) {
		        mBufferingUpdateListener.onBufferingEnd();
		    }
		}

        @Override
        public void taskStarted(MusicDownloadTask task) {
            LogUtil.d(TAG, "+++taskstarted");
            // Marks the connection phase of the play log as successful once the download actually
            // starts.
            mLogController.endPlayConnect(mLogPlayId, true);
        }

        @Override
        public void taskCancelled(MusicDownloadTask task, Object object) {
            LogUtil.e(TAG, "+++taskCancelled");
        }

		@Override
		public void taskCompleted(MusicDownloadTask task, Object object) {
		    // The task reports its end in this form; the player is still to be prepared while the
		    // preload size was never reached.
		    taskCompleted(task, mIsStartDownload ? 1 : 0);
		}

    }

    /**
     * Repeated calls while already blocked do nothing. It saves mCurrentPosition as last stored by
     * position or seek, without querying the player, plus the current download size. mLogPauseTime
     * is left unchanged, so start adds pause time for a block only if an earlier pause left it
     * above 0.
     */
    private void blockPlayer(OnBlockListener listener) {
        if (!mIsBlocked) {
            mIsBlocked = true;
            mLogIsPause = true;
            LogUtil.e(TAG, "Block CurrentPosition=" + mCurrentPosition + ", DownloadSize=" + mDownloadSize);
            mBlockPosition = mCurrentPosition;
            mPreviousDownloadSize = mDownloadSize;
            if (listener != null) {
                listener.onBlocked();
            }
            setPlayerState(PLAYER_STATE_BLOCK);
        }
    }

}
