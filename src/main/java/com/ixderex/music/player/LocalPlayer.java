/*
 * Wraps a MediaPlayer and tracks whether a source is prepared (mIsInitialized), whether an error
 * occurred (mHasError) and a coarse play status. setDataSource and setDataSourceAsync reset the
 * player, attach the internal listeners, set the source and prepare it either blocking or in the
 * background. The internal listeners forward events to the argument-free callbacks set by callers.
 * After an error the MediaPlayer is swapped for a new one, so a new data source must be set before
 * calling start.
 */
package com.ixderex.music.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.ixderex.utils.LogUtil;

import java.io.IOException;

public class LocalPlayer {

	private static final String TAG = "LocalPlayer";

	/**
	 * These are the mStatus values. position() is the only reader, and it treats only STOPPED
	 * specially.
	 */
	private static final int NOT_STARTED = 0;
	private static final int STOPPED = 1;
	private static final int PLAYING = 2;
	private static final int PAUSED = 3;

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(int percent);
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared();
	}

	private MediaPlayer mMediaPlayer;

	private boolean mIsInitialized = false;
	private boolean mHasError = false;
	private int mStatus = NOT_STARTED;

	private Context mContext;

	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion();
			}
		}
	};

	MediaPlayer.OnPreparedListener mPreparedlistener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// The flag is set before notifying, so the callback can already call duration().
			LocalPlayer.this.mIsInitialized = true;
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared();
			}
		}
	};

	MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(percent);
			}
		}
	};

	MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Any error releases and replaces the player, so a new data source must be set before
			// playing again. Every path restores the wake mode on the new player.
			LocalPlayer.this.mHasError = true;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				LocalPlayer.this.mIsInitialized = false;
				LocalPlayer.this.mMediaPlayer.release();
				LocalPlayer.this.mMediaPlayer = new MediaPlayer();
				LocalPlayer.this.mMediaPlayer.setWakeMode(LocalPlayer.this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
				break;
			default:
				LocalPlayer.this.mIsInitialized = false;
				LocalPlayer.this.mMediaPlayer.release();
				LocalPlayer.this.mMediaPlayer = new MediaPlayer();
				LocalPlayer.this.mMediaPlayer.setWakeMode(LocalPlayer.this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
				break;
			}
			// The return value tells MediaPlayer whether the error was handled. mHasError stays
			// true until the next reset, which each setDataSource call performs.
			if (mOnErrorListener != null) {
				return mOnErrorListener.onError(what, extra);
			}
			return true;
		}
	};
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnPreparedListener mOnPreparedListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;

	public LocalPlayer(Context context) {
		this.mMediaPlayer = new MediaPlayer();
		this.mContext = context;

		// A partial wake lock keeps the CPU running during playback with the screen off. It
		// requires the WAKE_LOCK permission.
		this.mMediaPlayer.setWakeMode(this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public int duration() {
		// Returns -1 until a source is prepared or after an error. Otherwise it returns the length
		// in milliseconds.
		if (this.mHasError || !isInitialized()) {
			return -1;
		}
		return this.mMediaPlayer.getDuration();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int getSessionId() {
		// Audio session ids exist from API level 9, and on older levels 0 is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return mMediaPlayer.getAudioSessionId();
		}
		return 0;
	}

	public boolean isInitialized() {
		return this.mIsInitialized;
	}

	public boolean isPlaying() {
		return this.mMediaPlayer.isPlaying();
	}

	public void pause() {
		this.mMediaPlayer.pause();
		this.mStatus = PAUSED;
	}

	/**
	 * Returns -1 after an error and 0 once stop() has run. Otherwise it returns the player's
	 * position in milliseconds.
	 */
	public int position() {
		if (this.mHasError) {
			return -1;
		}
		if (mStatus == STOPPED) {
			return 0;
		}
		return this.mMediaPlayer.getCurrentPosition();
	}

	public void prepare() throws IOException {
		if (mMediaPlayer != null) {
			mMediaPlayer.prepare();
		}
	}

	public void prepareAsync() {
		if (mMediaPlayer != null) {
			mMediaPlayer.prepareAsync();
		}
	}

	public void release() {
		stop();
		this.mMediaPlayer.release();
		this.mIsInitialized = false;
	}

	public void reset() {
		this.mIsInitialized = false;
		this.mHasError = false;
		this.mMediaPlayer.reset();
	}

	public void resume() {
		this.mMediaPlayer.start();
		this.mStatus = PLAYING;
	}

	public int seek(int whereto) {
		if (this.mHasError) {
			return -1;
		}
		// seekTo is asynchronous, so this returns the requested position rather than where the
		// seek landed. start() then resumes playback even if the player was paused.
		this.mMediaPlayer.seekTo(whereto);
		start();
		return whereto;
	}

	public void setDataSource(String path) {

		try {
			// A data source can only be set in the Idle state, which reset brings the player back
			// to.
			reset();
			// Cleared because prepare() below blocks, and success is recorded directly once it
			// returns.
			this.mMediaPlayer.setOnPreparedListener(null);
			this.mMediaPlayer.setOnCompletionListener(mCompletionListener);
			this.mMediaPlayer.setOnErrorListener(mErrorListener);
			if (path.startsWith("content://")) {
				this.mMediaPlayer.setDataSource(this.mContext, Uri.parse(path));
			} else {
				this.mMediaPlayer.setDataSource(path);
			}
			this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Blocks the calling thread until the source is ready, which can take noticeable time
			// for network sources.
			this.mMediaPlayer.prepare();
		} catch (IOException ex) {
			this.mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			this.mIsInitialized = false;
			return;
		}
		this.mIsInitialized = true;

	}

	public void setDataSourceAsync(String path) {
		LogUtil.d(TAG, "+++setDataSourceAsync,path:" + path);
		try {
			reset();
			// mIsInitialized stays false after reset until mPreparedlistener runs. Failures during
			// background preparation arrive through mErrorListener.
			this.mMediaPlayer.setOnPreparedListener(mPreparedlistener);
			this.mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			this.mMediaPlayer.setOnCompletionListener(mCompletionListener);
			this.mMediaPlayer.setOnErrorListener(mErrorListener);
			if (path.startsWith("content://")) {
				this.mMediaPlayer.setDataSource(this.mContext, Uri.parse(path));
			} else {
				this.mMediaPlayer.setDataSource(path);
			}
			this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mMediaPlayer.prepareAsync();
		} catch (IOException ex) {
			this.mIsInitialized = false;
			return;
		} catch (IllegalArgumentException ex) {
			this.mIsInitialized = false;
			return;
		}

	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		this.mOnBufferingUpdateListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		this.mOnPreparedListener = listener;
	}

	@SuppressLint("NewApi")
	public void setSessionId(int sessionId) {
		if (mMediaPlayer == null) {
			LogUtil.d(TAG, "the mMediaPlayer is null ,can't set sessionid");
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.mMediaPlayer.setAudioSessionId(sessionId);
		}
	}

	public void setVolume(float leftVolume, float rightVolume) {
		this.mMediaPlayer.setVolume(leftVolume, rightVolume);
	}

	public void start() {
		this.mMediaPlayer.start();
		this.mStatus = PLAYING;
	}

	public void stop() {
		// isPlaying can throw IllegalStateException in some states, for example after release.
		// That exception is swallowed, and mStatus becomes STOPPED regardless.
		try {
			if (this.mMediaPlayer.isPlaying()) {
				this.mMediaPlayer.stop();
			}
		} catch (Exception e) {

		}
		this.mStatus = STOPPED;
	}
};
