/*
 * Drives the one-key burn screen. It takes a PwmService from the hosting BurningActivity, lets the
 * user start, pause, resume and stop a burn session, and mirrors the service's playback, phase,
 * rest and timing state into the views. Start clicks run a three-step countdown through
 * BurnHandler messages before onBurnButtonClick calls the service, and the service reports back
 * through the PlaybackControl listener and local broadcasts. The shared fields mBurnModel
 * (negative while idle), playing and startPending decide which UI is shown (idle, playing or rest)
 * and what a click does. Receivers are registered in onActivityCreated and removed in onDestroy,
 * and the service's burn phase picks both the sound model and the music-stream volume.
 */
package com.priderio.app.smartheadset.android.burning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.AddBurnActivity;
import com.priderio.app.smartheadset.android.activities.AlarmSettingActivity;
import com.priderio.app.smartheadset.android.activities.BurningActivity;
import com.priderio.app.smartheadset.android.activities.SupportingActivity;
import com.priderio.app.smartheadset.android.anim.LightRedAnimation;
import com.priderio.app.smartheadset.android.anim.StraightLightRedAnimation;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.playaudio.PlaybackControl;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.BurningUtil;
import com.priderio.app.smartheadset.android.utils.DelayedMessage;
import com.priderio.app.smartheadset.android.utils.PreferenceStore;
import com.priderio.app.smartheadset.android.view.BurnProgressView;
import com.priderio.app.smartheadset.android.view.BatteryCircleProgressBar;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.TimePickerDialog;
import com.priderio.app.smartheadset.android.view.SpectrumView;
import com.priderio.app.smartheadset.android.view.StrokeTextView;
import com.priderio.app.smartheadset.android.view.TranlateXLoopView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Obtained through getInstance. The host must be a BurningActivity, because getActivity() is cast
 * to that type in several places and its pwmService field and destroyed flag are read directly.
 */
