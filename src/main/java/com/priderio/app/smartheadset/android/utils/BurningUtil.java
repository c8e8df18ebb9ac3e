/*
 * Runs a timed burn-in session for the headset. It counts down seconds, 120 hours by default,
 * split into four phases, SHUJIN, HUOLUO, XIWU and DALEI, and each phase maps to a sound id that a
 * SoundPlayer plays while the count runs. BurnTimer fires every 333 ms on a Timer thread and posts
 * to BurnHandler on the handler's thread. The handler lowers remaining once per three ticks,
 * nudges it toward wall-clock time, switches sound at phase boundaries and calls completePlayback
 * at zero. The public start, pause, resume, stop and complete methods keep the playing, completed,
 * playable and started flags in step with audio focus, the rest and daily alarms and the delayed
 * notification refresh.
 */
package com.priderio.app.smartheadset.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.playaudio.PlaybackControl;
import com.priderio.app.smartheadset.android.playaudio.SoundPlayer;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.receivers.AlamrReceiver;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BurningUtil {
	/**
	 * Sound id of the current phase; -1 means none is chosen, and the start and resume paths skip
	 * playing sound while it is negative.
	 */
	private int soundId = -1;
	/**
	 * Used by loadRemaining to build the default countdown: 120 h, 0 min and 0 s give 432000
	 * seconds. After that the tick handler overwrites these three fields with the split of
	 * remaining.
	 */
	private int hours = 120;
	private int minutes = 0;
	private int seconds = 0;
	/**
	 * Seconds left of the whole session, counted down from the sum of all four phase durations;
	 * phase, sound, progress and notification text are all derived from this one value.
	 */
	private long remaining = -1;
	private boolean completed = false;
	private boolean playing = false;
	private BurnPlayer burnPlayer = new BurnPlayer();
	private BurnTimer burnTimer = new BurnTimer();
	private boolean started = false;
	/**
	 * Zero in either field disables correctRemaining; takeSnapshot sets both on start and resume,
	 * and resetSnapshot zeroes them on pause and stop.
	 */
	private long savedRemaining = 0;// 保存剩余时间
	private long savedTime = 0;// 保存剩余时间对应的系统时间
	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	/**
	 * Refreshes the notification on the thread that created this object. Only message 0 is used,
	 * and postNotificationUpdate replaces any pending one, so a burst of calls collapses into a
	 * single refresh.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				// The notification is rebuilt while playing, and also when not playing unless
				// NotificationBox.notificationType is 2.
				if (playing
						|| NotificationBox.notificationType != 2) {
					updateNotification();
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Total session length as loaded or set; sent as the value of the completion analytics event.
	 */
	private long duration;
	private PlaybackControl audioPlayer;
	private AlarmManager alarmManager;
	/**
	 * Wall-clock time of the pending rest-end alarm, or -1 when there is none; a positive value
	 * makes updateNotification show the rest text.
	 */
	private long restAlarmTime = -1;
	private boolean resting = false;
	private PwmService service;
	/**
	 * Cleared by stopPlayback, which the focus-loss path also uses; set again whenever playback
	 * starts or resumes.
	 */
	private boolean playable = true;
	private Visualizer.OnDataCaptureListener captureListener;
	private Toast toast;
	public BurningUtil(PwmService service) {
		DebugLog.debug("burning", " new BurningUtil ");
		this.service = service;
		// Rest alarms left over from an earlier run are dropped before the saved remaining time is
		// read.
		cancelAlarms();
		loadRemaining();
		audioManager = (AudioManager) service
				.getSystemService(Context.AUDIO_SERVICE);
		// Transient and permanent focus loss both remember whether sound was playing and then
		// stop. A later gain resumes only if it was, which also re-arms the two-hour rest alarm.
		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			boolean wasPlaying = false;

			@Override
			public void onAudioFocusChange(int aFocusChange) {
				DebugLog.debug("burning", "onAudioFocusChange focusChange = "
						+ aFocusChange);
				if (aFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					wasPlaying = playing;
					stopPlayback();
					postNotificationUpdate(300);
				} else if (aFocusChange == AudioManager.AUDIOFOCUS_GAIN) {
					if (wasPlaying) {
						resumePlaybackWithAlarm();
					}
					postNotificationUpdate(1000);
				} else if (aFocusChange == AudioManager.AUDIOFOCUS_LOSS) {
					wasPlaying = playing;
					stopPlayback();
					postNotificationUpdate(300);
				}
			}
		};

	}

	/**
	 * Static, with a weak owner reference, so queued tick messages hold no strong reference to
	 * BurningUtil; ticks that arrive after the owner is collected are ignored.
	 */
	private static class BurnHandler extends Handler {
		private WeakReference<BurningUtil> ownerRef;
		/**
		 * Counts 333 ms ticks; three of them make one second of countdown.
		 */
		int frameTicks = 0;
		/**
		 * Counts ticks toward the periodic sync: 90 ticks of 333 ms is about 30 seconds.
		 */
		int secondTicks = 0;
		public BurnHandler(BurningUtil aOwner) {
			ownerRef = new WeakReference<BurningUtil>(aOwner);
		}

		public void handleMessage(Message message) {
			BurningUtil owner = ownerRef.get();
			if (owner != null) {
				switch (message.what) {
				// Each tick comes from BurnTimer. While time is left the tick is counted; once
				// remaining is zero or below, the session is completed.
				case 1:
					if (owner.remaining > 0) {
						frameTicks++;
						secondTicks++;
						//约每30秒同步一次状态
						if (secondTicks >= (3 * 30)) {
							// About every 30 seconds, remaining and soundId are pushed to the app
							// state and the state is refreshed, separate from the per-second work
							// below.
							secondTicks = 0;
							owner.pushStateToService();
							owner.resetPlayer();
						}
						// Every third tick removes one second, clamps it at zero and seeks the
						// playback control to the new remaining value.
						if(frameTicks>=3){
							frameTicks = 0;
							owner.remaining--;
							if(owner.remaining < 0){
								owner.remaining = 0;
							}
							if (owner.audioPlayer != null) {
								owner.audioPlayer.seekTo(owner.remaining);
							}
							if (owner.remaining > 0) {
								// Splits remaining into h/m/s. For example, 3725 gives 1 h,
								// (3725-3600)/60 = 2 min and 3725-3600-120 = 5 s.
								owner.hours = (int) (owner.remaining / 3600);
								owner.minutes = (int) ((owner.remaining - owner.hours
										* 3600) / 60);
								owner.seconds = (int) (owner.remaining
										- owner.hours * 3600 - owner.minutes * 60);
								DebugLog.debug("burning", "handle time hours = "
										+ owner.hours);
								DebugLog.debug("burning",
										"handle time minutes = " + owner.minutes);
								DebugLog.debug("burning",
										"handle time seconds = " + owner.seconds);

								// Drift correction runs twice a minute, at :29 and :59, and each
								// call moves remaining by at most one second.
								if (owner.seconds == 29) {
									owner.correctRemaining();
								}
								if (owner.seconds == 59) {
									owner.correctRemaining();
									owner.postNotificationUpdate(300);
								} else if (owner.remaining < 60) {
									owner.postNotificationUpdate(300);
								}
								// Also refreshes every second during the last minute of the
								// current phase.
								owner.checkFinalMinute();
							} else {
								owner.postNotificationUpdate(300);
							}
							// Called every second so that the exact boundary values 24 h, 96 h and
							// 108 h are each seen as remaining passes them.
							owner.onPhaseChanged(owner.remaining);

							// 大雷阶段按时间交替切换音频
							if (owner.currentPhase() == DALEI) {
								// In DALEI the sound id flips every 30 minutes, so it is
								// recomputed each second and playback restarts when it changes.
								owner.checkPhaseChange();
							}
						}
					} else if (owner.remaining <= 0) {
						// Reached on the tick after remaining hits zero, or on the first tick if
						// the count was already zero or negative.
						if (owner.remaining < 0) {
							owner.remaining = 0;
						}
						// completePlayback stops BurnTimer and removes queued ticks, so no further
						// ticks follow.
						owner.completePlayback();
						if (owner.audioPlayer != null) {
							owner.audioPlayer.seekTo(owner.remaining);
							owner.postNotificationUpdate(300);
						}
					}

					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Wraps one SoundPlayer; each play builds a fresh player for the requested id once audio focus
	 * is granted.
	 */
	private class BurnPlayer {
		private SoundPlayer player;

		public BurnPlayer() {
			if (player == null) {
				player = new SoundPlayer();
			}
		}

		public void setCaptureListener(Visualizer.OnDataCaptureListener captureListener) {
			if (player != null) {
				player.setVisualizerListener(captureListener);
			}
		}

		/**
		 * Returns false without touching the current player when focus is denied. Otherwise the
		 * old player is released, which also pushes state, and a new SoundPlayer for aSoundId is
		 * started.
		 */
		public boolean playSound(int aSoundId) {
			boolean playing = false;
			if (getAudioFocus()) {
				if (player != null) {
					release();
					player = null;
				}
				if (player == null) {
					player = new SoundPlayer(aSoundId);
				} else {
					player.setSoundId(aSoundId);
				}
				// The capture listener stored on BurningUtil is attached to each new player,
				// because the previous player is discarded.
				setCaptureListener(captureListener);
				player.start();
				playing = true;
			}
			return playing;
		}

		public boolean startSound(int aSoundId) {
			return playSound(aSoundId);
		}

		public void setMuted(boolean setMuted) {
			if (player != null) {
				player.setVisualizerEnabled(setMuted);
			}
		}

		public void stopSound() {
			release();
		}

		/**
		 * State is pushed and the app state refreshed before stopping, so the saved remaining time
		 * matches the moment the sound stops.
		 */
		public void release() {
			pushStateToService();
			resetPlayer();
			if (player != null) {
				player.stopPlayback();
			}
		}
	}

	/**
	 * Drives the countdown with one Timer thread whose task posts message 1 to BurnHandler every
	 * 333 ms. Pausing keeps the task scheduled and only holds it back; stop cancels it.
	 */
	private class BurnTimer {
		private BurnHandler handler;
		private Timer timer;
		private final int intervalMillis = 333;
		private TimerTask task;
		/**
		 * Volatile because the caller's thread writes it and the Timer thread reads it.
		 */
		private volatile boolean paused = false;
		public BurnTimer() {
			handler = new BurnHandler(BurningUtil.this);
			timer = new Timer();
		}

		public void start() {
			paused = false;
			DebugLog.debug("burning", "startCount isPause = " + paused);
			// A task is created only once until stop; calling start while a task exists acts as
			// resume.
			if (task == null) {
				DebugLog.debug("burning", "startCount mTimerTask == null");
				task = new TimerTask() {
					@Override
					public void run() {
						try {
							// While paused, run keeps the Timer thread sleeping in 10 ms steps, so
							// no tick is posted and later runs wait behind this one.
							while (paused) {
								Thread.sleep(10);
							}
							// An unhandled earlier tick is removed first, so a slow handler thread
							// does not build up a backlog of ticks.
							handler.removeMessages(1);
							handler.obtainMessage(1).sendToTarget();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				timer.schedule(task, intervalMillis, intervalMillis);
				// This snapshot is the base that correctRemaining compares wall-clock time
				// against.
				takeSnapshot();
			} else {
				resume();
			}

		}
		public void resume() {
			DebugLog.debug("burning", "resumeCount isPause = " + paused);
			if (task != null) {
				paused = false;
				takeSnapshot();
			} else {
				start();
			}
		}

		public void pause() {
			if (task != null) {
				paused = true;
			}
			// Clearing the snapshot keeps the paused time from being counted as drift after
			// resume.
			resetSnapshot();
		}
		public void stop() {
			// Removing queued ticks and cancelling the task means the next start builds a new task
			// and snapshot.
			handler.removeMessages(1);
			if (task != null) {
				task.cancel();
				task = null;
			}
			resetSnapshot();
		}
	}

	/**
	 * 根据阶段和时间选择合适的音乐
	 */
	private int pickSoundId() {
		// SHUJIN uses 3, HUOLUO 1 and XIWU 7. In DALEI, remaining 1000 gives 1000/1800 = 0, which
		// is even, so the id is 7; remaining 3000 gives 1, which is odd, so the id stays 1.
		int id = 1;
		int phase = currentPhase();
		if (phase == SHUJIN) {
			id = 3;
		} else if (phase == HUOLUO) {
			id = 1;
		} else if (phase == XIWU) {
			id = 7;
		} else {
			if ((remaining / FLIP_INTERVAL_SECONDS) % 2 == 0) {
				id = 7;
			}
		}
		return id;
	}

	/**
	 * 格式化当前阶段剩余时间
	 */
	private String formatRemaining() {
		// Formats the time left in the current phase, not the whole session: 3725 s gives "1h
		// 2min", 45 s gives "45s", 60 s gives "0h 1min", and zero gives an empty string.
		String remainingFmt = "";
		long remainingTime = phaseRemainder(remaining);
		if (remainingTime > 0l) {
			int h = (int) (remainingTime / 3600);
			int m = (int) ((remainingTime - h * 3600) / 60);
			int s = (int) (remainingTime - h * 3600 - m * 60);
			
			if (m <= 0 && h<=0 && s > 0) {
				remainingFmt = s+"s";
			}else {
				remainingFmt = h + "h " + m + "min";
			}
		}
		return remainingFmt;
	}

	private void resetSnapshot() {
		savedRemaining = 0;
		savedTime = 0l;
	}

	private void takeSnapshot() {
		savedRemaining = remaining;
		savedTime = System.currentTimeMillis();
	}

	private void correctRemaining() {
		// Compares wall-clock seconds since the snapshot with how far remaining has fallen since
		// then, and moves remaining one second toward the clock.
		if (savedTime != 0 && savedRemaining != 0) {
			// 系统时间记录的时间差
			long timeGap = (System.currentTimeMillis() - savedTime) / 1000;
			// 剩余时间减少的时间
			long remainGap = (savedRemaining - remaining);
			// Only gaps between 20 s and 12 h that disagree by less than 10 s are corrected. For
			// example, with a snapshot of 1000, remaining now 945 and 60 s of clock time, the gaps
			// are 60 and 55, so remaining becomes 944.
			if (timeGap != remainGap && timeGap > 20 && timeGap < 12 * 3600
					&& Math.abs(timeGap - remainGap) < 10) {
				if (timeGap > remainGap) {
					remaining = remaining - 1;
				} else {
					remaining = remaining + 1;
				}
			}
		}

	}
	private void checkFinalMinute() {
		long remainingTime = phaseRemainder(remaining);
		if (remainingTime > 0l && remainingTime < 60l) {
			postNotificationUpdate(300);
		}

	}

	private void resetPlayer() {
		// Asks the application's app state to refresh everything it holds; called after state
		// pushes.
		SmartHeadsetAppliaction.getInstance().getAppState().refreshAll();
	}

	private void scheduleRestStartAlarm() {
		// Replaces any pending rest alarms with a single wake-up broadcast two hours (7200000 ms)
		// from now.
		cancelAlarms();
		Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.rest_start");
		// The cancel methods build the same action with request code 0, so they match this
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis()+7200000L);
		DebugLog.debug("setRestStartAlarm 2 * 3600 * 1000");
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				pendingIntent);
	}
	private AlarmManager getAlarmManager() {
		if(alarmManager == null){
			alarmManager = (AlarmManager) SmartHeadsetAppliaction
					.getInstance().getSystemService(Context.ALARM_SERVICE);
		}
		return alarmManager;
	}

	private void cancelRestStartAlarm() {
		Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.rest_start");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		getAlarmManager().cancel(pendingIntent);
	}

	private void cancelRestEndAlarm() {
		Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.rest_end");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		getAlarmManager().cancel(pendingIntent);
	}

	// 取消重复式闹钟
	private void cancelRepeatingAlarm() {
		Intent intent = new Intent(SmartHeadsetAppliaction.getInstance(),
				AlamrReceiver.class);
		intent.setAction("repeating");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		getAlarmManager().cancel(pendingIntent);
	}


	private void scheduleRepeatingAlarm() {
		// Runs only when AppUtils.isBurnClockSetting is false: it cancels the previous alarm and
		// sets a single wake-up alarm to AlamrReceiver one calendar day ahead.
		if(!AppUtils.isBurnClockSetting(service))
		{
			cancelRepeatingAlarm();
			Intent intent = new Intent(SmartHeadsetAppliaction.getInstance(),
					AlamrReceiver.class);
			intent.setAction("repeating");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.DATE, 1);
			getAlarmManager().set(
					AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					pendingIntent);
		}
	}

	/**
	 * Phase ids in countdown order: the session starts in SHUJIN and ends in DALEI, and
	 * updateNotification shows id+1 of 4.
	 */
	private static final int SHUJIN =0;
	private static final int HUOLUO =1;
	private static final int XIWU =2;
	private static final int DALEI =3;
	/**
	 * Durations in seconds; together 12+12+72+24 = 120 hours, which matches the default countdown.
	 */
	private static final int SHUJIN_DURATION =12 * 3600;
	private static final int HUOLUO_DURATION =12 * 3600;
	private static final int XIWU_DURATION =72 * 3600;
	private static final int DALEI_DURATION =24 * 3600;
	private static final int FLIP_INTERVAL_SECONDS = 30 * 60;
	
	/**
	 * Maps remaining seconds to a phase, counting from the end: up to 24 h is DALEI, up to 96 h
	 * XIWU, up to 108 h HUOLUO, and anything above is SHUJIN. Zero or negative values count as
	 * DALEI.
	 */
	public static int phaseForRemaining(long aRemaining) {
        long xiwuDuration = XIWU_DURATION;
        long huoluoDuration = HUOLUO_DURATION;
        long daleiDuration = DALEI_DURATION;
        if (aRemaining <= daleiDuration) {
            return DALEI;
        } else if (aRemaining <= (xiwuDuration + daleiDuration)) {
            return XIWU;
        } else if (aRemaining <= (huoluoDuration + xiwuDuration + daleiDuration)) {
            return HUOLUO;
        } else {
            return SHUJIN;
        }
	}

	private  void showToast(Context context, int resId, int duration) {
		// Cancels the previous toast so repeated messages replace each other rather than queue,
		// then shows the new one at the top, 100 px down.
		if(toast != null){
			toast.cancel();
		}
		toast = Toast.makeText(context, resId,
				duration);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
		toast.show();
	}
   private void reportBurnEvent(Context context, String eventId,long value, String model) {
		// Sends an analytics event with the sound id as the burn_model attribute and the value
		// cast to int; nothing is sent without a context.
		if (context != null) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("burn_model", model);
			MobclickAgent.onEventValue(context, eventId,map, (int) value);
		}
    }
   public  static long phaseRemainder(long aRemaining) {
        // Time left in the current phase. For example, 100 h (360000 s) lies between 96 h and 108
        // h, so 96 h is subtracted, leaving 14400 s; negative input returns 0.
        if (aRemaining > DALEI_DURATION) {
            if (aRemaining <= (DALEI_DURATION + XIWU_DURATION)) {
                aRemaining -= DALEI_DURATION;
            } else if (aRemaining <= (DALEI_DURATION + XIWU_DURATION + HUOLUO_DURATION)) {
                aRemaining -= (DALEI_DURATION + XIWU_DURATION);
            } else {
                aRemaining -= (DALEI_DURATION + XIWU_DURATION + HUOLUO_DURATION);
            }
        }
        return aRemaining >= 0 ? aRemaining : 0;
	}
    private void onPhaseChanged(long aRemaining) {
		int curPhase = -1;
		// Acts only when remaining equals a boundary exactly. Pause then resume restarts the sound
		// with the new phase id, and a phase_changed local broadcast is sent.
		if (aRemaining == DALEI_DURATION) {
			curPhase = DALEI;
		} else if (aRemaining == XIWU_DURATION + DALEI_DURATION) {
			curPhase = XIWU;
		} else if (aRemaining == XIWU_DURATION + DALEI_DURATION
				+ HUOLUO_DURATION) {
			curPhase = HUOLUO;
		}
		if (curPhase >= 0) {
			soundId = pickSoundId();
			pausePlayback();
			resumePlayback();
			Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.phase_changed");
			SmartHeadsetAppliaction.getInstance().sendLocalBroadcast(intent);
		}
	}

	public void startRestTimer() {
		// Starts a 20-minute (1200000 ms) rest: earlier rest alarms are cancelled, a rest_end
		// wake-up is set, and its time is kept so the notification shows the rest text.
		cancelAlarms();
		playable = true;
		Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.rest_end");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SmartHeadsetAppliaction.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis()+1200000L);
		restAlarmTime = calendar.getTimeInMillis();
		DebugLog.debug("setRestStartAlarm 20 * 60 * 1000");
		getAlarmManager().set(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), pendingIntent);
		updateNotification();
	}

	public long getRestAlarmTime() {
		return restAlarmTime;
	}

	public void cancelAlarms() {
		restAlarmTime = -1;
		cancelRestStartAlarm();
		cancelRestEndAlarm();
	}

	public boolean isPlayable() {
		return playable;
	}

	public boolean isResting() {
		return resting;
	}
	public int currentPhase() {
		int phase = -1;
		// Uses the same thresholds as phaseForRemaining, applied to the current remaining.
		if (remaining <= DALEI_DURATION) {
			phase = DALEI;
		} else if (remaining <= (DALEI_DURATION + XIWU_DURATION)) {
			phase = XIWU;
		} else if (remaining <= (DALEI_DURATION + XIWU_DURATION
				+ HUOLUO_DURATION)) {
			phase = HUOLUO;
		} else if (remaining >= 0) {
			phase = SHUJIN;
		}
		return phase;
	}
	public void refreshPhaseSound(int phase) {
		// Recomputes the sound id from remaining and publishes it without restarting playback.
		soundId = pickSoundId();
		pushStateToService();
	}

	public void setCaptureListener(Visualizer.OnDataCaptureListener listener) {
		this.captureListener = listener;
	}


	public void setAudioPlayer(PlaybackControl player) {
		audioPlayer = player;
		postNotificationUpdate(300);
	}

	public void updateNotificationText (String title,String text) {
		DebugLog.debug("burning", "updateNotification burning 0");
		// Shown only after a start or resume has set started; the playing flag is passed on to
		// NotificationBox.
		if (started ) {
			NotificationBox.getInstance(service).showBurningNotification(title, text, playing);
		}
	}

	public void setCompleted(boolean completed) {
		this.completed  = completed;
	}
	public void pausePlayback() {
		DebugLog.debug("burning", "BurningUtil pausePlayAudio soundId = "
				+ soundId);
		pushStateToService();
		// Acts only on a running, unfinished session: the sound is released, the timer paused and
		// the playback control started, while alarms and playable stay as they are.
		if (playing && !completed) {
			playing = false;
			burnPlayer.release();
			burnTimer.pause();
			if (audioPlayer != null) {
				audioPlayer.start();
			}
		}
		postNotificationUpdate(300);
	}

	public void setMuted(boolean setMuted) {
		if (burnPlayer != null) {
			burnPlayer.setMuted(setMuted);
		}
	}
	public void resumePlayback() {
		DebugLog.debug("burning", "BurningUtil resumePlayAudio soundId = "
				+ soundId);
		DebugLog.debug("burning", "BurningUtil resumePlayAudio isOver = "
				+ completed);
		DebugLog.debug("burning",
				"BurningUtil resumePlayAudio isPlay = " + playing);
		started = true;
		playable = true;
		// Sound restarts only when it is stopped, not completed and an id is set. It needs a
		// connected headset and audio focus; otherwise a toast is shown and playing stays false.
		// Unlike resumePlaybackWithAlarm, this does not re-arm the rest alarm.
		if (!playing && !completed && soundId >= 0) {
			if (service.isHeadsetConnected()) {
				boolean isPlaying = burnPlayer.startSound(soundId);
				if (isPlaying) {
					playing = true;
					burnTimer.resume();
				} else {
					playing = false;
					showToast(service, R.string.get_focus_exception,
							Toast.LENGTH_SHORT);
				}
				if (audioPlayer != null) {
					// The playback control is muted exactly when the burn sound started.
					audioPlayer.setMuted(isPlaying);
				}
			} else
			{
				showToast(service, R.string.no_headphone_exception,
						Toast.LENGTH_SHORT);
			}
		}
		postNotificationUpdate(300);
	}

	public void setRemainingTime(long aRemaining) {
		remaining = aRemaining;
		// The value also becomes the duration reported when the session completes.
		setDuration(remaining);
	}

	public void setStarted(boolean started) {
		this.started = started;
	}
	public int getProgressPercent() {
		// Percent of the current phase already elapsed, computed as 100 - left*100/phase length.
		// For example, 4 h left of HUOLUO's 12 h gives 100 - 33 = 67.
		int percent = 1;
		if (remaining <= DALEI_DURATION) {
			percent = (int) (100 - (phaseRemainder(remaining) * 100l / (DALEI_DURATION)));
		} else if (remaining <= (DALEI_DURATION + XIWU_DURATION)) {
			percent = (int) (100 - (phaseRemainder(remaining) * 100l / (XIWU_DURATION)));
		} else if (remaining <= (DALEI_DURATION + XIWU_DURATION
				+ HUOLUO_DURATION)) {
			percent = (int) (100 - (phaseRemainder(remaining) * 100l / (HUOLUO_DURATION)));
		} else {
			percent = (int) (100 - (phaseRemainder(remaining) * 100l / (SHUJIN_DURATION)));
		}

		return percent;

	}
	public void setDuration(long totalTime) {
		this.duration = totalTime;
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
	}
	public void stopPlayback() {
		DebugLog.debug("burning", "BurningUtil pausePlayAudio soundId = "
				+ soundId);
		// Unlike pausePlayback, this also marks the session unplayable and not resting, starts the
		// playback control even when nothing was playing, and swaps the rest alarms for the daily
		// one.
		playable = false;
		resting = false;
		pushStateToService();
		if (playing && !completed) {
			playing = false;
			burnPlayer.release();
			burnTimer.pause();
		}
		if (audioPlayer != null) {
			audioPlayer.start();
		}
		cancelAlarms();
		scheduleRepeatingAlarm();
		postNotificationUpdate(300);
	}
	public void postNotificationUpdate(long delayMilis) {
		DebugLog.debug("burning", "handleUpdateNotification delayMillis"
				+ delayMilis);
		if (handler != null) {
			// A pending refresh is dropped and a new one posted, so only the last call's delay
			// counts.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delayMilis);
		}
	}

	public void setResting(boolean resting) {
		this.resting = resting;
	}
	private void loadRemaining() {
		// Reads the saved remaining time; a stored value of zero or less falls back to 120 h,
		// which is 432000 s.
		remaining = AppUtils.getBurnTime2(service);
		if (remaining <= 0) {
			remaining = hours * 3600 + minutes * 60 + seconds;
		}
		setDuration(remaining);
	}
	public void changeModel() {
		DebugLog.debug("burning", "BurningUtil changeModelPlay");
		pushStateToService();
		// A running session is paused and resumed, so the current sound id takes effect and the
		// rest alarm is re-armed; a stopped session only has its state pushed.
		if (playing) {
			pauseAndCancelAlarms();
			resumePlaybackWithAlarm();
		}
		postNotificationUpdate(300);
	}
	public void pauseCount() {
		pushStateToService();
		DebugLog.debug("burning", "BurningUtil pauseCount");
		// Stops only the countdown and marks the session not playing; the sound and alarms are
		// left unchanged.
		burnTimer.pause();
		playing = false;
		postNotificationUpdate(300);
	}
	public void restartPlayback() {
		DebugLog.debug("burning", "BurningUtil reStartPlay");
		started = true;
		playable = true;
		burnPlayer.stopSound();
		// Stopping the timer discards its task, so startPlayback begins with a fresh task and
		// snapshot.
		burnTimer.stop();
		startPlayback();
		postNotificationUpdate(300);
	}
	public void startPlayback() {
		DebugLog.debug("burning", "BurningUtil startPlayAudio soundId = "
				+ soundId);
		started = true;
		playable = true;
		completed = false;
		// The timer starts before the headset and focus checks, and is paused again if either
		// check fails.
		burnTimer.start();
		if (service.isHeadsetConnected()) {
			if (soundId >= 0) {
				boolean isPlaying = burnPlayer.playSound(soundId);
				if (isPlaying) {
					playing = true;
				} else {
					burnTimer.pause();
					playing = false;
					ToastUtils.show(R.string.get_focus_exception);
				}
				if (audioPlayer != null) {
					// Looping on the playback control follows whether the burn sound started.
					audioPlayer.setLooping(isPlaying);
				}
				// Runs whenever a sound id is set and a headset is connected.
				scheduleRestStartAlarm();
			}
		} else
		{
			burnTimer.pause();
			playing = false;
			showToast(service, R.string.no_headphone_exception,
					Toast.LENGTH_SHORT);
		}
		postNotificationUpdate(300);
	}
	public void pauseAndCancelAlarms() {
		DebugLog.debug("burning", "BurningUtil pausePlayAudio soundId = "
				+ soundId);
		pushStateToService();
		if (playing && !completed) {
			playing = false;
			burnPlayer.release();
			burnTimer.pause();
			if (audioPlayer != null) {
				audioPlayer.start();
			}
		}
		cancelAlarms();
		scheduleRepeatingAlarm();
		postNotificationUpdate(300);
	}
	public void resumePlaybackWithAlarm() {
		DebugLog.debug("burning", "BurningUtil resumePlayAudio soundId = "
				+ soundId);
		DebugLog.debug("burning", "BurningUtil resumePlayAudio isOver = "
				+ completed);
		DebugLog.debug("burning",
				"BurningUtil resumePlayAudio isPlay = " + playing);
		started = true;
		playable = true;
		if (!playing && !completed && soundId >= 0) {
			if (service.isHeadsetConnected()) {
				boolean isPlaying = burnPlayer.startSound(soundId);
				if (isPlaying) {
					playing = true;
					burnTimer.resume();
				} else {
					playing = false;
					showToast(service, R.string.get_focus_exception,
							Toast.LENGTH_SHORT);
				}
				if (audioPlayer != null) {
					audioPlayer.setMuted(isPlaying);
				}
				scheduleRestStartAlarm();
			} else
			{
				showToast(service, R.string.no_headphone_exception,
						Toast.LENGTH_SHORT);
			}
		}
		postNotificationUpdate(300);
	}
	public void completePlayback() {
		DebugLog.debug("burning", "BurningUtil completePlayAudio ");
		playing = false;
		// Marks the session done, which makes later pause and resume calls do nothing until
		// startPlayback clears the flag. It also reports completion, gives up audio focus and
		// stops the playback control.
		completed = true;
		reportBurnEvent(service, "burning_over", getDuration(), "" + soundId);
		burnPlayer.stopSound();
		burnTimer.stop();
		audioManager.abandonAudioFocus(focusListener);
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		cancelAlarms();
		scheduleRepeatingAlarm();
		showToast(service, R.string.headset_now_is_good_to_go,
				Toast.LENGTH_SHORT);
		postNotificationUpdate(300);
	}
	public void overPlayback() {
		DebugLog.debug("burning", "BurningUtil overPlayAudio ");
		// Sound and timer are stopped only for a completed session, but the sound id is always
		// cleared and the rest alarms always give way to the daily one.
		if (completed) {
			playing = false;
			burnPlayer.stopSound();
			burnTimer.stop();
			if (audioPlayer != null) {
				audioPlayer.pause();
			}
		}
		soundId = -1;
		cancelAlarms();
		scheduleRepeatingAlarm();
		postNotificationUpdate(300);
	}
	public void stopAndReset() {
		DebugLog.debug("burning", "BurningUtil pausePlayAudio soundId = "
				+ soundId);
		pushStateToService();
		// Stops unconditionally: it ends sound and timer, gives up focus, pauses the playback
		// control and clears the sound id, so resume calls do nothing until a new id is set.
		playing = false;
		burnPlayer.stopSound();
		burnTimer.stop();
		audioManager.abandonAudioFocus(focusListener);
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
		soundId = -1;
		cancelAlarms();
		scheduleRepeatingAlarm();
		postNotificationUpdate(300);
	}
	public boolean isCompleted() {
		return completed;
	}
	public boolean isPlaying() {
		return playing;
	}
	public long getRemainingTime() {
		return remaining;
	}

	public int getSoundId() {
		return soundId;
	}

	public void setSoundId(int soundId) {
		this.soundId = soundId;
	}

	public void changeSound() {
		DebugLog.debug("burning", "BurningUtil changeSound ");
		soundId = pickSoundId();
		pushStateToService();
	}
	public void checkPhaseChange() {
		// Called each second during DALEI. When the half-hour flip changes the id, playback
		// restarts with the new id, phase_changed is broadcast and the id is published.
		int newId = pickSoundId();
		if (soundId != newId) {
			soundId = newId;
			pausePlayback();
			resumePlayback();
			Intent intent = new Intent("com.priderio.app.smartheadset.android.burn.phase_changed");
			SmartHeadsetAppliaction.getInstance().sendLocalBroadcast(intent);
			pushStateToService();
		}
	}

	public boolean getAudioFocus() {
		if (audioManager == null) {
			audioManager = (AudioManager) service
					.getSystemService(Context.AUDIO_SERVICE);
		}
		// Requests lasting music-stream focus with the shared listener, which then receives later
		// focus changes; when focus is granted, a notification refresh is scheduled one second
		// later.
		int result = audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		DebugLog.debug("burning", "getAudioFocus result = " + result);
		boolean hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if (hasFocus) {
			postNotificationUpdate(1000);
		}
		return hasFocus;
	}

	public long getDuration() {
		return duration;
	}
	public void removeUpdates() {
		if (handler != null) {
			handler.removeMessages(0);
		}
	}
	public void updateNotification() {
		DebugLog.debug("burning", "updateNotification burning 1");
		// The title is the phase name plus its position (the XIWU phase shows 3/4). The content is
		// the phase name, the remaining label and formatRemaining, which a finished countdown or a
		// pending rest alarm overrides.
		if (started) {
			String burnTitle = "";
			String burnContent = "";
			String phaseName = "";
			switch (currentPhase()) {
			case SHUJIN:
				phaseName = service.getString(R.string.shujin);
				break;
			case HUOLUO:
				phaseName = service.getString(R.string.huoluo);
				break;
			case XIWU:
				phaseName = service.getString(R.string.xiwu);
				break;
			case DALEI:
				phaseName = service.getString(R.string.dalei);
				break;
			default:
				break;
			}
			if(phaseName != null && !phaseName.isEmpty()){
				burnTitle = phaseName+"("+(currentPhase()+1)+"/4)";
				burnContent = phaseName + service.getString(R.string.remaining) + formatRemaining();
			}
			if (remaining <= 0) {
				burnTitle = service.getString(R.string.app_name);
				burnContent = service.getResources().getString(
						R.string.noti_burn_complete);
			}
			else if(restAlarmTime > 0)
			{
				burnContent = service.getString(R.string.burning_rest_tv);
			}
			updateNotificationText(burnTitle, burnContent);
		}
	}

	public void pushStateToService() {
		// Copies remaining and soundId into the application's app state; callers run this before
		// changing playback so the saved state matches the moment of the change.
		SmartHeadsetAppliaction.getInstance().getAppState().setBurnTime(getRemainingTime());
		SmartHeadsetAppliaction.getInstance().getAppState().setBurnType(getSoundId());
	}
}
