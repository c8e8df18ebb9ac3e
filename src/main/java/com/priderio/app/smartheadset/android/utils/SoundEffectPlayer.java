/*
 * Plays short bundled sound effects, and audio files given by path, through one shared
 * MediaPlayer. Asset descriptors are opened once when the object is built; each play method resets
 * the player first, so starting a sound cuts off the one playing. Several methods post message 24
 * to the handler passed in when their sound ends, and playNewMessage also posts it when voice is
 * disabled.
 */
package com.priderio.app.smartheadset.android.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

import java.io.IOException;

public class SoundEffectPlayer {
	/**
	 * Single player shared by every method; each play resets it first, since a data source can
	 * only be set on a reset player.
	 */
	private final MediaPlayer player = new MediaPlayer();
	private Context context;
	private Handler handler;

	private AssetFileDescriptor afterUploadSound;
	private AssetFileDescriptor noMessageSound;
	private AssetFileDescriptor startRecordingSound;

	private AssetFileDescriptor sendFailedSound;
	private AssetFileDescriptor newMessageSound;
	private AssetFileDescriptor playCompletedSound;

	private AssetFileDescriptor startRecordWavSound;

	/**
	 * Sounds load from the context's assets during construction; the handler only receives message
	 * 24.
	 */
	public SoundEffectPlayer(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
		loadSounds();
	}

	/**
	 * Each asset is opened only while its field is null; a failed open is logged and leaves that
	 * field null.
	 */
	private void loadSounds() {
		if (afterUploadSound == null) {
			try {
				// openFd works only for assets stored uncompressed in the package.
				afterUploadSound = context.getAssets().openFd("sound/after_upload_voice.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (noMessageSound == null) {
			try {
				noMessageSound = context.getAssets().openFd("sound/no_msg.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (startRecordingSound == null) {
			try {
				startRecordingSound = context.getAssets().openFd("sound/start_recording.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (sendFailedSound == null) {
			try {
				sendFailedSound = context.getAssets().openFd("sound/send_failed.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (playCompletedSound == null) {
			try {
				playCompletedSound = context.getAssets().openFd("sound/play_completed.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (newMessageSound == null) {
			try {
				newMessageSound = context.getAssets().openFd("sound/new_msg.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (startRecordWavSound == null) {
			try {
				startRecordWavSound = context.getAssets().openFd("sound/start_record.wav");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void playAfterUpload() {
		try {
			player.reset();
			// The listener is set before the data source, so message 24 goes out when this sound
			// ends.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					handler.sendEmptyMessage(24);
				}
			});
			// Offset and length are needed because the descriptor belongs to the whole package
			// file, with the sound at a range inside it.
			player.setDataSource(afterUploadSound.getFileDescriptor(), afterUploadSound.getStartOffset(),
					afterUploadSound.getLength());
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playStartRecording(MediaPlayer.OnCompletionListener onCompletionListener) {
		try {
			player.reset();
			player.setDataSource(startRecordingSound.getFileDescriptor(), startRecordingSound.getStartOffset(),
					startRecordingSound.getLength());
			// The caller chooses what happens on completion.
			player.setOnCompletionListener(onCompletionListener);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playFile(String path, MediaPlayer.OnCompletionListener onCompletionListener) {
		// Reset runs outside the try, and the listener is attached only after start.
		player.reset();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
			player.setOnCompletionListener(onCompletionListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playSendFailed() {
		try {
			player.reset();
			// An empty listener replaces any earlier one, so this sound ends without notifying
			// anyone.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
				}
			});
			player.setDataSource(sendFailedSound.getFileDescriptor(), sendFailedSound.getStartOffset(),
					sendFailedSound.getLength());
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public void playStartRecordWav() {
		try {
			player.reset();
			// Drops any completion listener, so this sound ends silently.
			player.setOnCompletionListener(null);
			player.setDataSource(startRecordWavSound.getFileDescriptor(), startRecordWavSound.getStartOffset(),
					startRecordWavSound.getLength());
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void playNewMessage() {
		// When voice is off, no sound plays and message 24 is sent at once, so the caller
		// continues either way.
		if (SmartHeadsetAppliaction.getInstance().isVoiceEnabled()) {
			try {
				player.reset();
				player.setDataSource(newMessageSound.getFileDescriptor(), newMessageSound.getStartOffset(),
						newMessageSound.getLength());
				player.prepare();
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						handler.sendEmptyMessage(24);
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			handler.sendEmptyMessage(24);
		}

	}

	public void playNoMessage() {
		try {
			player.reset();
			player.setDataSource(noMessageSound.getFileDescriptor(), noMessageSound.getStartOffset(),
					noMessageSound.getLength());
			player.prepare();
			player.start();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					handler.sendEmptyMessage(24);
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		if (player != null) {
			// Clears the listener before stopping so that no completion message goes out.
			player.setOnCompletionListener(null);
			player.stop();
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		player.setOnCompletionListener(listener);
	}

	public void reset() {
		player.reset();
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public void resume() {
		// Restarts playback after pause without checking the player's state.
		player.start();
	}
}
