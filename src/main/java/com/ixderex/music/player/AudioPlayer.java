/*
 * Subclasses MediaPlayer so that completion, error and seek-complete callbacks receive the
 * AudioPlayer itself rather than the base type. The constructor installs base-class listeners
 * once, and each one forwards to whichever listener field is set at the time the event fires.
 */
package com.ixderex.music.player;

import android.media.MediaPlayer;

public class AudioPlayer extends MediaPlayer {

	public AudioPlayer() {

		// Registered only once; the setters below replace just the field, so a listener can be
		// swapped or cleared with null at any time without re-registering on the base player.
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer arg0) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(AudioPlayer.this);
				}
			}
		});

		super.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(AudioPlayer.this, arg1, arg2);
				}
				// Returns false even when the forwarded listener handled the error, so by
				// MediaPlayer's contract the base player then calls its completion listener and
				// mOnCompletionListener fires after the error.
				return false;
			}
		});

		super.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer arg0) {
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(AudioPlayer.this);
				}
			}
		});
	}

	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private OnPreparedListener mOnPreparedListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;

	public interface OnCompletionListener {
		void onCompletion(AudioPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(AudioPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(AudioPlayer mp, int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared(AudioPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(AudioPlayer mp);
	}

	/**
	 * This overloads the inherited setter rather than overriding it, so passing a
	 * MediaPlayer.OnCompletionListener reaches the base setter and replaces the forwarder
	 * installed in the constructor.
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(listener);
	}

	public void setOnPreparedListener(final OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

}
