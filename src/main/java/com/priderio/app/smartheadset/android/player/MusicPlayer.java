/*
 * Plays one track at a time through one of two backends. A StreamPlayer fetches online tracks by
 * id and bitrate, and an Android MediaPlayer plays a downloaded file, a local file or a URL.
 * playMusic uses the MediaPlayer when the download manager has a finished file, and streams
 * otherwise. File and URL requests store playPath and pendingMusicInfo and post message 1 to
 * eventHandler, which waits until no prepare is running and then calls playPending; that hands
 * startPlayback to the single-thread executor. Both backends report their state to the UI handler
 * as numbered messages. The flags prepared, paused, preparing, useStream and autoPlay are shared
 * by every entry point and every listener.
 */
package com.priderio.app.smartheadset.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.storage.StoragePaths;
import com.priderio.app.smartheadset.android.entities.EqualizerInfo;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.ixderex.music.download.DownloadEntry;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.model.Music;
import com.ixderex.music.player.AudioPlayer;
import com.ixderex.music.player.StreamPlayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicPlayer {
	private DownloadManager downloadManager;
	// Prepares run one at a time on this player's own thread.
	private final ExecutorService prepareExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Replaced on every file or URL request by startPlayback; null before the first one and after
	 * release.
	 */
	private MediaPlayer mediaPlayer;
	private Context context;
	private final String logTag = "ting";
	private Handler uiHandler;
	private String savePath;
	private StreamPlayer streamPlayer;
	/**
	 * Chooses the backend that play, seekTo, getDuration and getCurrentPosition act on; true sends
	 * them to streamPlayer.
	 */
	private boolean useStream = true;
	private boolean paused = true;
	private boolean prepared = false;
	private Music music;
	/**
	 * True from just before prepareAsync until onPrepared or the 5 s message 2; while it is true,
	 * message 1 keeps waiting.
	 */
	private boolean preparing = false;
	/**
	 * Read by both onPrepared listeners to decide whether a finished prepare starts playing or
	 * stays paused.
	 */
	private boolean autoPlay = true;
	private MusicInfo currentMusicInfo;
	private boolean locked = false;
	/**
	 * Direction of the message-19 volume ramp: false ramps down, true ramps up.
	 */
	private boolean volumeFading = false;
	/**
	 * Set by each play request and cleared only by stop; isActive reports it.
	 */
	private boolean active = false;
	/**
	 * Set when the track is not a readable file on the device; startPlayback uses it to seed the
	 * buffer bar at 0 instead of 100.
	 */
	private boolean remoteSource = true;
	private boolean buffering = false;
	private Equalizer equalizer;
	private boolean enabled = true;
	private short minBandLevel;
	private short maxBandLevel;
	private int pendingCount = 0;
	/**
	 * Path or URL that the next playPending hands to startPlayback, together with
	 * pendingMusicInfo.
	 */
	private String playPath;
	private MusicInfo pendingMusicInfo; 
	/**
	 * Last music stream volume that was read; onVolumeChanged compares against it to skip rebuilds
	 * when the volume has not changed.
	 */
	private int streamVolume;
	
	private boolean eqEnabled = false;
	/**
	 * Stays -1 until refreshVolume first succeeds; while it is -1, computeBandLevel applies no
	 * boost.
	 */
	private int volumePercent = -1;
	
	private AudioManager audioManager;
	
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that constructs
	 * the player. It handles message 1 (start pending file), 2 (prepare timeout), 13 (pause after
	 * fade), 15 (equalizer rebuild) and 19 (volume ramp step).
	 */
	Handler eventHandler = new Handler() {
		// Handler-owned ramp level; it persists between messages, so each ramp continues from
		// wherever the last one stopped.
		float volumeLevel = 1.f;
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Only one prepare may run at a time, so a busy player retries every 100 ms; once
				// it starts, the pending 5 s timeout is cancelled.
				if (!preparing) {
					eventHandler.removeMessages(2);
					playPending();
				}  else {
					eventHandler.removeMessages(1);
					eventHandler.sendEmptyMessageDelayed(1, 100);
				}
				break;
			// Posted 5 s after each file request, so a prepare that never reports back cannot hold
			// queued requests forever.
			case 2:
				preparing = false;
				break;
			// Posted 1.5 s after startFadeIn, roughly when the downward ramp reaches zero;
			// pauseAll leaves autoPlay alone.
			case 13:
				pauseAll();
				break;
			case 15: 
				applyEqualizer();
				break;
			// Each step applies the current level and then moves it. Downward steps start from at
			// most 0.6 and remove 0.00812, so 0.6 reaches zero after about 74 steps, about 1.5 s
			// at 20 ms per step. Upward steps add 0.025, so 0 reaches 1 after 40 steps, about 0.8
			// s.
			case 19:
				if (volumeLevel > 1.f) {
					volumeLevel = 1.f;
				} else if (volumeLevel < 0.f) {
					volumeLevel = 0.f;
				}
				setVolumeLevel(volumeLevel);
				if (!volumeFading) {
					volumeLevel = volumeLevel > 0.6 ? 0.6f : volumeLevel;
					volumeLevel = volumeLevel - 0.00812f;
					// Reaching zero ends the downward ramp without rescheduling and flips the
					// direction, so the next message 19 ramps up.
					if (volumeLevel <= 0.f) { 
						setVolumeLevel(volumeLevel);
						volumeLevel = volumeLevel < 0.f ? 0 : volumeLevel;
						volumeFading = true;
						break;
					}
				} else {
					// Upward branch: when it reaches 1 the level is pinned there and the direction
					// goes back to downward.
					volumeLevel = volumeLevel < 0.f ? 0 : volumeLevel;
					volumeLevel = volumeLevel + 0.025f;
					if (volumeLevel >= 1.f) {
						setVolumeLevel(volumeLevel);
						volumeLevel = 1.f;
						volumeFading = false;
					}
				}
				// The next step is scheduled only while the level is inside [0, 1) and something
				// is playing, so pausing stops the ramp midway.
				try {
					if (volumeLevel < 1.f && volumeLevel >= 0.f ) {
						if (isPlayingNow()) {
							eventHandler.removeMessages(19);
							eventHandler.sendEmptyMessageDelayed(19, 20);
						}
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Opens the download database and points downloads at the storage download path before any
	 * lookup in playMusic. Only the stream listeners are attached here, since mediaPlayer is still
	 * null.
	 */
	public MusicPlayer(Context context) {
		this.context = context;
		savePath = StoragePaths.getDownloadPath();
		downloadManager = DownloadManager.getInstance(context);
		downloadManager.openDownloadDB(context);
		downloadManager.setSavePath(savePath);
		streamPlayer = new StreamPlayer(context);
		attachPlayerListeners();
	}
	
	/**
	 * Called from the constructor and again by startPlayback for each new MediaPlayer. Each call
	 * also sets the stream listeners again, with fresh buffering counters. UI messages from the
	 * stream side: 1 prepared, 2 blocked, 3 completed, 4 download error, 5 error, 6 saved, 7 seek
	 * done, 8 buffer percent.
	 */
	private void attachPlayerListeners() {
		if (streamPlayer != null) {
			streamPlayer.setOnPreparedListener(new StreamPlayer.OnPreparedListener() {
				@Override
				public void onPrepared() {
					reportEvent(context, "music", -1, currentMusicName(), currentMusicSinger());
					// A stream prepare that finishes after the player has switched to file
					// playback neither marks the player prepared nor starts the stream.
					if (useStream) {
						prepared = true;
						if (autoPlay) {
							paused = false;
							streamPlayer.start();
						} else {
							paused = true;
						}
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(1);
						}
					}
					
					DebugLog.info(logTag, "player...Prepared!");
				}
			});
			streamPlayer.setOnBlockListener(new StreamPlayer.OnBlockListener() {
				@Override
				public void onBlocked() {
					DebugLog.info(logTag, "player...onBlocked!");
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(2);
					}
				}
			});
			streamPlayer.setOnCompletionListener(new StreamPlayer.OnCompletionListener() {
				@Override
				public void onCompletion() {
					DebugLog.info(logTag, "player...onCompletion!");
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(3);
					}
				}
			});
			streamPlayer.setOnDownloadErrorListener(new StreamPlayer.OnDownloadErrorListener() {
				@Override
				public void onDownloadError(Throwable p0) {
					DebugLog.info(logTag, "player...onDownloadError!,"+p0.getMessage());
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(4);
					}
				}
			});
			streamPlayer.setOnErrorListener(new StreamPlayer.OnErrorListener() {
				@Override
				public boolean onError(int p0) {
					// Only error code -203 is forwarded, as message 5; every error is logged.
					if (p0 == -203) {
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(5);
						}
					}
					DebugLog.info(logTag, "player...onError!,p0:"+p0);
					return false;
				}
			});
			streamPlayer.setOnSaveListener(new StreamPlayer.OnSavedListener() {
				@Override
				public void onSave(int p0, String p1) {
					DebugLog.info(logTag, "player...onSave!,p0:"+p0+",p1:"+p1);
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(6);
					}
				}
			});
			streamPlayer.setOnSeekCompleteListener(new StreamPlayer.OnSeekCompleteListener() {
				
				@Override
				public void onSeekComplete(AudioPlayer p) {
					DebugLog.info(logTag, "player...onSeekComplete!,p0:"+p.getCurrentPosition());
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(7);
					}
				}
			});
			streamPlayer.setOnBufferingUpdateListener(new StreamPlayer.OnBufferingUpdateListener() {
				int maxBuffered;
				int updateCount;
				
				@Override
				public void onBufferingUpdate(int percent) {
					// Reports only rises of more than one point below 100. A drop below the last
					// value, as when a new track starts, resets the baseline. Example: after 10, a
					// value of 11 is skipped, 12 is sent and becomes the baseline. Every fifth
					// report is logged.
					if (maxBuffered > percent) {
						maxBuffered = percent;
					}
					if (percent - maxBuffered > 1 && percent < 100) {
						if (updateCount % 5 == 0) {
							DebugLog.debug(logTag, "player...onBufferingUpdate!,p0:"+percent);
						}
						updateCount ++;
						if (uiHandler != null) {
							Message msg = new Message();
							msg.what = 8;
							msg.obj = percent;
							uiHandler.sendMessage(msg);
						}
						maxBuffered = percent;
					}
				 
				}
				
				@Override
				public void onBufferingEnd() {
					DebugLog.debug(logTag, "player...onBufferingEnd!");
					// Resets the counters for the next track and forces the bar to 100.
					maxBuffered = 0;
					updateCount = 0;
					buffering = false;
					if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 8;
						msg.obj = 100;
						uiHandler.sendMessage(msg);
					}
				}
			});
		}
		// Listeners for the MediaPlayer that startPlayback has just created. They must be set
		// before prepareAsync so that onPrepared is not missed.
		if (mediaPlayer != null) {
			mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(7);
					}
				}
			});
			mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					DebugLog.debug(logTag, "player...setOnInfoListener ,what:"+what);
					DebugLog.debug(logTag, "player...setOnInfoListener ,extra:"+extra);
					// Buffering start sends UI message 20 and buffering end sends 21; each removes
					// the other's pending message, so only the latest state stays queued. The
					// buffering flag changes only when a UI handler is set.
					switch (what) {
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
						if (uiHandler != null) {
							buffering = true;
							uiHandler.removeMessages(21);
							uiHandler.removeMessages(20);
							uiHandler.sendEmptyMessage(20);
						}
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						if (uiHandler != null) {
							buffering = false;
							uiHandler.removeMessages(20);
							uiHandler.removeMessages(21);
							uiHandler.sendEmptyMessage(21);
						}
						break;
					default:
						break;
					}
					return false;
				}
			});
			// Same rise filter as the stream listener. Here 100 also resets the counters, because
			// this listener has no separate end callback.
			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				int maxBuffered;
				int updateCount;
				
				@Override
				public void onBufferingUpdate(
						MediaPlayer mp, int percent) {
					if (maxBuffered > percent) {
						maxBuffered = percent;
					}
					if (percent - maxBuffered > 1 && percent < 100) {
						if (updateCount % 5 == 0) {
							DebugLog.debug(logTag, "player...onBufferingUpdate!,percent:"+percent);
						}
						updateCount ++;
						if (uiHandler != null) {
							Message msg = new Message();
							msg.what = 8;
							msg.obj = percent;
							uiHandler.sendMessage(msg);
						}
						maxBuffered = percent;
					}
					if (percent >= 100) {
						DebugLog.debug(logTag, "player...onBufferingEnd!");
						maxBuffered = 0;
						updateCount = 0;
						if (uiHandler != null) {
							Message msg = new Message();
							msg.what = 8;
							msg.obj = 100;
							uiHandler.sendMessage(msg);
						}
					}
					
					
				}
				
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					int currentPosition = getCurrentPosition();
					int duration = getDuration();
					DebugLog.debug(logTag, "player...onCompletion!  currentPosition = " + currentPosition + "  duration = " + duration);
					if (uiHandler != null) {
						// Forwards completion only within 2 s of the end. Example: position 178500
						// of 180000 differs by 1500, so it is sent; position 30000 of 180000 is
						// dropped.
						if (currentPosition > 0 && duration > 0 && Math.abs(currentPosition - duration) < 2 * 1000) {
							uiHandler.sendEmptyMessage(3);
						}
					}
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// When not on Wi-Fi and the track is not a local file, the user gets the
					// disconnect toast plus UI messages 8 and 22.
					if (!AppUtils.isNetworkConnected(context) || !AppUtils.isWifiConnected(context)) {
						if (playPath != null && !AppUtils.fileExists(playPath)) {
							Toast.makeText(context, context.getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
							if (uiHandler != null) {
								uiHandler.sendEmptyMessageDelayed(8, 300);
								uiHandler.sendEmptyMessage(22);
							}
						}
					}
					DebugLog.error(logTag, "OnError - Error code: " + what + " Extra code: " + extra);
					switch (what) { 
						case MediaPlayer.MEDIA_ERROR_IO: 
						DebugLog.debug(logTag, "MEDIA_ERROR_IO"); 
						break; 
						case MediaPlayer.MEDIA_ERROR_MALFORMED: 
						DebugLog.debug(logTag, "MEDIA_ERROR_MALFORMED"); 
						break; 
						case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: 
						DebugLog.debug(logTag, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"); 
						break; 
						case MediaPlayer.MEDIA_ERROR_SERVER_DIED: 
						DebugLog.debug(logTag, "MEDIA_ERROR_SERVER_DIED"); 
						break;  
						case MediaPlayer.MEDIA_ERROR_TIMED_OUT: 
						DebugLog.debug(logTag, "MEDIA_ERROR_TIMED_OUT"); 
						break; 
						case MediaPlayer.MEDIA_ERROR_UNKNOWN: 
						DebugLog.debug(logTag, "MEDIA_ERROR_UNKNOWN"); 
						break;  
						case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: 
						DebugLog.debug(logTag, "MEDIA_ERROR_UNSUPPORTED"); 
						break; 
					}
					switch (extra) { 
						case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: 
							DebugLog.debug(logTag, "MEDIA_INFO_BAD_INTERLEAVING"); 
							break; 
						case MediaPlayer.MEDIA_INFO_BUFFERING_END: 
							DebugLog.debug(logTag, "MEDIA_INFO_BUFFERING_END"); 
							break; 
						case MediaPlayer.MEDIA_INFO_BUFFERING_START: 
							DebugLog.debug(logTag, "MEDIA_INFO_METADATA_UPDATE"); 
							break; 
						case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: 
							DebugLog.debug(logTag, "MEDIA_INFO_METADATA_UPDATE"); 
							break;  
						case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: 
							DebugLog.debug(logTag, "MEDIA_INFO_NOT_SEEKABLE"); 
							break; 
						case MediaPlayer.MEDIA_INFO_UNKNOWN: 
							DebugLog.debug(logTag, "MEDIA_INFO_UNKNOWN"); 
							break; 
						case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: 
							DebugLog.debug(logTag, "MEDIA_INFO_VIDEO_RENDERING_START"); 
							break; 
						case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: 
							DebugLog.debug(logTag, "MEDIA_INFO_VIDEO_TRACK_LAGGING"); 
							break; 
					}
					// Returning false makes MediaPlayer also call the completion listener, whose
					// position check keeps an early error from counting as a finished track.
					return false;
				}
			});
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					reportEvent(context, "music", -1, currentMusicName(), currentMusicSinger());
					// Clearing preparing lets a queued message 1 go ahead. With autoPlay set,
					// playback starts with an upward volume ramp, and any pending pause after a
					// fade is cancelled.
					preparing = false;
					prepared = true;
					if (autoPlay) {
						paused = false;
						volumeFading = true;
						eventHandler.removeMessages(13);
						eventHandler.removeMessages(19);
						eventHandler.sendEmptyMessage(19);
						mediaPlayer.start();
					} else {
						paused = true;
					}
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(1);
					}
				}
			});
		}
	}
	
	/**
	 * Percent uses integer division. Example: volume 6 of max 15 gives 40. Errors leave the
	 * previous values as they were.
	 */
	private void refreshVolume() {
		try {
			if (context != null && getAudioManager() != null) {
				int maxStreamVolume = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				streamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
				if (maxStreamVolume > 0) {
					volumePercent = streamVolume * 100 / maxStreamVolume;
				}
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Looked up once from the context and then cached.
	 */
	private AudioManager getAudioManager() {
		if (audioManager == null && context != null) {
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		return audioManager;
	}
	
	// Boosts the band level at low volume (loudness compensation), capped at the band level range
	private int computeBandLevel(int targetProgress, short band) {
		// Works on a 0-based scale where 0 is the lowest band level. Bands 4 and up use the factor
		// for band 1, and lower band indexes get the larger factor. Only volumes from 0 to 40
		// percent are boosted, and quieter tiers boost more. Example: at 35 percent, band 0 has
		// factor 11/144·√15+1 ≈ 1.296, so 1500 becomes 1943. Below 15 percent the band-0 factor is
		// 7/64·√70+1 ≈ 1.915.
		int level = targetProgress;
		short bandIndex = band;
		if (band >= 4) {
			bandIndex = 1;
		}
		if (volumePercent >= 0 && volumePercent <= 40) {
			if (volumePercent >= 30) {
				double parameter = 11.f / Math.pow(bandIndex+12,2);
				level = (int) ((parameter * Math.sqrt(15 - bandIndex) + 1)*targetProgress);
			} else if (volumePercent >= 15) {
				double parameter = 9.f / Math.pow(bandIndex+10,2);
				level = (int) ((parameter * Math.sqrt(32 - bandIndex) + 1)*targetProgress);
			} else {
				double parameter = 7.f / Math.pow(bandIndex+8,2);
				level = (int) ((parameter * Math.sqrt(70 - bandIndex) + 1)*targetProgress);
			}
		}
		// Capped at the full width of the range, for example 3000 when the levels run from -1500
		// to 1500.
		if (level > Math.abs(maxBandLevel - minBandLevel)) {
			level = Math.abs(maxBandLevel - minBandLevel);
		}
		DebugLog.debug(logTag,"getBandLevelByVolume band = "+band+"  targetProgress = " + level);
		return level;
	}
	
	/**
	 * With no bitrate list, returns the 128K default. Otherwise returns the last entry, unless the
	 * list contains the 320K one. Its only use is the download lookup in playMusic, which makes
	 * the same choice for the stream request but prepares without a bitrate when the list is
	 * empty.
	 */
	private String pickBitrate(Music music) {
		ArrayList<String> bitrates = music.bitrates;
		String bitrate = "MP3-128K-FTD";
		if (bitrates != null && bitrates.size() > 0) {
			bitrate = bitrates.get(bitrates.size() - 1);
			for (int i = 0; i < bitrates.size(); i++) {
				if (bitrates.get(i).equals("MP3-320K-FTD")) {
					bitrate = bitrates.get(i);
				}
			}
		} 
		return bitrate;
	}
	
	/**
	 * Sends a named Umeng event with the track name and singer. Callers pass a position in
	 * milliseconds, or -1 on prepare.
	 */
	private void reportEvent(Context context, String event, int value, String name, String singer) {
		if (context != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("music_name", name);
			map.put("music_singer", singer);
			MobclickAgent.onEventValue(context, event, map, value);
		}
	}
	
	/**
	 * Runs on the prepare executor. Order matters: the old player and its equalizer are released
	 * first, and the equalizer rebuild is queued 50 ms ahead so that it reads the new audio
	 * session. Listeners are attached before setDataSource and prepareAsync. A null path does
	 * nothing, and exceptions are only printed.
	 */
	private void startPlayback(MusicInfo musicInfo, String path) {
		try {
			if (path != null) {
				DebugLog.error(logTag, "doPlay MusicName = " + musicInfo.getMusicName());
				prepared = false;
				releasePlayer();
				mediaPlayer = new MediaPlayer();
				scheduleEqualizerUpdate();
				attachPlayerListeners();
				mediaPlayer.setDataSource(path);
				// Set before prepareAsync, so a message 1 that arrives meanwhile waits for
				// onPrepared or the 5 s timeout.
				preparing = true;
				mediaPlayer.prepareAsync();
				if (uiHandler != null) {
					uiHandler.removeMessages(8);
					Message msg = new Message();
					msg.what = 8;
					if (remoteSource) {
						msg.obj = 0;
					} else {
						msg.obj = 100;
					}
					uiHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Repeats the file check, because playMusic only calls this after the lookup. Otherwise it
	 * follows the same queuing path as playLocalMusic, with currentMusicInfo as the pending track.
	 */
	private void playDownloadEntry(DownloadEntry downloadEntry) {
		autoPlay = true;
		active = true;
		DebugLog.info(logTag, "playDownloadEntry");
		if (downloadEntry != null && 
				downloadEntry.getFullPath() != null && AppUtils.fileExists(downloadEntry.getFullPath())) {
			useStream = false;
			stopStreamPlayer();
			String path = downloadEntry.getFullPath();
			DebugLog.info(logTag, "playMusic name = " + downloadEntry.getFileName());
			DebugLog.info(logTag, "playMusic path = " + path);
			if (uiHandler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = currentMusicInfo;
				uiHandler.sendMessage(msg);
			}
			playPath = path;
			pendingMusicInfo = currentMusicInfo;
			eventHandler.removeMessages(1);
			eventHandler.sendEmptyMessage(1);
			eventHandler.removeMessages(2);
			eventHandler.sendEmptyMessageDelayed(2, 5 * 1000);
		}
	}
	
	/**
	 * A null entry gives 189, which can never equal the 200 that playMusic requires.
	 */
	private int downloadStatusOf(DownloadEntry downloadEntry) {
		return downloadEntry != null ? downloadEntry.getDownloadStatus() : 189;
	}
	
	private void releasePlayer() {
		try {
			if (mediaPlayer != null) {
				// The equalizer is created on this player's audio session, so it is released
				// before the player.
				if (equalizer != null) {
					equalizer.release();
					equalizer = null;
				}
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void stopStreamPlayer() {
		try {
			if (streamPlayer != null && streamPlayer.isPlaying()) {
				streamPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses whichever backend is playing. Unlike pause, it keeps autoPlay, and paused is set only
	 * if something was actually playing.
	 */
	private void pauseAll() {
		try {
			if (this.mediaPlayer != null) {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.pause();
					paused = true;
				}
			}
			if (streamPlayer != null && streamPlayer.isPlaying()) {
				streamPlayer.pause();
				paused = true;
			}
		} catch (Exception e) {
		}
	}
	
	private String currentMusicName() {
		return currentMusicInfo != null ? currentMusicInfo.getMusicName() : "";
	}
	
	private String currentMusicSinger() {
		return currentMusicInfo != null ? currentMusicInfo.getMusicSinger() : "";
	}
	
	public void stopDownload() {
		try {
			if (this.streamPlayer != null) {
				this.streamPlayer.stopDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Negative values are ignored, and nothing is applied unless isPlayingNow holds. Both backends
	 * get the value whichever one is active.
	 */
	public void setVolumeLevel(float volume) {
		try {
			if (volume >= 0) {
				if (this.mediaPlayer != null) {
					if (this.isPlayingNow()) {
						this.mediaPlayer.setVolume(volume	, volume);
					}
				} 
				if (this.streamPlayer != null) {
					if (this.isPlayingNow()) {
						this.streamPlayer.setVolume(volume, volume);
					}
				}
			} 
		} catch (Exception e) {
		}
	}
	
	public void seekTo(int position) {
		DebugLog.info(logTag, "seekTo = " + position);
		autoPlay = true;
		active = true;
		try {
			// Seeking to 0 or before a prepare is ignored; in stream mode the stream player must
			// also be prepared.
			if (prepared && position > 0) {
				if (this.streamPlayer != null && useStream) {
					if (this.streamPlayer.isPrepared()) {
						this.streamPlayer.seek(position);
					}
				} else {
					if (this.mediaPlayer != null) {
						this.mediaPlayer.seekTo(position);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setHandler(Handler handler) {
		this.uiHandler = handler;
	}
	
	public void playMusic(MusicInfo musicInfo) {
		// The switching event is reported with the outgoing track's position, before
		// currentMusicInfo is replaced.
		reportEvent(context, "music_switching", this.getCurrentPosition(), currentMusicName(), currentMusicSinger());
		autoPlay = true;
		active = true;
		currentMusicInfo = musicInfo;
		// musicInfo must not be null. A non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		music = currentMusicInfo.getMusic();
		DownloadEntry downloadEntry = null;
		if (music != null && music.mId != null) {
			downloadEntry = downloadManager.getDownloadEntryInfo(Long.parseLong(music.mId), pickBitrate(music), false);
		}
		// A finished download needs status 200 and a file that still exists; anything else falls
		// through to streaming.
		if (downloadEntry != null && downloadStatusOf(downloadEntry) == 200
				&& downloadEntry.getFullPath() != null && AppUtils.fileExists(downloadEntry.getFullPath())) {
			setStreamMode(false);
			playDownloadEntry(downloadEntry);
		} else if (music != null) {
			setStreamMode(true);
			prepared = false;
			releasePlayer();
			stopStreamPlayer();
			useStream = true;
			DebugLog.info(logTag, "playMusic music.name = " + music.mTitle);
			DebugLog.info(logTag, "playMusic music.mId = " + music.mId);
			ArrayList<String> bitrates = music.bitrates;
			if (bitrates != null && bitrates.size() > 0) {
				String bitrate = bitrates.get(bitrates.size() - 1);
				for (int i = 0; i < bitrates.size(); i++) {
					if (bitrates.get(i).equals("MP3-320K-FTD")) {
						bitrate = bitrates.get(i);
					}
				}
				DebugLog.info(logTag, "playMusic music.bitrate = " + bitrate);
				streamPlayer.prepare(Long.valueOf(music.mId), bitrate);
			} else {
				streamPlayer.prepare(Long.valueOf(music.mId));
			}
		}
		// Message 0 carries the new track. A downloaded track sends it twice, once here and once
		// in playDownloadEntry.
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = currentMusicInfo;
			uiHandler.sendMessage(msg);
		}
	}
	
	public void setStreamMode(boolean stream) {
		useStream = stream;
	}

	public void resume() {
		// Same network check as play, so when it blocks, play is never reached and no ramp starts.
		if (playPath == null || !AppUtils.fileExists(playPath)) {
			remoteSource = true;
			if (!AppUtils.isNetworkConnected(context) || !AppUtils.isWifiConnected(context)) {
				// A getMobilePlayChoice() of -1 shows the disconnect toast and 0 sends message 10.
				// Any other value lets playback continue without a connection.
				if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == -1) {
					Toast.makeText(context, context.getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
					if (uiHandler != null) {
						uiHandler.sendEmptyMessageDelayed(8, 500);
						uiHandler.sendEmptyMessage(22);
					}
					return;
				} else if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
					if (uiHandler != null) {
						uiHandler.removeMessages(10);
						Message msg = new Message();
						msg.what = 10;
						uiHandler.sendMessage(msg);
					}
					return;
				}
			}
		}
		// play may set the volume to 1 first; message 19 then drops it to the handler's stored
		// level and ramps it up. Removing message 13 cancels a pause still pending from
		// startFadeIn.
		active = true;
		play();
		volumeFading = true;
		eventHandler.removeMessages(13);
		eventHandler.removeMessages(19);
		eventHandler.sendEmptyMessage(19);
	}

	public void playLocalMusic(MusicInfo localMusic) {
		DebugLog.info(logTag, "playLocalMusic");
		reportEvent(context, "music_switching", this.getCurrentPosition(), currentMusicName(), currentMusicSinger());
		autoPlay = true;
		active = true;
		buffering = false;
		music = localMusic.getMusic();
		currentMusicInfo = localMusic;
		String path = null;
		// When the saved file exists, it is used only if it passes the burn-file check and the
		// download state is 2. Otherwise the URL is used, and a state of 2 on a file that fails
		// the check is reset to 0. remoteSource follows whether the saved file exists, not which
		// path is chosen.
		if (localMusic.getSavePath() != null && AppUtils.fileExists(localMusic.getSavePath())) {
			path = localMusic.getSavePath();
			File  aacFile = new File(path);
			if (!(aacFile != null && AppUtils.isValidBurnFile(aacFile))) {
				path = localMusic.getMusicUrl();
				if (localMusic.getDownloadState() == 2) {
					localMusic.setDownloadState(0);
				}
			} else {
				if (localMusic.getDownloadState() != 2) {
					path = localMusic.getMusicUrl();
				}
			}
			remoteSource = false;
		} else {
			remoteSource = true;
			path = localMusic.getMusicUrl();
		}
		// Paths of 10 characters or fewer are rejected with the deleted-song toast and nothing is
		// queued.
		if (localMusic == null || path == null || path.isEmpty() || path.length() <= 10) {
			Toast.makeText(context, context.getResources().getString(R.string.song_has_been_deleted), Toast.LENGTH_SHORT).show();
			return;
		}
		// Stops the stream and hands off to message 1, with a 5 s timeout as message 2 in case a
		// prepare is still running.
		useStream = false;
		stopStreamPlayer();
		DebugLog.info(logTag, "playMusic name = " + localMusic.getMusicName());
		DebugLog.info(logTag, "playMusic path = " + path);
		if (uiHandler != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = localMusic;
			uiHandler.sendMessage(msg);
		}
		playPath = path;
		pendingMusicInfo = localMusic;
		eventHandler.removeMessages(1);
		eventHandler.sendEmptyMessage(1);
		eventHandler.removeMessages(2);
		eventHandler.sendEmptyMessageDelayed(2, 5 * 1000);
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void play() {
		// When playPath is not a local file and there is no Wi-Fi, a choice of -1 shows the toast
		// and UI messages 8 and 22, 0 sends message 10, and any other value continues.
		if (playPath == null || !AppUtils.fileExists(playPath)) {
			remoteSource = true;
			if (!AppUtils.isNetworkConnected(context) || !AppUtils.isWifiConnected(context)) {
				if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == -1) {
					Toast.makeText(context, context.getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
					if (uiHandler != null) {
						uiHandler.sendEmptyMessageDelayed(8, 500);
						uiHandler.sendEmptyMessage(22);
					}
					return;
				} else if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
					if (uiHandler != null) {
						uiHandler.removeMessages(10);
						Message msg = new Message();
						msg.what = 10;
						uiHandler.sendMessage(msg);
					}
					return;
				}
			}
		}
		active = true;
		autoPlay = true;
		// Restarts only a player that is prepared and paused. Otherwise only autoPlay is raised,
		// so a prepare still running starts playback when it finishes.
		if (paused && prepared) {
			try {
				if (this.streamPlayer != null && useStream) {
					if (this.streamPlayer.isPrepared()) {
						this.streamPlayer.start();
						paused = false;
					}
				} else {
					if (this.mediaPlayer != null) {
						this.mediaPlayer.start();
						paused = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Takes effect only if something is now playing.
		setVolumeLevel(1.f);
	}
	
	public boolean isActive() {
		return active;
	}
	
	/**
	 * Ramps the volume down from at most 0.6, clears autoPlay so a finishing prepare stays paused,
	 * and pauses 1.5 s later through message 13.
	 */
	public void startFadeIn() {
		autoPlay = false;
		volumeFading = false;
		eventHandler.removeMessages(19);
		eventHandler.sendEmptyMessage(19);
		eventHandler.removeMessages(13);
		eventHandler.sendEmptyMessageDelayed(13, 1500);
	}

	/**
	 * Clears autoPlay, so a prepare still running ends paused instead of starting.
	 */
	public void pause() {
		try {
			autoPlay = false;
			if (this.mediaPlayer != null) {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.pause();
					paused = true;
				}
			} 
			if (streamPlayer != null && streamPlayer.isPlaying()) {
				streamPlayer.pause();
				paused = true;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stops without releasing and reports the position reached. prepared is left as it was, so
	 * isPrepared can stay true after this.
	 */
	public void stop() {
		try {
			active = false;
			reportEvent(context, "music_stop", this.getCurrentPosition(), currentMusicName(), currentMusicSinger());
			autoPlay = false;
			if (this.mediaPlayer != null) {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.stop();
				}
				paused = true;
			} 
			// The stream player is stopped whether or not it is playing.
			if (streamPlayer != null) {
				streamPlayer.stop();
				paused = true;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Frees both backends. After this, streamPlayer is null and stays null for this instance.
	 */
	public void release() {
		prepared = false;
		try {
			if (this.mediaPlayer != null) {
				if (this.mediaPlayer.isPlaying()) {
					this.mediaPlayer.stop();
				}
				if (equalizer != null) {
					equalizer.release();
					equalizer = null;
				}
				this.mediaPlayer.release();
				mediaPlayer = null;
				paused = true;
			}
			if (streamPlayer != null) {
				streamPlayer.stop();
				if (equalizer != null) {
					equalizer.release();
					equalizer = null;
				}
				streamPlayer.release();
				streamPlayer = null;
				paused = true;
			}
		} catch (Exception e) {
		}
		// Clears the buffering state and sends UI message 21, so the UI drops any buffering
		// indicator.
		if (uiHandler != null) {
			buffering = false;
			uiHandler.removeMessages(20);
			uiHandler.removeMessages(21);
			uiHandler.sendEmptyMessage(21);
		}
	}
	
	public int getDuration() {
		try {
			// In stream mode the stream's duration is returned whether or not it is prepared. In
			// file mode it is returned only once prepared; otherwise 0.
			if (streamPlayer != null && useStream) {
				return streamPlayer.duration();
			}
			if (prepared) {
				if (mediaPlayer != null) {
					return mediaPlayer.getDuration();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getCurrentPosition() {
		try {
			// As for the duration: in stream mode the stream player's position.
			if (streamPlayer != null && useStream) {
				return streamPlayer.position();
			}
			if (prepared) {
				if (mediaPlayer != null) {
					return mediaPlayer.getCurrentPosition();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Both checks require prepared, so a player still preparing or stopped counts as not playing.
	 */
	public boolean isPlayingNow() {
		try {
			if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
				return true;
			}
			if (streamPlayer != null && prepared && streamPlayer.isPlaying()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean isRemoteSource() {
		return remoteSource;
	}
	
	public boolean isPrepared() {
		return prepared;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	/**
	 * True only before any track has been requested.
	 */
	public boolean isIdle() {
		return currentMusicInfo == null && music == null;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void playPending() {
		// A null playPath skips the network check, and startPlayback then ignores the request.
		if (playPath != null && !AppUtils.fileExists(playPath)) {
			remoteSource = true;
			if (!AppUtils.isNetworkConnected(context) || !AppUtils.isWifiConnected(context)) {
				// With no network at all, the toast shows whatever getMobilePlayChoice() returns.
				if (!AppUtils.isNetworkConnected(context) || SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == -1) {
					Toast.makeText(context, context.getResources().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
					if (uiHandler != null) {
						uiHandler.sendEmptyMessageDelayed(8, 300);
						uiHandler.sendEmptyMessage(22);
					}
					return;
				} else if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
					if (uiHandler != null) {
						uiHandler.removeMessages(10);
						Message msg = new Message();
						msg.what = 10;
						uiHandler.sendMessage(msg);
					}
					return;
				}
			}
		}
		// The prepare runs off the handler thread, one call at a time on this player's own thread.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					startPlayback(pendingMusicInfo, playPath);
				} catch (Exception e) {
				}
				return null;
			}
		}.executeOnExecutor(prepareExecutor);
	}
	
	/**
	 * Rebuilds the equalizer on the current MediaPlayer's session from the saved settings; the
	 * stream player has none. Every exception is swallowed.
	 */
	public void applyEqualizer() {
		try {
			if (mediaPlayer != null) {
				refreshVolume();
				eqEnabled = AppUtils.isLoudnessCompensation(SmartHeadsetAppliaction.getInstance());
				if (equalizer != null) {
					equalizer.release();
					equalizer = null;
				}
				equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
				equalizer.setEnabled(true);
				minBandLevel = equalizer.getBandLevelRange()[0];
				EqualizerInfo equalizerInfo = EqualizerInfo.getEqualizerInfo(AppUtils.getEqualizerInfo(SmartHeadsetAppliaction.getInstance()));
				if (equalizerInfo != null) {
					// Saved presets from 0 to 99 are applied as presets. Any other value means
					// per-band levels stored on the 0-based scale. Example: with a minimum of
					// -1500, a stored 1500 is set as 0.
					if (equalizerInfo.getmPreset() >= 0 && equalizerInfo.getmPreset() < 100) {
						try {
							equalizer.usePreset((short)(equalizerInfo.getmPreset()));
						} catch (Exception e) {
						}				
					} else {
						Map<Integer, Integer> mBands = equalizerInfo.getmBands();
						if (mBands != null && mBands.size() > 0) {
							for (int band : mBands.keySet()) {
								equalizer.setBandLevel((short)band, (short)(mBands.get(band)+minBandLevel));
							}
						}
					}
				}
				// Loudness compensation moves each band to the 0-based scale, boosts it by volume,
				// then shifts it back. Example: in a -1500..1500 range, a flat band becomes 1500,
				// 1943 after boosting at 35 percent, and is set as 443.
				if (eqEnabled && equalizer.getNumberOfBands() > 0) {
					refreshVolume();
					maxBandLevel = equalizer.getBandLevelRange()[1];
					for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
						int bandLevel = equalizer.getBandLevel(i);
						bandLevel = bandLevel + (maxBandLevel - minBandLevel) / 2;
						bandLevel = computeBandLevel(bandLevel, i);
						bandLevel = bandLevel + minBandLevel;
						equalizer.setBandLevel(i, (short)bandLevel);
					}
				}
			}
		} catch (Exception e) {
		}
		
	}
	
	
	/**
	 * Rebuilds the equalizer only when loudness compensation is on and the stream volume has
	 * actually changed since the last read.
	 */
	public void onVolumeChanged() {
		eqEnabled = AppUtils.isLoudnessCompensation(SmartHeadsetAppliaction.getInstance());
		if (eqEnabled && getAudioManager() != null) {
			int streamVol = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (streamVolume != streamVol) {
				streamVolume = streamVol;
				scheduleEqualizerUpdate();
			}
		}
	}
	
	/**
	 * Each call replaces the pending rebuild, so a burst of calls produces one rebuild 50 ms after
	 * the last.
	 */
	public void scheduleEqualizerUpdate() {
		eventHandler.removeMessages(15);
		eventHandler.sendEmptyMessageDelayed(15, 50);
	}
	
	/**
	 * Set by the MediaPlayer buffering-start event. Cleared by the buffering-end events of either
	 * backend, by playLocalMusic and by release.
	 */
	public boolean isBuffering() {
		return buffering;
	}
}