public class OnekeyBurningFragment extends Fragment {
    private TranlateXLoopView mWaveView;
    private BatteryCircleProgressBar mProgressCircle;
    private StrokeTextView mShimmerText;
    private StrokeTextView mRestTimeText;
    private ImageView mBurnButton;
    private LinearLayout mPathLayout;
    private LinearLayout mBurningTimeLayout;
    private LinearLayout mBurnModelLayout;
    private LinearLayout mBurnStopLayout;
    private LinearLayout mTimeSettingLayout;
    private LinearLayout mBurnFaqLayout;
    private LinearLayout mBurnClockLayout;
    private TextView mBurningModelText;
    private StrokeTextView mVolumeText;
    private StrokeTextView mBurnTimeText;
    private StrokeTextView mTimeRemainingText;
    private BurnProgressView mBurnProgressView;
    private LinearLayout mHeadsetSwitchLayout;
    private TextView mHeadsetSwitchText;
    private ImageView mBurningStopButton;
    private ImageView mBurningModelButton;
    private ImageView mBurnTimeSettingButton;
    private ImageView mLayBase;
    private ImageView mBurnFaqButton;
    private ImageView mBurnClockButton;
    private TranslateAnimation mTranslateAnim;
    private LightRedAnimation mLightRedAnimation;
    private StraightLightRedAnimation mStraightLightRedAnimation;
    /**
     * Built when the field is initialised, so messages can be posted before any view exists.
     * BurnHandler holds this fragment only weakly and drops messages once the fragment or its
     * activity is marked destroyed.
     */
    private BurnHandler mHandler = new BurnHandler(this);
    /**
     * Negative means no session is shown. Otherwise it holds one of the BurningType codes.
     * onBurnButtonClick, updateModelUi, bindService, refreshUiState and dbUpdateReceiver all
     * branch on its sign.
     */
    private int mBurnModel = -1;
    /**
     * mHours, mMinutes and mSeconds hold the last remaining time that updateTime split up. The
     * time-picker dismiss handler also overwrites them with the picked duration before converting
     * it to seconds.
     */
    private int mHours = 0;
    private int mMinutes = 0;
    private int mSeconds = 0;
    /**
     * Cached music-stream maximum and current level. Every percentage shown is current * 100 / max
     * in integer arithmetic, so with a maximum of 15 a level of 7 shows as 46%.
     */
    private int mMaxVolume = 0;
    private int mCurrentVolume = 0;
    /**
     * Set in onPause and cleared in onResume. While it is true, showPlayingUi returns before
     * starting any wave and the FFT listener ignores captured data.
     */
    private boolean paused = false;
    /**
     * The fragment's own idea of whether audio runs. It is toggled by burn-button clicks and
     * overwritten by the PlaybackControl callbacks and updateModelUi. A click with playing true
     * routes to a pause, and a click with playing false starts the countdown.
     */
    private boolean playing = false;
    /**
     * True from a start click until MSG_WHAT_COUNTDOWN_END runs. While it is set, further
     * burn-button clicks outside rest do nothing, and the countdown steps only draw while it stays
     * true.
     */
    private boolean startPending = false;
    /**
     * Stays null until bindService copies it from the host activity. Almost every UI method checks
     * it for null first, except startBurn, which dereferences it directly.
     */
    public PwmService mService;
    private PlaybackControl mPlayAudioListener;
    private AudioManager audioManager;
    private SpectrumView spectrumView;
    private View faqView;
    protected LocalBroadcastManager broadcastManager;
    /**
     * Handles the app's local volume-change broadcast. It refreshes the percentage label and warns
     * once each time the level rises across 65% from below.
     */
    private BroadcastReceiver volumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (audioManager != null) {
                // The percentage before this change. It must be computed from the old
                // mCurrentVolume before the new level is read below.
                int preCutVolume = 0;
                if (mMaxVolume <= 0) {
                    mMaxVolume = audioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                if (mMaxVolume > 0) {
                    preCutVolume = mCurrentVolume * 100 / mMaxVolume;
                }
                mCurrentVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mVolumeText != null && mMaxVolume > 0 && getActivity() != null) {
                    mVolumeText.setText(getResources().getString(R.string.burn_volume)
                            + mCurrentVolume * 100 / mMaxVolume + "%");
                }
                // Fires only on an upward crossing. With a maximum of 15, going from 9 (60%) to 10
                // (66%) shows the toast, while going from 10 to 11 (73%) does not, because the
                // previous value was already at least 65.
                if (mMaxVolume > 0 && mCurrentVolume * 100 / mMaxVolume >= 65
                        && preCutVolume < 65) {
                    showToast(
                            getActivity(),
                            getActivity().getResources()
                                    .getString(
                                            R.string.burning_volume_warn),
                            Toast.LENGTH_LONG);

                }
            }
        }
    };

    private BurningActivity activity;

    /**
     * Sent once the burn service connects. It refreshes the activity reference and runs
     * bindService, which only initialises the UI if no session is shown yet (mBurnModel < 0).
     */
    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (getActivity() != null) {
                activity = (BurningActivity) getActivity();
                bindService();
            }
        }
    };
    /**
     * Registered for both the next-button and play-button actions, but it only acts on the
     * play-button one, and only while the service reports a connected headset. In that case it
     * calls startBurn without touching playback.
     */
    private BroadcastReceiver nextPlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }
            if (mService != null && mService.isHeadsetConnected()) {
                if ("com.priderio.app.smartheadset.android.burn.playbtn.onclick".equals(action)) {
                    startBurn();
                }
            }

        }
    };
    /**
     * Matches on the "received_data" extra rather than on the intent action, because the filter is
     * a generic handle_message action shared with other senders.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedData = intent
                    .getStringExtra("received_data");
            if (receivedData == null || receivedData.isEmpty()) {
                return;
            }
            if ("com.priderio.app.smartheadset.android.burn.stop.onclick".equals(receivedData)) {
                // The idle animation is started first. showIdleUi then posts
                // MSG_WHAT_START_ANIMATION, and the handler skips starting it again because it is
                // already visible and repeating.
                startLightRedAnimation();
                mBurnModel = -1;
                showIdleUi();
            }

        }
    };
    /**
     * The pending title refresh is removed before posting so that only one runs. The music volume
     * is re-applied for the new phase and the wave view is switched to the new phase's model.
     */
    private final BroadcastReceiver phaseChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedData = intent.getAction();
            if (receivedData == null || receivedData.isEmpty()) {
                return;
            }
            if ("com.priderio.app.smartheadset.android.burn.phase_changed".equals(receivedData)) {
                mHandler.removeMessages(MSG_WHAT_PHASE_CHANGED);
                mHandler.sendEmptyMessage(MSG_WHAT_PHASE_CHANGED);
                applyVolume();
                refreshWaveView();
            }

        }
    };
    /**
     * A headset-off broadcast stops playback and returns to the idle UI. A headset-on broadcast is
     * matched but leaves the state unchanged.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedData = intent.getAction();
            if (receivedData == null || receivedData.isEmpty()) {
                return;
            }
            if ("com.priderio.app.smartheadset.android.headset.off".equals(receivedData)) {
                stopBurnState();
            } else if ("com.priderio.app.smartheadset.android.headset.on".equals(receivedData)) {
            }
        }
    };

    /**
     * Message codes for BurnHandler. Senders usually remove any pending message of the same code
     * before posting, so at most one of each type is queued.
     */
    private static final int MSG_WHAT_START_ANIMATION = 6;
    private static final int MSG_WHAT_ALARM = 8;
    private static final int MSG_WHAT_COUNTDOWN_END = 9;
    private static final int MSG_WHAT_PHASE_CHANGED = 10;
    private static final int MSG_WHAT_SHOW_COUNTDOWN = 11;
    private static final int MSG_WHAT_COUNT_DOWN = 12;
    private static final int MSG_WHAT_SHOW_REST = 13;
    private static final int MSG_WHAT_START_REST_ANIMATION = 14;
    /**
     * Holds the most recent instance created by getInstance. Each call replaces it.
     */
    private static OnekeyBurningFragment fragment = null;

    /**
     * The models the model button can cycle through. updateModelList rebuilds it with exactly one
     * entry matching the current phase.
     */
    private List<Integer> modelList = new ArrayList<Integer>();

    /**
     * Set at the start of onDestroy and cleared in onActivityCreated. BurnHandler ignores every
     * message while it is true.
     */
    private boolean destroyed = false;
    private Toast toast;
    private Toast centeredToast;

    /**
     * Each call makes a fresh fragment. Nothing is reused from the previous static instance.
     */
    public static OnekeyBurningFragment getInstance() {
        fragment = new OnekeyBurningFragment();
        return fragment;
    }

    /**
     * Passes the amplitude from the FFT listener to the spectrum view, but only when that view is
     * visible and the service's model is SPECTRUM.
     */
    private void updateSpectrum(int amplitude) {
        if (spectrumView != null && spectrumView.getVisibility() == View.VISIBLE) {
            if (mService != null && mService.getBurnModel() == BurningType.SPECTRUM) {
                spectrumView.setMaxAmplitude(amplitude);
            }
        }
    }

    /**
     * Update the UI to reflect remaining burn time. The time is formatted as HH:MM:SS. The
     * circular progress bar is also updated to reflect the percentage of burn time elapsed.
     *
     * @param timeRemaining the time in seconds that is left until the burn completes
     */
    private void updateTime(long timeRemaining) {
        // Splits the seconds into h:m:s. For example, 3725 gives 3725 / 3600 = 1 hour, (3725 -
        // 3600) / 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds, shown as "01:02:05".
        if (timeRemaining > 0) {
            mHours = (int) (timeRemaining / 3600);
            mMinutes = (int) ((timeRemaining - mHours * 3600) / 60);
            mSeconds = (int) (timeRemaining - mHours * 3600 - mMinutes * 60);
            if (mBurnTimeText != null) {
                mBurnTimeText.setText(String.format("%02d", mHours) + ":"
                        + String.format("%02d", mMinutes) + ":"
                        + String.format("%02d", mSeconds));
            }
            // The phase progress bar is refreshed only at whole minutes (seconds == 0), so it
            // moves once per minute rather than once per tick.
            if (mSeconds == 0) {
                updateProgress();
            }
        } else if (timeRemaining <= 0) {
            // Zero shows "00:00:00", while a negative value leaves the label as it was. Either way
            // the circle below is still updated.
            if (timeRemaining == 0) {
                if (mBurnTimeText != null) {
                    mBurnTimeText.setText(String.format("%02d", 0) + ":"
                            + String.format("%02d", 0) + ":"
                            + String.format("%02d", 0));
                }
            }
        }
        // The circle uses the service's own total and remaining times, not the argument. A total
        // of 7200 with 3600 remaining gives 100 * 3600 / 7200 = 50. It is skipped when the total
        // is 0 or the remaining time is negative.
        if (mProgressCircle != null && mService != null && mService.getTotalTime() > 0
                && mService != null && mService.getRemainingTime() >= 0) {
            mProgressCircle.setProgress((int) (100
                    * (mService.getTotalTime() - mService.getRemainingTime())
                    / mService.getTotalTime()));
        }

    }

    /**
     * Switches to the rest screen. The wave is stopped, the rest layout is shown, and the straight
     * light animation replaces the other animations.
     */
    private void showRest() {
        stopWaveAnimation();
        if (restLayout != null && restLayout.getVisibility() != View.VISIBLE) {
            restLayout.setVisibility(View.VISIBLE);
        }
        startStraightLightAnimation();
    }

    /**
     * Cancels the pending rest-countdown tick before hiding the layout.
     */
    private void hideRest() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_WHAT_SHOW_REST);
        }
        if (restLayout != null && restLayout.getVisibility() != View.GONE) {
            restLayout.clearAnimation();
            restLayout.setVisibility(View.GONE);
        }
        stopStraightLightAnimation();
    }

    /**
     * Redraws the rest time left from the service's rest end timestamp. It returns early unless
     * the rest layout is visible, and it hides the rest screen once the service is no longer
     * resting or has no end time.
     */
    private void updateRestCountdown() {

        if (mService == null || mRestTimeText == null || restLayout == null || restLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        long end = mService.getRestEndTime();
        if (!mService.isResting() || end <= 0L) {
            hideRest();
        } else {
            // Whole seconds until the rest end, based on wall-clock time. The value is negative
            // once the end has passed.
            int left = (int) ((end - System.currentTimeMillis()) / 1000L);
            int leftMinute = left / 60;
            if (leftMinute < 0) {
                leftMinute = 0;
            }
            // The minute value is clamped to the range 0..20. An end 30 minutes away still shows
            // 20.
            int totalRestMinute = 20;
            if (leftMinute > totalRestMinute) {
                leftMinute = totalRestMinute;
            }
            // Under one minute the seconds are shown, so 45 seconds left uses the seconds string
            // with "45". At 90 seconds, leftMinute is 1 and the minutes string shows "1". A
            // slightly negative left truncates to 0 minutes and also takes the minutes branch.
            if (leftMinute == 0 && (left < 60 && left >= 0)) {
                mRestTimeText.setText(String.format(getString(R.string.burning_rest_left_tv1), "" + left));
            } else {
                mRestTimeText.setText(String.format(getString(R.string.burning_rest_left_tv), "" + leftMinute));
            }
        }
    }

    private int screenWidth;

    /**
     * Reads the display width once and caches it. This needs an attached activity the first time
     * it is called.
     */
    private int getScreenWidth() {
        if (screenWidth <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            screenWidth = dm.widthPixels;
        }
        return screenWidth;
    }

    /**
     * Maps the service phase to a single model: phase 0 gives WHITE_NOISE, 1 gives PINK_NOISE, 2
     * gives SPECTRUM, and any other phase gives PINK_NOISE. Without a service, or with a negative
     * phase, phase 0 is assumed.
     */
    private void updateModelList() {
        int currentBurnType = -1;
        if (mService != null && mService.getBurnPhase() >= 0) {
            currentBurnType = mService.getBurnPhase();
        } else {
            currentBurnType = 0;
        }
        modelList.clear();

        if (currentBurnType == 0) {
            modelList.add(BurningType.WHITE_NOISE);
        } else if (currentBurnType == 1) {
            modelList.add(BurningType.PINK_NOISE);
        } else if (currentBurnType == 2) {
            modelList.add(BurningType.SPECTRUM);
        } else {
            modelList.add(BurningType.PINK_NOISE);
        }
    }

    /**
     * Listens for the platform's volume-changed broadcast on the activity. onDestroy unregisters
     * the instance stored in mVolumeReceiverRegistered.
     */
    private void registerVolumeReceiver() {
        mVolumeReceiverRegistered = new VolumeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        getActivity().registerReceiver(mVolumeReceiverRegistered, filter);
    }

    /**
     * Integer codes for sound models. They are shared with PwmService.getBurnModel/setBurnModel
     * and with the wave view's setWaveType.
     */
    private static class BurningType {
        public final static int SINE_WAVE = 0;
        public final static int PINK_NOISE = 1;
        public final static int SQUARE_WAVE = 2;
        public final static int WHITE_NOISE = 3;
        public final static int MIX_BURNING = 5;
        public final static int SPECTRUM = 7;

    }

    /**
     * Runs every delayed UI step on the main thread: animation start retries, the countdown chain,
     * title refreshes, the rest tick and the mixed-model timer. It keeps only a weak reference, so
     * pending messages do not keep the fragment alive.
     */
    private static class BurnHandler extends Handler {
        private WeakReference<OnekeyBurningFragment> activityRef;
        // remaining steps of the start countdown
        private int countdown = -1;

        public BurnHandler(OnekeyBurningFragment activity) {
            activityRef = new WeakReference<OnekeyBurningFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final OnekeyBurningFragment burningFrag = activityRef.get();
            // Any message that arrives after the fragment or its BurningActivity is flagged
            // destroyed is dropped without being re-posted, which ends every self-repeating chain.
            if (burningFrag == null || burningFrag.destroyed ||
                    (burningFrag.activity != null && burningFrag.activity.destroyed)) {
                return;
            }

            switch (msg.what) {
                // The light-red animation is sized from mPathLayout's height, so this polls every
                // 100 ms until that layout has a non-zero height and an activity is attached. Only
                // then is the animation started, and only if it is not already visible and
                // repeating.
                case MSG_WHAT_START_ANIMATION:
                    DebugLog.debug("rroe", "MSG_WHAT_START_ANIMATION");
                    removeMessages(MSG_WHAT_START_ANIMATION);
                    if (burningFrag.mPathLayout != null && burningFrag.mPathLayout.getHeight() > 0
                            && burningFrag.getActivity() != null) {
                        DebugLog.debug("rroe", "path_layout.getHeight() > 0");
                        if (burningFrag.mLightRedAnimation != null
                                && burningFrag.mLightRedAnimation.getVisibility() != View.VISIBLE
                                && !burningFrag.mLightRedAnimation.isRepeat()) {
                            burningFrag.startLightRedAnimation();
                        }
                    } else {
                        DebugLog.debug("rroe", "path_layout.getHeight() <= 0");
                        sendEmptyMessageDelayed(
                                MSG_WHAT_START_ANIMATION, 100);
                    }
                    break;

                // Acts only in MIX_BURNING mode. It re-applies the model, schedules itself again
                // five minutes later and advances the service's mixed model. In any other mode the
                // message ends without re-posting.
                case MSG_WHAT_ALARM:
                    if (burningFrag.mBurnModel == OnekeyBurningFragment.BurningType.MIX_BURNING) {
                        if (burningFrag.mService != null) {
                            burningFrag.mService.applyBurnModel();
                            DelayedMessage msgObj = new DelayedMessage(this,
                                    MSG_WHAT_ALARM, 5 * 60 * 1000L);
                            msgObj.send();
                            burningFrag.mService.nextMixModel();
                        }
                    }
                    break;

                // Ends the countdown. It also serves as the pause path, since a click while
                // playing posts this message at once. The countdown counter and pending steps are
                // cleared, and the phase title is refreshed 250 ms later.
                case MSG_WHAT_COUNTDOWN_END:
                    countdown = -1;
                    removeMessages(MSG_WHAT_COUNT_DOWN);
                    removeMessages(MSG_WHAT_SHOW_COUNTDOWN);
                    burningFrag.hideCountdown();
                    removeMessages(MSG_WHAT_PHASE_CHANGED);
                    sendEmptyMessageDelayed(MSG_WHAT_PHASE_CHANGED, 250);
                    // If playback already began during the countdown, only the flag is cleared.
                    // Otherwise onBurnButtonClick decides whether to start, pause, resume or
                    // restart.
                    if (burningFrag.startPending && burningFrag.mService != null
                            && burningFrag.mService.isPlaying()) {
                        burningFrag.startPending = false;

                    } else {
                        burningFrag.startPending = false;
                        burningFrag.onBurnButtonClick();
                    }
                    break;

                // One step of the 3-2-1 countdown. An out-of-range counter restarts at 3. Each
                // shown digit posts MSG_WHAT_COUNT_DOWN after 400 ms, and the fade that follows
                // posts the next step about 600 ms later, so digits appear near 0, 1000 and 2000
                // ms. At 3000 ms the counter is 0, nothing is drawn and the chain stops before the
                // 3200 ms end message.
                case MSG_WHAT_SHOW_COUNTDOWN:
                    if (countdown < 0 || countdown > 3) {
                        countdown = 3;
                    }
                    if (countdown > 0 && burningFrag.startPending) {
                        burningFrag.showCountdown();
                        if (burningFrag.countDownText != null) {
                            burningFrag.countDownText.setText(countdown + "");
                            removeMessages(MSG_WHAT_COUNT_DOWN);
                            sendEmptyMessageDelayed(MSG_WHAT_COUNT_DOWN, 400);
                        }
                    }
                    countdown--;
                    break;

                // Retries every 200 ms until both the service and the title view exist, then
                // rewrites the phase title.
                case MSG_WHAT_PHASE_CHANGED:
                    if (burningFrag.mService != null && burningFrag.mTimeRemainingText != null) {
                        burningFrag.updateBurnTitle();

                    } else {
                        removeMessages(MSG_WHAT_PHASE_CHANGED);
                        sendEmptyMessageDelayed(MSG_WHAT_PHASE_CHANGED, 200);
                    }
                    break;

                // Fades the digit only while a start is still pending. A cancelled start stops the
                // chain here.
                case MSG_WHAT_COUNT_DOWN:
                    if (burningFrag.startPending) {
                        burningFrag.animateCountdownFade();
                    }
                    break;

                // Ticks the rest countdown every 300 ms by re-posting itself after each update.
                case MSG_WHAT_SHOW_REST:
                    burningFrag.updateRestCountdown();
                    removeMessages(MSG_WHAT_SHOW_REST);
                    sendEmptyMessageDelayed(MSG_WHAT_SHOW_REST, 300);
                    break;

                // Delayed start of the rest animation, so that layout heights are measured before
                // it is sized.
                case MSG_WHAT_START_REST_ANIMATION:
                    removeMessages(MSG_WHAT_START_REST_ANIMATION);
                    burningFrag.startStraightLightAnimation();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Cancels the previous centred toast before showing a new one near the top of the screen.
     * Rapid repeats replace each other instead of queueing.
     */
    private void showCenteredToast(Context context, int resId, int duration) {
        if (centeredToast != null) {
            centeredToast.cancel();
        }
        centeredToast = Toast.makeText(context, resId, duration);
        centeredToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
        centeredToast.show();
    }

    /**
     * Reuses a single toast slot in the same way for the volume warning.
     */
    private void showToast(Context context, String msg, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    private ImageView countDownBg;
    private StrokeTextView countDownText;
    private View countDownLayout;
    private View restLayout;

    private VolumeReceiver mVolumeReceiverRegistered;

    /**
     * Sends a MobclickAgent event carrying the model as the "burn_model" attribute and a numeric
     * value. The pause path passes the elapsed seconds. Nothing is sent without a context.
     */
    private void reportBurnEvent(Context context, String label, int value, String burnModel) {
        if (context != null) {
            Map<String, String> burn = new HashMap<>();
            burn.put("burn_model", burnModel);
            MobclickAgent.onEventValue(context, label, burn, value);
        }
    }

    private Typeface typeface;

    /**
     * Looks up every view from the inflated layout. It must run before bindClickListeners, which
     * dereferences the buttons without null checks, and before onCreateView writes mBurnTimeText.
     */
    private void bindViews(View view) {
        mShimmerText = (StrokeTextView) view.findViewById(R.id.shimmer_text);
        mTimeRemainingText = (StrokeTextView) view.findViewById(R.id.time_remaining);
        mBurnButton = (ImageView) view.findViewById(R.id.btn_onekey_burning);
        mPathLayout = (LinearLayout) view.findViewById(R.id.light_red_anim_layout);
        mBurningTimeLayout = (LinearLayout) view.findViewById(R.id.burning_time_layou);
        mBurnModelLayout = (LinearLayout) view.findViewById(R.id.burn_model_layout);
        mBurnStopLayout = (LinearLayout) view.findViewById(R.id.burn_stop_layout);
        mBurnProgressView = (BurnProgressView) view.findViewById(R.id.burn_progress_view);
        // The progress view needs the screen width, and getScreenWidth needs an attached activity,
        // which onCreateView provides.
        mBurnProgressView.setScreenW(getScreenWidth());

        mTimeSettingLayout = (LinearLayout) view.findViewById(R.id.time_setting_layout);
        mBurnFaqLayout = (LinearLayout) view.findViewById(R.id.burn_faq_layout);
        mBurnFaqButton = (ImageView) view.findViewById(R.id.burn_faq_btn);
        mBurnClockLayout = (LinearLayout) view.findViewById(R.id.burn_clock_layout);
        mBurnClockButton = (ImageView) view.findViewById(R.id.burn_clock_btn);
        mHeadsetSwitchLayout = (LinearLayout) view.findViewById(R.id.headset_switchover_layout);
        mHeadsetSwitchText = (TextView) view.findViewById(R.id.headset_switchover_tv);
        refreshHeadsetName();
        mBurningModelText = (TextView) view.findViewById(R.id.burning_model_tv);
        mVolumeText = (StrokeTextView) view.findViewById(R.id.volume);
        mBurnTimeText = (StrokeTextView) view.findViewById(R.id.burning_time);
        mBurningModelButton = (ImageView) view.findViewById(R.id.burning_model);
        mBurningStopButton = (ImageView) view.findViewById(R.id.burning_stop);
        mBurnTimeSettingButton = (ImageView) view.findViewById(R.id.burn_time_setting);
        mWaveView = (TranlateXLoopView) view.findViewById(R.id.image1);
        mLightRedAnimation = (LightRedAnimation) view.findViewById(R.id.image2);
        mProgressCircle = (BatteryCircleProgressBar) view.findViewById(R.id.item_progress);
        mLayBase = (ImageView) view.findViewById(R.id.laybase);
        faqView = view.findViewById(R.id.burn_faq);
        countDownBg = (ImageView) view.findViewById(R.id.count_down_bg);
        countDownText = (StrokeTextView) view.findViewById(R.id.count_down_tv);
        countDownLayout = view.findViewById(R.id.count_down_layout);
        mRestTimeText = (StrokeTextView) view.findViewById(R.id.rest_time);
        restLayout = view.findViewById(R.id.rest_Layout);
        mStraightLightRedAnimation = (StraightLightRedAnimation) view.findViewById(R.id.rest_image);
        spectrumView = (SpectrumView) view.findViewById(R.id.spectrum_view);

        // The font is optional. If the asset cannot be loaded the exception is printed and the
        // time labels keep their default typeface.
        try {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/terminal.ttf");
            if (typeface != null) {
                mRestTimeText.setTypeface(typeface);
                mBurnTimeText.setTypeface(typeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the platform volume-changed broadcast. It refreshes the percentage label from the
     * stream's current and maximum levels, using the same formula as the local receiver but
     * without the warning.
     */
    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            if (audioManager != null) {
                mMaxVolume = audioManager
                        .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                mCurrentVolume = audioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mVolumeText != null) {
                    mVolumeText.setText(getResources().getString(R.string.volume)
                            + mCurrentVolume * 100 / mMaxVolume + "%");
                }
            }

        }
    }

    /**
     * Starts or stops the spectrum view's own drawing loop. The view's visibility is handled
     * separately by its callers.
     */
    private void setSpectrumRunning(boolean isRunning) {
        if (spectrumView != null) {
            if (isRunning) {
                spectrumView.start();
            } else {
                spectrumView.stop();
            }
        }
    }


    /**
     * Sets the music volume from the service phase and refreshes the label. The audio manager is
     * fetched from the application context if it is still null, and nothing happens while the
     * maximum volume is 0.
     */
    private void applyVolume() {
        if (audioManager == null) {
            audioManager = (AudioManager) SmartHeadsetAppliaction.getInstance()
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            mMaxVolume = audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        DebugLog.debug("jdoe", "maxVolume = " + mMaxVolume);
        if (mMaxVolume > 0) {
            int currentVolume = -1;
            if (mService != null && mService.getBurnPhase() >= 0) {
                currentVolume = mService.getBurnPhase();
            } else {
                currentVolume = 0;
            }

            // Phase 0 uses max / 5, phase 1 max / 3, phase 2 max * 7 / 15 and phase 3 max * 3 / 5.
            // With a maximum of 15 that is 3, 5, 7 and 9. A phase above 3 leaves the volume
            // unchanged.
            if (currentVolume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMaxVolume / 5, 0);

            } else if (currentVolume == 1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMaxVolume / 3, 0);

            } else if (currentVolume == 2) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (mMaxVolume * 7) / 15, 0);
            } else if (currentVolume == 3) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mMaxVolume * 3 / 5, 0);
            }

            // The level is read back rather than assumed, because the audio manager decides what
            // value was actually applied.
            mCurrentVolume = audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mVolumeText != null) {
                mVolumeText.setText(getResources().getString(R.string.volume)
                        + mCurrentVolume * 100 / mMaxVolume + "%");
            }
        }
    }

    /**
     * Shows the burn target's headset name, adding a suffix string when the app state says the
     * current headset is not the real one. Any failure in the app-state chain is printed and the
     * text is left unchanged.
     */
    private void refreshHeadsetName() {
        try {
            if (mHeadsetSwitchText != null) {
                if (SmartHeadsetAppliaction.getInstance().getAppState().getHeadsetInfo().isReal()) {
                    mHeadsetSwitchText.setText(SmartHeadsetAppliaction
                            .getInstance().getAppState().getBurnInfo().getHeadset());
                } else {
                    mHeadsetSwitchText.setText(SmartHeadsetAppliaction
                            .getInstance().getAppState().getBurnInfo().getHeadset()
                            + getString(R.string.headset_switchover));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one button press into a service call, based on mBurnModel and the service's playing
     * and finished flags. With no connected headset it asks the service to re-check and shows a
     * toast if the headset is still missing.
     */
    private void onBurnButtonClick() {
        if (mService != null && mService.isHeadsetConnected()) {
            // No session yet: the phase volume is set, the model and listener are set up through
            // startBurn, and then playback starts. The notification refresh is delayed by one
            // second.
            if (mBurnModel < 0) {
                if (mService != null) {
                    applyVolume();
                    startBurn();
                    mService.startPlayAudio();
                    if (mService.getPlayer() != null) {
                        mService.getPlayer().updateNotificationDelayed(1000L);
                    }
                }
            } else if (mService != null
                    && ((mService.isPlaying() && !mService.isFinished()))) {
                    DebugLog.debug("jdoe",
                            "btn_onekey_burning pausePlayAudio");
                    // Pausing a running session also reports the elapsed seconds (total minus
                    // remaining) as an analytics event.
                    mService.pausePlayAudio();
                    reportBurnEvent(activity, "burning",
                            (int) (mService.getTotalTime() - mService.getRemainingTime()), "" + mBurnModel);
            } else if (mService != null
                    && ((!mService.isPlaying() && !mService.isFinished()))) {
                    DebugLog.debug("jdoe",
                            "btn_onekey_burning resumePlayAudio");
                // Resuming re-runs startBurn so that the model and burn time are set again, then
                // pauses and resumes the service before re-applying the phase volume.
                startBurn();
                mService.pausePlayAudio();
                mService.resumePlayAudio();
                applyVolume();
            } else if (mService != null
                    && mService.isFinished()) {
                DebugLog.debug("jdoe",
                        "btn_onekey_burning overPlayAudio");
                // A finished session is reset before the model is set up and playback starts
                // again.
                mService.resetPlayAudio();
                startBurn();
                mService.startPlayAudio();
                applyVolume();
            }

        } else {
            if (mService != null) {
                mService.checkHeadset();
            }
            if (mService != null && !mService.isHeadsetConnected()) {
                showCenteredToast(activity, R.string.no_headphone_exception, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Same phase-to-model mapping as updateModelList, but phase 3 and any other unlisted phase
     * keep the PINK_NOISE default. The result is never negative.
     */
    private int computeBurnModel() {
        int burnModel = BurningType.PINK_NOISE;
        int currentBurnType = -1;
        if (mService != null && mService.getBurnPhase() >= 0) {
            currentBurnType = mService.getBurnPhase();
        } else {
            currentBurnType = 0;
        }
        if (currentBurnType == 0) {
            burnModel = BurningType.WHITE_NOISE;
        } else if (currentBurnType == 1) {
            burnModel = BurningType.PINK_NOISE;
        } else if (currentBurnType == 2) {
            burnModel = BurningType.SPECTRUM;
        }
        return burnModel;
    }

    /**
     * Installs one shared click listener that switches on the view id, and builds the
     * PlaybackControl that the service uses to push playback changes back into this fragment.
     */
    private void bindClickListeners() {

        android.view.View.OnClickListener onClickListner = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks can arrive before onActivityCreated stored the activity, so it is fetched
                // here, and clicks are ignored once the activity is gone.
                if (activity == null && getActivity() != null) {
                    activity = (BurningActivity) getActivity();
                }
                if (activity == null || activity.destroyed) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.btn_onekey_burning:
                        Intent intent1;
                        if (mService != null) {
                            // The service is notified of every burn-button press first, before any
                            // of the branches below.
                            mService.onButtonClick();
                        }
                        if (mService != null && mService.isHeadsetConnected()) {
                            // With no time remaining in phase 3, the session counts as complete
                            // and a toast replaces any action.
                            if (mService.getRemainingTime() == 0 && mService.getBurnPhase() == 3) {
                                showCenteredToast(getActivity(), R.string.headset_now_is_good_to_go, Toast.LENGTH_SHORT);
                                break;
                            }
                            // While resting, the button only toggles the service's rest playback
                            // and swaps the icon. Any pending start is also cancelled.
                            if (mService != null && mService.isResting()) {
                                if (mService.isRestPlaying()) {
                                    mBurnButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.btn_burn_start_selector));
                                    mService.setRestPlaying(false);
                                } else {
                                    mBurnButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.btn_burn_pause_selector));
                                    mService.setRestPlaying(true);
                                }
                                startPending = false;
                            } else if (!startPending) {
                                // A stale end message is removed first, so a quick second click
                                // cannot trigger the pending end early.
                                mHandler.removeMessages(MSG_WHAT_COUNTDOWN_END);
                                // While playing, the end message is posted at once. With
                                // startPending false it calls onBurnButtonClick, which pauses.
                                if (playing) {
                                    mBurnButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.btn_burn_start_selector));
                                    mHandler.sendEmptyMessage(MSG_WHAT_COUNTDOWN_END);
                                } else {
                                    // While stopped, the countdown begins. The first digit shows
                                    // immediately and MSG_WHAT_COUNTDOWN_END fires after 3200 ms
                                    // to start playback.
                                    startPending = true;
                                    mBurnButton
                                            .setImageDrawable(getResources()
                                                    .getDrawable(
                                                            R.drawable.btn_burn_pause_selector));
                                    mHandler.removeMessages(MSG_WHAT_SHOW_COUNTDOWN);
                                    mHandler.sendEmptyMessage(MSG_WHAT_SHOW_COUNTDOWN);
                                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_COUNTDOWN_END, 3200L);
                                }
                                // Flipped here in advance, before the service confirms. The
                                // listener callbacks later set it to the real state.
                                playing = !playing;
                            }
                        } else {
                            if (mService != null) {
                                mService.checkHeadset();
                            }
                            if (mService != null && !mService.isHeadsetConnected()) {
                                showCenteredToast(activity, R.string.no_headphone_exception, Toast.LENGTH_SHORT);
                            }
                        }
                        break;

                    case R.id.burn_faq_btn:
                    case R.id.burn_faq:
                        intent1 = new Intent(activity,
                                SupportingActivity.class);
                        startActivity(intent1);
                        break;

                    case R.id.burn_clock_btn:
                        intent1 = new Intent(activity,
                                AlarmSettingActivity.class);
                        startActivity(intent1);
                        break;

                    case R.id.burn_time_setting:
                        // Opens a picker seeded with the remaining seconds. The new duration only
                        // takes effect when the dialog is dismissed.
                        final TimePickerDialog mDialog = new TimePickerDialog(
                                activity, R.style.dialog);
                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                mHours = mDialog.getHour();
                                mMinutes = mDialog.getMinute();
                                DebugLog.debug("jdoe", "onDismiss mDialog.getHour() = " + mDialog.getHour());
                                DebugLog.debug("jdoe", "onDismiss mDialog.getMinute() = " + mDialog.getMinute());
                                // A zero duration is ignored. Otherwise seconds are reset so that
                                // only hours and minutes count.
                                if (mHours != 0 || mMinutes != 0) {
                                    mSeconds = 0;
                                    // For example, 1 hour 30 minutes gives 1 * 3600 + 30 * 60 + 0
                                    // = 5400 seconds. This value is stored in the app state, saved
                                    // twice through AppUtils and pushed to the service.
                                    long timeToChage = mHours * 60 * 60
                                            + mMinutes * 60 + mSeconds;
                                    SmartHeadsetAppliaction.getInstance().getAppState()
                                            .setBurnTime(timeToChage);
                                    AppUtils.saveBurnTime(SmartHeadsetAppliaction.getInstance(), timeToChage);
                                    AppUtils.saveBurnTimeMillis(SmartHeadsetAppliaction.getInstance(), timeToChage);
                                    // The service gets the new time and the phase's model, then
                                    // marks the session as not finished, so the next button press
                                    // takes the resume path instead of the restart path.
                                    if (mService != null) {
                                        mService.setBurnTime((int) timeToChage);
                                        mService
                                                .setBurnModel(computeBurnModel());
                                        mService.applyBurnTime();
                                        mService.setFinished(false);
                                    }
                                    mHandler.removeMessages(MSG_WHAT_PHASE_CHANGED);
                                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_PHASE_CHANGED, 200);
                                    applyVolume();
                                }
                            }
                        });
                        mDialog.setSeconds(mService != null ? (int) mService.getRemainingTime() : 0);
                        mDialog.show();
                        break;

                    case R.id.burning_model:
                        if (mService != null) {
                            // Finds the current model in modelList and moves to the next entry,
                            // wrapping to 0. With the single-entry list this always selects that
                            // entry. An unknown or negative mBurnModel gives index -1 + 1 = 0.
                            int index = -1;
                            for (int i = 0; i < modelList.size(); i++) {
                                if (modelList.get(i) == mBurnModel) {
                                    index = i;
                                    break;
                                }
                            }
                            index += 1;
                            // Also covers an empty list: index 0 is not less than size 0, and
                            // mBurnModel then falls back to 0.
                            if (index >= modelList.size())
                                index = 0;

                            if (modelList != null && modelList.size() > 0) {
                                mBurnModel = modelList.get(index);
                            } else {
                                mBurnModel = 0;
                            }

                            // The model is applied in the service first, then the UI is redrawn to
                            // match.
                            mService.setBurnModel(mBurnModel);

                            mService.applyBurnModel();

                            updateModelUi();
                        }
                        break;

                    case R.id.burning_stop:
                        stopBurn();
                        break;

                    case R.id.headset_switchover_layout:
                        Intent intent = new Intent(activity,
                                AddBurnActivity.class);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        };
        mBurnButton.setOnClickListener(onClickListner);
        mBurningModelButton.setOnClickListener(onClickListner);
        mBurningStopButton.setOnClickListener(onClickListner);
        mBurnTimeSettingButton.setOnClickListener(onClickListner);
        mBurnFaqButton.setOnClickListener(onClickListner);
        faqView.setOnClickListener(onClickListner);
        mHeadsetSwitchLayout.setOnClickListener(onClickListner);
        mBurnClockButton.setOnClickListener(onClickListner);
        // Callbacks the service uses to report playback changes. Each one guards on mBurnButton
        // and an attached activity before touching resources.
        mPlayAudioListener = new PlaybackControl() {
            // Puts the button into its not-playing state. While resting, the icon follows the rest
            // playback flag instead. The wave is stopped and refreshUiState redraws everything
            // from the service.
            @Override
            public void start() {
                DebugLog.debug("rroe", "onPausePlayAudio");
                if (mBurnButton != null && getActivity() != null) {
                    if (!mService.isResting()) {
                        mBurnButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_burn_start_selector));
                    } else if (mService.isRestPlaying()) {
                        mBurnButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.btn_burn_pause_selector));
                    } else {
                        mBurnButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.btn_burn_start_selector));
                    }
                    playing = false;
                    stopWaveAnimation();
                    refreshUiState();
                }
            }

            // Hides any countdown that is still shown and redraws the time from the value passed
            // through BurningUtil.phaseRemainder.
            @Override
            public void seekTo(long timeRemaining) {
                hideCountdown();
                updateTime(BurningUtil.phaseRemainder(timeRemaining));
            }

            // true switches to the playing UI with the pause icon and tells the service that
            // playback started. false only resets the icon and the flag.
            @Override
            public void setLooping(boolean started) {
                DebugLog.debug("rroe", "onStartPlayAudio isStarted = " + started);
                if (started) {
                    showPlayingUi();
                    if (mBurnButton != null && getActivity() != null) {
                        mBurnButton
                                .setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.btn_burn_pause_selector));
                        playing = true;
                    }
                    if (mService != null) {
                        mService.onPlayStarted();
                    }
                } else {
                    if (mBurnButton != null && getActivity() != null) {
                        mBurnButton
                                .setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.btn_burn_start_selector));
                        playing = false;
                    }
                }
            }

            // Shows the start icon, stops the wave and zeroes the time label. The circle is still
            // refreshed from the service's own times.
            @Override
            public void pause() {
                DebugLog.debug("rroe", "onOverPlayAudio");
                if (mBurnButton != null && getActivity() != null) {
                    mBurnButton
                            .setImageDrawable(getResources()
                                    .getDrawable(
                                            R.drawable.btn_burn_start_selector));
                    playing = false;
                    stopWaveAnimation();
                }
                updateTime(0);
            }

            // Sets the icon and flag from the boolean, then copies the service's model into
            // mBurnModel and redraws the model UI. A negative model falls back to the idle UI.
            @Override
            public void setMuted(boolean started) {
                DebugLog.debug("rroe", "onResumePlayAudio isStarted = " + started);
                if (started) {
                    if (mBurnButton != null && getActivity() != null) {
                        showPlayingUi();
                        mBurnButton
                                .setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.btn_burn_pause_selector));
                        playing = true;
                    }

                } else {
                    if (mBurnButton != null && getActivity() != null) {
                        mBurnButton
                                .setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.btn_burn_start_selector));
                        playing = false;
                    }
                }
                if (mService != null) {
                    mBurnModel = mService.getBurnModel();
                }
                updateModelUi();
            }

            // Completion resets the fragment to idle, the same as a stop confirmed by the user.
            @Override
            public void stop() {
                DebugLog.debug("rroe", "onCompletePlayAudio");
                stopBurnState();
            }
        };
    }

    /**
     * Created once and reused, so its content and listeners are rebuilt on every stop request.
     */
    private ConfirmDialog2 stopDialog = null;

    /**
     * Asks for confirmation, naming the burn target's headset. Only the confirm button stops the
     * session.
     */
    private void stopBurn() {
        if (stopDialog == null) {
            stopDialog = new ConfirmDialog2(activity, R.style.dialog);
        }
        stopDialog.setContent(String.format(activity.getResources().getString(R.string.burning_stop_content),
                SmartHeadsetAppliaction.getInstance().getAppState().getBurnInfo().getHeadset()),
                activity.getResources().getString(R.string.cancel), activity.getResources().getString(R.string.burn_stop));
        // No listener is attached to the first (cancel) button. The second button dismisses the
        // dialog and stops the session.
        stopDialog.setButtonListeners(null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopDialog.dismiss();
                stopBurnState();
            }
        });
        stopDialog.show();
    }

    /**
     * Stops playback in the service and shows the idle animation unless it is already running.
     * With mBurnModel set to -1, the next press starts a fresh session.
     */
    private void stopBurnState() {
        if (mService != null) {
            mService.stopPlayAudio();
        }
        if (mLightRedAnimation != null
                && mLightRedAnimation.getVisibility() != View.VISIBLE && !mLightRedAnimation.isRepeat()) {
            startLightRedAnimation();
        }
        mBurnModel = -1;
        showIdleUi();
    }

    /**
     * Idle layout: the headset switch row is shown when a headset is connected, and the shimmer
     * hint when it is not. Every session control is hidden, the one-key icon is restored, and the
     * idle animation is scheduled 100 ms later.
     */
    private void showIdleUi() {

        if (mService != null && mService.isHeadsetConnected()) {
            if (mHeadsetSwitchLayout != null && mHeadsetSwitchLayout.getVisibility() != View.VISIBLE) {
                mHeadsetSwitchLayout.setVisibility(View.VISIBLE);
            }
            if (mShimmerText != null && mShimmerText.getVisibility() != View.INVISIBLE) {
                mShimmerText.setVisibility(View.INVISIBLE);
            }
        } else {
            if (mHeadsetSwitchLayout != null && mHeadsetSwitchLayout.getVisibility() != View.INVISIBLE) {
                mHeadsetSwitchLayout.setVisibility(View.INVISIBLE);
            }
            if (mShimmerText != null && mShimmerText.getVisibility() != View.VISIBLE) {
                mShimmerText.setVisibility(View.VISIBLE);
            }
        }
        if (restLayout != null && restLayout.getVisibility() != View.INVISIBLE) {
            restLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurningTimeLayout != null && mBurningTimeLayout.getVisibility() != View.INVISIBLE) {
            mBurningTimeLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurnModelLayout != null && mBurnModelLayout.getVisibility() != View.INVISIBLE) {
            mBurnModelLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurnStopLayout != null && mBurnStopLayout.getVisibility() != View.INVISIBLE) {
            mBurnStopLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurnProgressView != null && mBurnProgressView.getVisibility() != View.INVISIBLE) {
            mBurnProgressView.setVisibility(View.INVISIBLE);
        }
        if (mTimeSettingLayout != null && mTimeSettingLayout.getVisibility() != View.INVISIBLE) {
            mTimeSettingLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurnFaqLayout != null && mBurnFaqLayout.getVisibility() != View.INVISIBLE) {
            mBurnFaqLayout.setVisibility(View.INVISIBLE);
        }
        if (mBurnClockLayout != null && mBurnClockLayout.getVisibility() != View.INVISIBLE) {
            mBurnClockLayout.setVisibility(View.INVISIBLE);
        }
        if (mVolumeText != null && mVolumeText.getVisibility() != View.INVISIBLE) {
            mVolumeText.setVisibility(View.INVISIBLE);
        }
        if (mBurnButton != null && getActivity() != null) {
            mBurnButton.setImageDrawable(getResources()
                    .getDrawable(R.drawable.btn_onekey_burn_selector));
            playing = false;
        }

        // Posting instead of calling lets the handler wait until mPathLayout has a measured
        // height.
        if (mHandler != null) {
            mHandler
                    .removeMessages(MSG_WHAT_START_ANIMATION);
            mHandler
                    .sendEmptyMessageDelayed(
                            MSG_WHAT_START_ANIMATION, 100);
        }
    }

    /**
     * Makes all three countdown views visible. Each one is only changed when its visibility
     * actually differs.
     */
    private void showCountdown() {
        if (countDownBg != null && countDownBg.getVisibility() != View.VISIBLE) {
            countDownBg.setVisibility(View.VISIBLE);
        }
        if (countDownText != null && countDownText.getVisibility() != View.VISIBLE) {
            countDownText.setVisibility(View.VISIBLE);
        }
        if (countDownLayout != null && countDownLayout.getVisibility() != View.VISIBLE) {
            countDownLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so the countdown views take no layout space between steps.
     */
    private void hideCountdown() {
        if (countDownBg != null && countDownBg.getVisibility() != View.GONE) {
            countDownBg.setVisibility(View.GONE);
        }
        if (countDownText != null && countDownText.getVisibility() != View.GONE) {
            countDownText.setVisibility(View.GONE);
        }
        if (countDownLayout != null && countDownLayout.getVisibility() != View.GONE) {
            countDownLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds modelList and rewrites the header as the phase title plus a "remaining" suffix. A
     * negative phase leaves the header unchanged.
     */
    private void updateBurnTitle() {
        if (mService != null && mService.getBurnPhase() >= 0) {
            updateModelList();
            String burnTitle = "";
            int currentBurnType = mService.getBurnPhase();
            switch (currentBurnType) {
                case 0:
                    burnTitle = getString(R.string.shujin);
                    break;
                case 1:
                    burnTitle = getString(R.string.huoluo);
                    break;
                case 2:
                    burnTitle = getString(R.string.xiwu);
                    break;
                case 3:
                    burnTitle = getString(R.string.dalei);
                    break;
            }
            // A phase outside 0..3 leaves burnTitle empty, and the generic time-remaining string
            // is used instead.
            if (burnTitle != null && !burnTitle.isEmpty()) {
                mTimeRemainingText.setText(burnTitle
                        + getString(R.string.remaining));
            } else {
                mTimeRemainingText.setText(burnTitle
                        + getString(R.string.time_remaining));
            }
        }
    }

    /**
     * Fades the countdown digit from full to 0.1 alpha over 500 ms. When the fade ends the views
     * are hidden and the next countdown step is posted 100 ms later, which keeps the chain going.
     */
    private void animateCountdownFade() {
        if (countDownLayout != null) {
            AlphaAnimation anim = new AlphaAnimation(1, 0.1f);
            anim.setDuration(500);
            anim.setFillAfter(false);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    showCountdown();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideCountdown();
                    mHandler
                            .removeMessages(MSG_WHAT_SHOW_COUNTDOWN);
                    mHandler.sendEmptyMessageDelayed(
                            MSG_WHAT_SHOW_COUNTDOWN, 100);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            countDownLayout.startAnimation(anim);
        }
    }

    /**
     * The phase bar takes its value directly from the service's phase progress.
     */
    private void updateProgress() {
        if (mBurnProgressView != null && mService != null) {
            mBurnProgressView.setProgress(mService.getPhaseProgress());
        }
    }

    /**
     * With mBurnModel negative this is the idle UI. Otherwise the session controls are shown, the
     * button icon follows the service's playing state, and the idle animation is cancelled. In
     * both cases the model label and icon are then updated and the progress bar is refreshed.
     */
    private void updateModelUi() {
        if (mBurnModel < 0) {
            showIdleUi();
        } else {
            if (mShimmerText != null && mShimmerText.getVisibility() != View.INVISIBLE) {
                mShimmerText.setVisibility(View.INVISIBLE);
            }
            if (mHeadsetSwitchLayout != null && mHeadsetSwitchLayout.getVisibility() != View.INVISIBLE) {
                mHeadsetSwitchLayout.setVisibility(View.INVISIBLE);
            }
            if (mBurningTimeLayout != null && mBurningTimeLayout.getVisibility() != View.VISIBLE) {
                mBurningTimeLayout.setVisibility(View.VISIBLE);
            }
            if (mBurnStopLayout != null && mBurnStopLayout.getVisibility() != View.VISIBLE) {
                mBurnStopLayout.setVisibility(View.VISIBLE);
            }
            // Slides the progress view in the first time it becomes visible.
            startRestSlide();
            if (mBurnClockLayout != null && mBurnClockLayout.getVisibility() != View.VISIBLE) {
                mBurnClockLayout.setVisibility(View.VISIBLE);
            }
            if (mVolumeText != null && mVolumeText.getVisibility() != View.VISIBLE) {
                mVolumeText.setVisibility(View.VISIBLE);
            }

            if (mBurnButton != null && getActivity() != null) {
                if (mService != null && mService.isPlaying()) {
                    mBurnButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.btn_burn_pause_selector));
                    playing = true;
                } else {
                    mBurnButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.btn_burn_start_selector));
                    playing = false;
                }
            }
            // Cancels any pending idle-animation start, so that it cannot appear over a session.
            if (mHandler != null) {
                mHandler
                        .removeMessages(MSG_WHAT_START_ANIMATION);
            }
            stopLightRedAnimation();
        }

        // Only the codes in BurningType have a label. Any other value leaves the previous text and
        // icon in place.
        switch (mBurnModel) {
            case BurningType.SINE_WAVE:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.sine_wave));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.icon_sine_wave_selector));
                }
                break;

            case BurningType.SQUARE_WAVE:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.square_wave));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.btn_square_wave_selector));
                }
                break;

            case BurningType.PINK_NOISE:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.pink_noise));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.icon_pink_noise_selector));
                }
                break;

            case BurningType.WHITE_NOISE:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.white_noise));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.icon_white_noise_selector));
                }
                break;

            case BurningType.MIX_BURNING:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.mix_burn));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.icon_mix_burn_selector));
                }
                break;

            case BurningType.SPECTRUM:
                if (mBurningModelText != null && getActivity() != null) {
                    mBurningModelText.setText(getResources().getString(
                            R.string.burn_music));
                }
                if (mBurningModelButton != null && getActivity() != null) {
                    mBurningModelButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.icon_burn_music_selector));
                }
                break;

            default:
                break;
        }

        updateProgress();
    }

    /**
     * Idle look: the rest and wave animations are stopped, the path layout is shown, and the base
     * image, wave and spectrum are hidden. A repeating light animation sized to the screen width
     * and the path layout's height is started.
     */
    private void startLightRedAnimation() {
        Log.e("jdoe", "startLightRedAnimation");
        stopStraightLightAnimation();
        stopWaveAnimation();
        if (mLightRedAnimation != null) {
            if (mLightRedAnimation.getVisibility() != View.VISIBLE) {
                mLightRedAnimation.clearAnimation();
                mLightRedAnimation.setVisibility(View.VISIBLE);
            }
            if (mPathLayout.getVisibility() != View.VISIBLE) {
                mPathLayout.setVisibility(View.VISIBLE);
            }
            if (mLayBase != null && mLayBase.getVisibility() != View.INVISIBLE) {
                mLayBase.setVisibility(View.INVISIBLE);
            }
            if (mWaveView != null && mWaveView.getVisibility() != View.GONE) {
                mWaveView.clearAnimation();
                mWaveView.setVisibility(View.GONE);
            }
            setSpectrumRunning(false);
            if (spectrumView.getVisibility() != View.GONE) {
                spectrumView.clearAnimation();
                spectrumView.setVisibility(View.GONE);
            }
            // If the path layout has not been measured yet, its height is 0 here. That is why the
            // handler waits for a non-zero height.
            mLightRedAnimation.setSize(getScreenWidth(), mPathLayout.getHeight());
            mLightRedAnimation.setRepeat(true);
            mLightRedAnimation.startAnimation();
        }
    }

    /**
     * Stops the idle animation and hides it without removing it from the layout.
     */
    private void stopLightRedAnimation() {
        if (mLightRedAnimation != null) {
            mLightRedAnimation.stopAnimation();
            if (mLightRedAnimation.getVisibility() == View.VISIBLE) {
                mLightRedAnimation.clearAnimation();
                mLightRedAnimation.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rest look: the idle and wave animations are stopped, the path layout is hidden, and the base
     * image is shown. A repeating straight animation sized to the screen width and the base
     * image's height is restarted.
     */
    private void startStraightLightAnimation() {
        stopLightRedAnimation();
        stopWaveAnimation();
        if (mStraightLightRedAnimation != null) {
            if (mStraightLightRedAnimation.getVisibility() != View.VISIBLE) {
                mStraightLightRedAnimation.clearAnimation();
                mStraightLightRedAnimation.setVisibility(View.VISIBLE);
            }
            if (mWaveView != null && mWaveView.getVisibility() != View.GONE) {
                mWaveView.clearAnimation();
                mWaveView.setVisibility(View.GONE);
            }
            setSpectrumRunning(false);
            if (spectrumView.getVisibility() != View.GONE) {
                spectrumView.clearAnimation();
                spectrumView.setVisibility(View.GONE);
            }
            if (mPathLayout.getVisibility() != View.INVISIBLE) {
                mPathLayout.setVisibility(View.INVISIBLE);
            }
            if (mLayBase != null && mLayBase.getVisibility() != View.VISIBLE) {
                mLayBase.setVisibility(View.VISIBLE);
            }
            mStraightLightRedAnimation.resize(getScreenWidth(),
                    mLayBase.getHeight());
            mStraightLightRedAnimation.setRepeat(true);
            mStraightLightRedAnimation.restart();
        }
    }

    /**
     * Stops the rest animation and removes it from the layout with GONE.
     */
    private void stopStraightLightAnimation() {
        if (mStraightLightRedAnimation != null) {
            mStraightLightRedAnimation.stopPhaseAnimation();
            if (mStraightLightRedAnimation.getVisibility() != View.GONE) {
                mStraightLightRedAnimation.clearAnimation();
                mStraightLightRedAnimation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Playing look. The idle and rest visuals are always cleared, but nothing new starts while
     * paused or without a service or wave view. The SPECTRUM model shows the running spectrum
     * view, and any other model starts the wave view with that model's type.
     */
    private void showPlayingUi() {
        stopLightRedAnimation();
        hideRest();
        stopStraightLightAnimation();
        if (mService == null || mWaveView == null || paused) {
            return;
        }

        if (mLightRedAnimation.getVisibility() != View.INVISIBLE) {
            mLightRedAnimation.clearAnimation();
            mLightRedAnimation.setVisibility(View.INVISIBLE);
        }

        if (mPathLayout.getVisibility() != View.INVISIBLE) {
            mPathLayout.setVisibility(View.INVISIBLE);
        }

        if (mLayBase != null && mLayBase.getVisibility() != View.VISIBLE) {
            mLayBase.setVisibility(View.VISIBLE);
        }


        // The spectrum drawing starts here, but it only gets amplitudes from the FFT listener that
        // attachVisualizer installs.
        if (mService.getBurnModel() == BurningType.SPECTRUM) {
            if (mWaveView.getVisibility() != View.INVISIBLE) {
                mWaveView.clearAnimation();
                mWaveView.setVisibility(View.INVISIBLE);
            }

            if (spectrumView.getVisibility() != View.VISIBLE) {
                spectrumView.setVisibility(View.VISIBLE);
            }
            setSpectrumRunning(true);

        } else {

            setSpectrumRunning(false);

            if (spectrumView.getVisibility() != View.GONE) {
                spectrumView.clearAnimation();
                spectrumView.setVisibility(View.GONE);
            }

            mWaveView.setWaveType(mService.getBurnModel());

            if (mWaveView.getVisibility() != View.VISIBLE) {
                mWaveView.setVisibility(View.VISIBLE);
            }
            mWaveView.start();
        }
    }

    /**
     * Switches between the wave and spectrum views for the service's current model without
     * starting either animation. For a wave model only the type is updated and the view is
     * redrawn.
     */
    private void refreshWaveView() {
        if (mWaveView == null || mService == null) {
            return;
        }

        if (mService.getBurnModel() == BurningType.SPECTRUM) {
            if (mWaveView.getVisibility() != View.INVISIBLE) {
                mWaveView.clearAnimation();
                mWaveView.setVisibility(View.INVISIBLE);
            }

            if (spectrumView.getVisibility() != View.VISIBLE) {
                spectrumView.setVisibility(View.VISIBLE);
            }

        } else {

            setSpectrumRunning(false);

            if (spectrumView.getVisibility() != View.GONE) {
                spectrumView.clearAnimation();
                spectrumView.setVisibility(View.GONE);
            }

            mWaveView.setWaveType(mService.getBurnModel());

            if (mWaveView.getVisibility() != View.VISIBLE) {
                mWaveView.setVisibility(View.VISIBLE);
            }
            mWaveView.invalidate();

        }
    }

    /**
     * Stops the wave loop and clears any view animation. Visibility is left unchanged.
     */
    private void stopWaveAnimation() {
        if (mWaveView != null) {
            mWaveView.stop();
            mWaveView.clearAnimation();
        }
    }

    /**
     * Connects the fragment to the activity's service. The UI state is only taken over while no
     * session is shown, so a later connect broadcast does not reset a running session. The
     * visualizer listener is re-attached on every call.
     */
    private void bindService() {
        if (mService == null && activity != null) {
            mService = activity.pwmService;
        }
        if (mService != null && mBurnModel < 0) {
            mService.setPlayAudioListener(mPlayAudioListener);

            // A finished session shows zero, otherwise the service's remaining time is shown after
            // BurningUtil.phaseRemainder.
            if (!mService.isFinished()) {
                updateTime(BurningUtil.phaseRemainder(mService.getRemainingTime()));
            } else {
                updateTime(0);
            }

            mBurnModel = mService.getBurnModel();

            updateModelUi();

            // A running session with a valid model gets the playing visuals. Otherwise the idle
            // animation is scheduled if the wave is not shown.
            if (mBurnModel >= 0
                    && mService.isPlaying()) {
                showPlayingUi();
            } else {
                if (mWaveView != null && mWaveView.getVisibility() != View.VISIBLE) {
                    mHandler
                            .removeMessages(MSG_WHAT_START_ANIMATION);
                    mHandler.sendEmptyMessage(MSG_WHAT_START_ANIMATION);
                }
            }
            updateModelList();
        }
        attachVisualizer();
    }

    /**
     * Prepares a session without starting audio: it sets the phase's model on the service, starts
     * the five-minute mixed-model timer, copies the burn time from the app state and installs the
     * listener. Requires a non-null mService.
     */
    public void startBurn() {
        int burnModel = computeBurnModel();
        // computeBurnModel never returns a negative value, so the clamp to 0 only protects against
        // a change to that mapping.
        mBurnModel = burnModel < 0 ? 0 : burnModel;
        mService.setBurnModel(mBurnModel);
        DelayedMessage msg1 = new DelayedMessage(mHandler, MSG_WHAT_ALARM,
                5 * 60 * 1000L);
        msg1.send();
        DebugLog.debug("jdoe", "btn_onekey_burning startPlayAudio");
        mService.setBurnTime(SmartHeadsetAppliaction.getInstance()
                .getAppState().getBurnInfo().getBurnTime());
        mService.setPlayAudioListener(mPlayAudioListener);
        updateModelUi();
    }

    /**
     * Installs an FFT listener on the service that turns each capture into one amplitude for the
     * spectrum view. The waveform callback is left empty.
     */
    public void attachVisualizer() {
        if (mService != null) {
            Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    if (!paused && spectrumView != null && spectrumView.getVisibility() == View.VISIBLE) {
                        if (mService != null && mService.getBurnModel() == BurningType.SPECTRUM) {
                            // magnitudes of the lowest FFT bins
                            byte[] model = new byte[bytes.length / 2 + 1];
                            // In the platform Visualizer FFT layout, byte 0 is the real DC term
                            // and byte 1 the real Nyquist term, with real/imaginary pairs after
                            // that. The DC magnitude therefore goes into slot 0.
                            model[0] = (byte) Math.abs(bytes[0]);
                            int j = 1;
                            // Pairs at bytes 2..17 give eight magnitudes in slots 1..8, so each
                            // capture must be at least 18 bytes long. Slots above 8 stay zero.
                            for (int i = 2; i < 18; ) {
                                model[j] = (byte) Math.hypot(bytes[i], bytes[i + 1]);
                                i += 2;
                                j++;
                            }
                            // The spread between the largest and smallest slot drives the
                            // amplitude. Because of the unfilled zero slots, the minimum is at
                            // most 0 whenever the array has more than 9 slots.
                            byte max = 0;
                            for (int i = 0; i < model.length; i++) {
                                if (model[i] > max) {
                                    max = model[i];
                                }
                            }
                            byte min = model[0];
                            for (int i = 0; i < model.length; i++) {
                                if (model[i] < min) {
                                    min = model[i];
                                }
                            }
                            int sub = max - min;
                            // The spread is scaled nonlinearly. A spread of 10 gives 10 *
                            // hypot(15, 120), about 10 * 120.9, which truncates to 1209. A spread
                            // of 0 gives 0.
                            int value = (int) (sub * Math.hypot((sub) * 1.5, 120));
                            updateSpectrum(value);
                        }
                    }
                }
            };
            mService.setDataCaptureListener(captureListener);
        }
    }

    /**
     * Slides the progress view in from one full width to the left over one second. It does nothing
     * if the view is already visible.
     */
    public void startRestSlide() {
        mTranslateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mTranslateAnim.setDuration(1000);
        if (mBurnProgressView.getVisibility() != View.VISIBLE) {
            mBurnProgressView.startAnimation(mTranslateAnim);
            mBurnProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers every receiver, fetches the audio manager and binds to the service once the host
     * activity exists. onDestroy unregisters each of these receivers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        destroyed = false;

        activity = (BurningActivity) getActivity();

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        broadcastManager.registerReceiver(volumeChangeReceiver,
                new IntentFilter(
                        "com.priderio.app.smartheadset.android.volume.change"));

        broadcastManager
                .registerReceiver(stopReceiver,
                        new IntentFilter(
                                "com.priderio.app.smartheadset.android.handle_message"));

        broadcastManager.registerReceiver(connectedReceiver,
                new IntentFilter("com.priderio.app.smartheadset.android.burn.service.connected"));
        broadcastManager
                .registerReceiver(phaseChangedReceiver,
                        new IntentFilter(
                                "com.priderio.app.smartheadset.android.burn.phase_changed"));
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction("com.priderio.app.smartheadset.android.headset.off");
        headsetFilter.addAction("com.priderio.app.smartheadset.android.headset.on");
        broadcastManager.registerReceiver(headsetReceiver, headsetFilter);

        broadcastManager
                .registerReceiver(dbUpdateReceiver,
                        new IntentFilter(
                                "com.priderio.app.smartheadset.android.update.burn.db"));

        audioManager = (AudioManager) SmartHeadsetAppliaction.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);

        // Skipped while mMaxVolume is still 0, as on a new instance. applyVolume and the receivers
        // fill the label later.
        if (mMaxVolume > 0 && getActivity() != null && mVolumeText != null) {
            mVolumeText.setText(getResources().getString(R.string.burn_volume)
                    + mCurrentVolume * 100 / mMaxVolume + "%");
        }

        // Binds right away in case the service is already connected. connectedReceiver covers the
        // case where it connects later.
        bindService();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.priderio.app.smartheadset.android.burn.nextbtn.onclick");
        filter.addAction("com.priderio.app.smartheadset.android.burn.playbtn.onclick");
        IntentFilter filterRest = new IntentFilter();
        filterRest.addAction("com.priderio.app.smartheadset.android.burn.rest_start");
        filterRest.addAction("com.priderio.app.smartheadset.android.burn.rest_end");
        // These two receivers are registered on the activity through AppUtils rather than the
        // local manager, and onDestroy unregisters them from the activity.
        AppUtils.registerAppReceiver(getActivity(), nextPlayReceiver, filter);
        AppUtils.registerAppReceiver(getActivity(), restReceiver, filterRest);

        registerVolumeReceiver();

    }

    /**
     * Inflates the layout, looks up the views and attaches the listeners, then shows the stored
     * h:m:s, which is 00:00:00 on a new instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onekey_burning, container, false);
        bindViews(view);
        bindClickListeners();
        mBurnTimeText.setText(String.format("%02d", mHours) + ":"
                + String.format("%02d", mMinutes) + ":"
                + String.format("%02d", mSeconds));
        return view;
    }

    /**
     * Marks the fragment destroyed so that BurnHandler drops late messages, detaches the listener
     * from the service, unregisters all receivers and clears every message code.
     */
    @Override
    public void onDestroy() {
        DebugLog.debug("rroe", "OnekeyBurningFragment onDestroy");
        destroyed = true;
        if (mService != null) {
            mService.setPlayAudioListener((PlaybackControl) null);
        }
        // The headset is released only when a stored id exists that is not the excluded marker, a
        // headset is connected and nothing is playing.
        String mcuId = PreferenceStore.getString(activity.app, "pre_mcuid", "tag_mcuid", "");
        if (!mcuId.equals("") && !mcuId.equals("not_onemore_earphone") && mService != null && mService.isHeadsetConnected() && !mService.isPlaying()) {
            mService.releaseHeadset();
        }

        getActivity().unregisterReceiver(nextPlayReceiver);
        getActivity().unregisterReceiver(restReceiver);
        broadcastManager.unregisterReceiver(volumeChangeReceiver);
        broadcastManager.unregisterReceiver(connectedReceiver);
        broadcastManager.unregisterReceiver(phaseChangedReceiver);
        broadcastManager.unregisterReceiver(dbUpdateReceiver);
        broadcastManager.unregisterReceiver(headsetReceiver);
        broadcastManager.unregisterReceiver(stopReceiver);
        getActivity().unregisterReceiver(mVolumeReceiverRegistered);
        mHandler
                .removeMessages(MSG_WHAT_START_ANIMATION);
        mHandler.removeMessages(MSG_WHAT_ALARM);
        mHandler
                .removeMessages(MSG_WHAT_COUNTDOWN_END);
        mHandler.removeMessages(MSG_WHAT_PHASE_CHANGED);
        mHandler
                .removeMessages(MSG_WHAT_SHOW_COUNTDOWN);
        mHandler
                .removeMessages(MSG_WHAT_COUNT_DOWN);
        mHandler.removeMessages(MSG_WHAT_SHOW_REST);
        mHandler.removeMessages(MSG_WHAT_START_REST_ANIMATION);
        super.onDestroy();
    }

    /**
     * Stops every animation and the spectrum while hidden, and has the service and app state save
     * the burn state if a session is playing.
     */
    @Override
    public void onPause() {
        paused = true;
        stopWaveAnimation();
        stopLightRedAnimation();
        stopStraightLightAnimation();
        setSpectrumRunning(false);
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());

        if (mService != null && mService.isPlaying()) {
            mService.saveState();
            SmartHeadsetAppliaction.getInstance().getAppState()
                    .saveBurnInfo();
        }
    }

    /**
     * A rest-start broadcast shows the rest screen and starts the 300 ms countdown tick. A
     * rest-end broadcast hides it again.
     */
    private BroadcastReceiver restReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.debug("jdoe", "BurningRestReceiver action = " + action);
            if (action == null || action.isEmpty()) {
                return;
            }
            if ("com.priderio.app.smartheadset.android.burn.rest_start".equals(action)) {
                showRest();
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_WHAT_SHOW_REST);
                    mHandler.sendEmptyMessage(MSG_WHAT_SHOW_REST);
                }
            } else if ("com.priderio.app.smartheadset.android.burn.rest_end".equals(action)) {
                hideRest();
            }
        }
    };

    /**
     * After a burn-database update, the idle UI is rebuilt only when no session is shown. The
     * headset name is refreshed in every case.
     */
    private BroadcastReceiver dbUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBurnModel < 0) {
                showIdleUi();
            }
            refreshHeadsetName();
        }
    };

    /**
     * Clears paused before refreshUiState so that showPlayingUi can start the visuals again.
     */
    @Override
    public void onResume() {
        paused = false;
        refreshUiState();
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    /**
     * Rebuilds the UI from the service: a playing session gets the playing visuals, a resting one
     * gets the rest animation after 500 ms and a matching icon, a stopped session schedules the
     * idle animation, and no session shows the idle UI. Any session also refreshes the title,
     * headset name and visualizer.
     */
    private void refreshUiState() {
        updateModelList();

        if (mService != null && mService.isPlaying()) {
            mBurnModel = mService.getBurnModel();
            updateModelUi();
            showPlayingUi();
        } else if (mService != null && mService.isResting()) {
            mHandler.removeMessages(MSG_WHAT_START_REST_ANIMATION);
            mHandler
                    .sendEmptyMessageDelayed(MSG_WHAT_START_REST_ANIMATION, 500);
            if (mService.isRestPlaying()) {
                mBurnButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_burn_pause_selector));
            } else {
                mBurnButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_burn_start_selector));
            }
        } else if (mBurnModel >= 0) {
            if (mWaveView != null && mWaveView.getVisibility() != View.VISIBLE) {
                mHandler.removeMessages(MSG_WHAT_START_ANIMATION);
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_START_ANIMATION, 500);
            }
        } else {
            showIdleUi();
        }

        if (mBurnModel >= 0) {
            mHandler.removeMessages(MSG_WHAT_PHASE_CHANGED);
            mHandler.sendEmptyMessage(MSG_WHAT_PHASE_CHANGED);
        }
        refreshHeadsetName();
        attachVisualizer();
    }
}
