/*
 * Plays the raw sound one_more through a SoundPool that is rebuilt for every play, at the music
 * stream's maximum volume value. When the sound finishes loading, message 6 is posted to the
 * caller's handler and playback starts. release tears the pool down and clears active, which
 * isActive reports.
 */
package com.priderio.app.smartheadset.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class SoundPoolPlayer {
	
	private Context context;
	private SoundPool soundPool;
	private int soundId = 0;
	
	private float maxVolume;
	private boolean active = false;

	public SoundPoolPlayer(Context context) {
		this.context = context;
	}

	public void release() {
		active = false;
		if (soundPool != null) {
			soundPool.stop(soundId);
			soundPool.release();
			soundPool = null;
			soundId = 0;
		}
	}

	public void play(final Handler handler) {
		// Releasing first means each call builds a new pool and, with soundId back at 0, loads the
		// sound again.
		release();
		active = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			createSoundPoolApi21();
		} else {
			createSoundPoolLegacy();
		}
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Holds the stream's maximum volume index, not a fraction; it is only floored at 0 before
		// being used as both channel volumes.
		maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (soundPool != null) {
			DebugLog.debug("headset", "playSoundPool load");
			if (soundId == 0) {
				soundId = soundPool.load(context, R.raw.one_more, 1);
			}
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool arg0, int arg1, int arg2) {
					DebugLog.debug("headset", "playSoundPool play streamVolumeMax = " + maxVolume);
					// Removing first leaves at most one message 6 queued.
					handler.removeMessages(6);
					handler.sendEmptyMessage(6);
					try {
						if (maxVolume < 0) {
							maxVolume = 0;
						}
						// Any exception from play is swallowed.
						soundPool.play(soundId, maxVolume, maxVolume, 1, 0, 1f);
					} catch (Exception ignore) {
					}

				}
			});
		}

	}

	@SuppressLint("InlinedApi")
	protected void createSoundPoolApi21() {
		if (soundPool == null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					AudioAttributes attributes = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build();
					soundPool = new SoundPool.Builder()
							.setAudioAttributes(attributes)
							.build();
				} else
					createSoundPoolLegacy();
			} catch (Exception e) {
				createSoundPoolLegacy();
			}
		}
	}


	@SuppressWarnings("deprecation")
	protected void createSoundPoolLegacy() {
		if (soundPool == null) {
			// Allows one stream at a time on the music stream.
			soundPool = new SoundPool(1, android.media.AudioManager.STREAM_MUSIC, 0);
		}
	}

	public boolean isActive() {
		return active;
	}
}
