/*
 * Shows the now-playing screen for a player owned by the service inherited from the parent
 * activity. The screen has a pager with a cover page, play/pause, previous and next buttons,
 * elapsed and total time labels and a seek bar. When the service is ready, syncPlayerState gives
 * the player the PlayHandler and the seek bar. From then on the player drives the screen by
 * posting numbered messages that update the track, progress, loading thumb, error toasts, the
 * no-Wi-Fi dialog and the favourite mark. Every call on the cover page is skipped while
 * getCoverPage returns null.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.adapter.MainPagerAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.burning.CdPlayerFragment;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.ixderex.music.model.Music;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PlayMusicActivity extends RecordingActivity {

    private MusicInfo musicInfo;

    private MainPagerAdapter pagerAdapter;

    private ViewPager pager;

    private ImageView pageTab;

    private ImageButton playPauseButton;

    private ImageButton preSongButton;

    private ImageButton nextSongButton;

    private ImageView backButton;

    private TextView totalTimeText;

    private TextView passedTimeText;

    private SeekBar progressBar;

    /**
     * Local copy of whether playback runs, read by updatePlayState. A play/pause click flips it at
     * once, and message 9 corrects it when the player reports a different value.
     */
    private boolean playing;

    /**
     * Kept so that showToast can cancel the previous toast before showing a new one, which stops
     * error toasts from piling up.
     */
    private Toast toast;

    /**
     * Built by the first message 10 that finds no connection, then reused by later ones. It is
     * shown only while the stored mobile-play choice is 0.
     */
    private ConfirmDialog2 wifiDialog;

    /**
     * Given to the player in syncPlayerState and onRestart, and every player-to-screen update
     * arrives here. It has no explicit looper, so it runs on the looper of the thread that builds
     * the activity.
     */
    public PlayHandler handler3 = new PlayHandler(this);

    /**
     * Animated thumb put on the seek bar while a remote track loads; seekThumb is the normal thumb
     * that replaces it afterwards.
     */
    private AnimationDrawable loadingDrawable;

    private Drawable seekThumb;

    /**
     * Cache filled by getCoverPage; stays null until the pager has an adapter.
     */
    private CdPlayerFragment coverPage;

    private View equalizerButton;

    /**
     * Holds the activity only through a weak reference, so queued messages do not keep a finished
     * activity alive. A message is dropped once destroyed is set or the activity has been
     * collected.
     */
    private static class PlayHandler extends Handler {
        private WeakReference<PlayMusicActivity> activityRef;

        // set once the activity is destroyed; later messages are ignored
        private boolean destroyed = false;

        public PlayHandler(PlayMusicActivity activity) {
            activityRef = new WeakReference<PlayMusicActivity>(activity);
        }

        public void setDestroyed(boolean destroyed) {
            this.destroyed = destroyed;
        }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            PlayMusicActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Message codes come from the player: 0 track changed, 9 progress tick, 7 redraw play
            // state, 8 buffering, 5 and 4 errors, 20 and 21 loading thumb on and off, 10
            // connectivity, 18 favourite state.
            switch (msg.what) {
                case 0:
                    // New current track. It is stored and the cover is refreshed. Title and artist
                    // come first from the Music object, and are then written back onto the
                    // MusicInfo. Without a Music object they come from the MusicInfo's own name
                    // and singer. Any missing value becomes an empty string.
                    if (msg.obj != null) {
                        MusicInfo info = (MusicInfo) msg.obj;
                        activity.musicInfo = info;
                        activity.resetPic();
                        activity.updateCoverInfo(info);
                        String songName = "";
                        String singerName = "";
                        if (info != null) {
                            Music music = info.getMusic();
                            if (music != null) {
                                if (music.mArtist != null) {
                                    singerName = music.mArtist;
                                    activity.musicInfo.setMusicSinger(singerName);
                                }
                                if (music.mTitle != null) {
                                    songName = music.mTitle;
                                    activity.musicInfo.setMusicName(songName);
                                }
                            } else {
                                if (info.getMusicName() != null) {
                                    songName = info.getMusicName();
                                }

                                if (info.getMusicSinger() != null) {
                                    singerName = info.getMusicSinger();
                                }
                            }
                        }
                        // The service can still be null here, and then the player's title and
                        // artist are not updated.
                        if(activity.pwmService != null){
                            activity.pwmService.getPlayer().updateTitleArtist(songName, singerName);
                        }
                        activity.checkMusicInCloud();
                    }
                    break;
                case 9:
                    // Progress tick: obj is the player's playing flag, and arg1 and arg2 are
                    // duration and position, divided by 1000 before formatting. The play state is
                    // redrawn only when the flag changes, so repeated ticks do not restart the
                    // cover animations.
                    boolean resumed = (Boolean) msg.obj;
                    if (activity.playing != resumed) {
                        activity.playing = resumed;
                        activity.updatePlayState();
                    }

                    int duration = msg.arg1;
                    int currPos = msg.arg2;

                    // Example: arg1 215000 becomes 215 seconds and shows as 03:35.
                    activity.totalTimeText.setText(activity.formatTime(duration / 1000));
                    activity.passedTimeText.setText(activity.formatTime(currPos / 1000));
                    // In both branches the loading thumb needs the player to be playing a remote
                    // source. If the engine itself is playing, the engine must also be buffering.
                    // A local source never shows the thumb here.
                    if (activity.pwmService.getPlayer().isEnginePlaying()) {
                        if (activity.pwmService.getPlayer().isEngineBuffering() && activity.pwmService.getPlayer().isPlaying()
                                && activity.pwmService.getPlayer().isEngineRemoteSource()) {
                            activity.startLoadingAnim();
                        } else {
                            activity.stopLoadingAnim();
                        }

                    } else {
                        if (activity.pwmService.getPlayer().isPlaying() && activity.pwmService.getPlayer().isEngineRemoteSource()) {
                            activity.startLoadingAnim();
                        } else {
                            activity.stopLoadingAnim();
                        }
                    }
                    // The max is the raw duration, so the position is set on the same scale as the
                    // duration.
                    activity.progressBar.setMax(duration);
                    activity.progressBar.setProgress(currPos);
                    activity.progressBar.setSecondaryProgress(activity.pwmService.getPlayer().getSeekProgress());
                    break;
                case 7:
                    activity.updatePlayState();
                    break;
                case 8:
                    // Buffering report: a null obj counts as 0. Any value of 0 or more shows the
                    // loading thumb if a remote source is playing. Exactly -100 hides it, and
                    // other negative values change nothing.
                    int percent = 0;
                    if (msg.obj != null) {
                        percent = (Integer) msg.obj;
                    }
                    if (percent >= 0) {
                        if (activity.pwmService.getPlayer().isPlaying()) {
                            if (activity.pwmService.getPlayer().isEngineRemoteSource()) {
                                activity.startLoadingAnim();
                            }
                        }
                    } else if (percent == -100) {
                        activity.stopLoadingAnim();
                    }
                    break;
                // Errors only raise a short toast; playback state is left to later messages.
                case 5:
                    String message = activity.getResources().getString(R.string.player_error);
                    activity.showToast(activity, message, Toast.LENGTH_SHORT);
                    break;
                case 4:
                    String m = activity.getResources().getString(R.string.download_error);
                    activity.showToast(activity, m, Toast.LENGTH_SHORT);
                    break;

                // Direct orders from the player to show or hide the loading thumb, with no state
                // checks.
                case 20:
                    activity.startLoadingAnim();
                    break;

                case 21:
                    activity.stopLoadingAnim();
                    break;

                case 10:
                    // Connectivity change. When the flag in obj is true or Wi-Fi is connected, any
                    // open dialog closes. Otherwise the dialog asks whether to go on playing over
                    // mobile data.
                    boolean isConnected = (Boolean) msg.obj;
                    Context context = activity;
                    if (isConnected || AppUtils.isWifiConnected(context)) {
                        if (activity.wifiDialog != null) {
                            if (activity.wifiDialog.isShowing()) {
                                activity.wifiDialog.dismiss();
                            }
                        }
                    } else {
                        if (activity.wifiDialog == null) {
                            activity.wifiDialog = new ConfirmDialog2(activity, R.style.dialog);
                            activity.wifiDialog.setContent(activity.getResources().getString(R.string.wifi_disconnect_text), activity.getResources().getString(
                                    R.string.resume_play),
                                    activity.getResources().getString(R.string.stop_play));
                            // Resume stores choice 1, allows mobile play and resumes the player.
                            // Stop stores -1, forbids it and stops playback. Both buttons close
                            // the dialog.
                            activity.wifiDialog.setButtonListeners(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(1);
                                    activity.pwmService.setAllowMobilePlay(true);
                                    activity.pwmService.getPlayer().resumePlayer();
                                    activity.wifiDialog.dismiss();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(-1);
                                    activity.pwmService.setAllowMobilePlay(false);
                                    activity.pwmService.getPlayer().stopPlayback();
                                    activity.wifiDialog.dismiss();
                                }
                            });
                            // Both buttons store a non-zero choice, so after either press these
                            // checks keep the dialog hidden on later disconnects.
                            if (0 == SmartHeadsetAppliaction.getInstance().getMobilePlayChoice()) {
                                activity.wifiDialog.show();
                            }
                        } else {
                            if (activity.wifiDialog != null) {
                                if (!activity.wifiDialog.isShowing()) {
                                    if (0 == SmartHeadsetAppliaction.getInstance().getMobilePlayChoice()) {
                                        activity.wifiDialog.show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Favourite state pushed by the player; a null obj is ignored.
                case 18:
                    if (msg.obj != null) {
                        activity.onCollectStateChanged((Boolean) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Receives answers to the lyric and picture lookups that resetPic requests. The extras may be
     * null, and they are passed on unchanged.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String name = intent.getStringExtra("music_name");
                String picUrl = intent.getStringExtra("music_pic");
                String lrcUrl = intent.getStringExtra("music_lrc");
                DebugLog.debug("xjp", "onGetLrcPicList name = " + name);
                DebugLog.debug("xjp", "onGetLrcPicList picUrl = " + picUrl);
                DebugLog.debug("xjp", "onGetLrcPicList lrcUrl = " + lrcUrl);
                onLrcPicReceived(name, picUrl, lrcUrl);
            }
        }
    };

    /**
     * Turns whole seconds into mm:ss with two-digit fields. For example, 215 gives 03:35. Minutes
     * are not split into hours, so 3725 gives 62:05.
     */
    public static String formatTime(long seconds) {
        int minute = (int) seconds / 60;
        int second = (int) (seconds % 60);
        return String.format(Locale.getDefault(), "%1$02d:%2$02d", minute, second);
    }

    /**
     * Asks the player whether the current track is collected and sets the cover's favourite mark
     * from the callback.
     */
    private void checkMusicInCloud() {
        DebugLog.debug("xjp", "isMusicInClound ");
        pwmService.getPlayer().checkCurrentCollected(new MusicPlayer2.ResultCallback() {

            @Override
            public void onResult(boolean collected) {
                if (getCoverPage() != null) {
                    getCoverPage().setFavor(collected);
                }
            }
        });
    }

    private void updateCoverInfo(MusicInfo info) {
        if (getCoverPage() != null) {
            getCoverPage().setMusicInfo(info);
        }
    }

    /**
     * Fetches page 0 from the pager adapter on first use and caches it. Returns null until the
     * pager has an adapter, so every caller checks for null. Page 0 is assumed to be a CoverPage.
     * The page is made in an update of its own, committed at once, so that the pager finds and
     * shows this same instance when it makes its pages.
     */
    private CdPlayerFragment getCoverPage() {

        if (coverPage != null) {
            return coverPage;
        } else {
            if (pager != null && pager.getAdapter() != null) {
                pager.getAdapter().startUpdate(pager);
                coverPage = (CdPlayerFragment) pager.getAdapter().instantiateItem(pager, 0);
                pager.getAdapter().finishUpdate(pager);
                return coverPage;
            }
        }
        return null;
    }

    /**
     * Applies a lookup result only if it belongs to the track still shown. Names are compared
     * exactly, and a null name never matches. The cover then rereads musicInfo.
     */
    private void onLrcPicReceived(String name, String picUrl, String lrcUrl) {
        if (musicInfo != null && musicInfo.getMusicName() != null
                && musicInfo.getMusicName().equals(name)) {
            if (getCoverPage() != null) {
                getCoverPage().setSongCover(musicInfo);
            }
        }
    }

    /**
     * Updates the cover mark, then sends the collect broadcast so that other screens can refresh.
     */
    private void onCollectStateChanged(boolean isCollected) {
        if (getCoverPage() != null) {
            getCoverPage().setFavor(isCollected);
        }
        sendCollectBroadcast();
    }

    /**
     * The picture comes from the MusicInfo's picture URL, or else from the Music's large picture.
     * The cover is refreshed in any case. When neither source gives a non-empty path, a lookup is
     * requested by name and singer, and its answer arrives at the receiver. Every caller sets
     * musicInfo to a non-null track first.
     */
    private void resetPic() {
        String picPath = "";
        if (musicInfo != null) {
            if (musicInfo.getPicUrl() != null) {
                picPath = musicInfo.getPicUrl();
            } else if (musicInfo.getMusic() != null) {
                picPath = musicInfo.getMusic().mPicBig;
            }
        }
        DebugLog.debug("xjp", "resetPic = " + picPath);
        if (getCoverPage() != null) {
            getCoverPage().setSongCover(musicInfo);
        }
        if (picPath == null || picPath.isEmpty()) {
            SmartHeadsetAppliaction.getInstance().requestLrcPic(musicInfo.getMusicName(), musicInfo.getMusicSinger());
        }
    }

    /**
     * Runs when the service becomes ready and does nothing without a service or player. It
     * registers the handler and seek bar, republishes the current track and sets the play state.
     */
    private void syncPlayerState() {
        if (null == pwmService || null == pwmService.getPlayer()) {
            return;
        }
        pwmService.getPlayer().setHandler(handler3);
        pwmService.getPlayer().bindSeekBar(progressBar);
        if (pwmService.getPlayer().getCurrentMusic() != null) {
            musicInfo = pwmService.getPlayer().getCurrentMusic();
            resetPic();
            Message msg = new Message();
            msg.what = 0;
            msg.obj = musicInfo;
            // Removing pending 0 messages first means only this track update is delivered, even if
            // an earlier one is still queued.
            handler3.removeMessages(0);
            handler3.sendMessageDelayed(msg, 150);
        }
        // An idle engine shows the paused state. Otherwise playing follows the engine, and with a
        // non-empty list the player is asked to send its play message.
        if (pwmService.getPlayer().isEngineIdle()) {
            showPausedState();
        } else {
            playing = pwmService.getPlayer().isEnginePlaying();

            updatePlayState();
            if (!pwmService.getPlayer().isListEmpty()) {
                pwmService.getPlayer().sendPlayMessage();
            }
        }

        // Shows the player's current play mode on the cover page.
        refreshCoverPosition();
        pwmService.getPlayer().setOpenRequested(false);
    }

    /**
     * Must run before bindClickListeners and before any handler message, because both use these
     * views.
     */
    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pageTab = (ImageView) findViewById(R.id.pageview_tab);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        preSongButton = (ImageButton) findViewById(R.id.pre_song);
        nextSongButton = (ImageButton) findViewById(R.id.next_song);
        totalTimeText = (TextView) findViewById(R.id.time_total);
        passedTimeText = (TextView) findViewById(R.id.time_passed);
        progressBar = (SeekBar) findViewById(R.id.progress);
        backButton = (ImageView) findViewById(R.id.back_btn);
        equalizerButton = findViewById(R.id.equalizer_btn);
        // Both thumbs get bounds set to their intrinsic size once, because start and
        // stopLoadingAnim swap them onto the seek bar later.
        loadingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_thumb);
        loadingDrawable.setBounds(new Rect(0, 0, loadingDrawable.getIntrinsicWidth(), loadingDrawable
                .getIntrinsicHeight()));
        seekThumb = getResources().getDrawable(R.drawable.ic_seekbar_thumb);
        seekThumb.setBounds(new Rect(0, 0, seekThumb.getIntrinsicWidth(), seekThumb.getIntrinsicHeight()));

        equalizerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayMusicActivity.this, EqualizerActivity.class);
                startActivity(intent);
            }
        });

        // Switches the tab indicator image between the cover page (0) and the second page (1);
        // other positions leave it as it is.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        pageTab.setImageDrawable(getResources()
                                .getDrawable(R.drawable.circle_player));
                        break;
                    case 1:
                        pageTab.setImageDrawable(getResources()
                                .getDrawable(R.drawable.lynic_page));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void showToast(Context context, String toastText, int length) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, toastText, length);
        toast.show();
    }

    /**
     * Puts the animated thumb on the seek bar and starts it; stopLoadingAnim stops it and puts the
     * normal thumb back. Both do nothing before initViews has run.
     */
    private void startLoadingAnim() {
        if (progressBar != null && loadingDrawable != null) {
            progressBar.setThumb(loadingDrawable);
            progressBar.setThumbOffset(0);
            loadingDrawable.start();
        }
    }

    private void stopLoadingAnim() {
        if (progressBar != null && loadingDrawable != null) {
            loadingDrawable.stop();
            progressBar.setThumb(seekThumb);
            progressBar.setThumbOffset(0);
        }
    }

    private void bindClickListeners() {

        // playing is flipped locally right after the toggle so the button reacts at once; message
        // 9 corrects it if the player disagrees. The notification is refreshed even when the list
        // is empty.
        playPauseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!pwmService.getPlayer().isListEmpty()) {
                    pwmService.getPlayer().togglePlayPause();
                    playing = !playing;
                    updatePlayState();
                }
                pwmService.getPlayer().updateNotification();
            }
        });

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nextSongButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!pwmService.getPlayer().isListEmpty()) {
                    pwmService.getPlayer().playNextItem();
                }
                pwmService.getPlayer().updateNotification();
            }
        });

        preSongButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!pwmService.getPlayer().isListEmpty()) {
                    pwmService.getPlayer().playPrevious();
                }
            }
        });
    }

    /**
     * Syncs the screen with the player before the parent's hook runs.
     */
    @Override
    protected void onServiceReady() {
        syncPlayerState();
        super.onServiceReady();
    }

    /**
     * Cycles the player's play mode and shows the new mode on the cover page.
     */
    public void showRecordingDialog() {
        pwmService.getPlayer().cyclePlayMode();
        refreshCoverPosition();
    }

    /**
     * Passes the player's play-mode number to the cover as its repeat mode; nothing happens
     * without a service.
     */
    private void refreshCoverPosition() {
        if (null != pwmService) {
            int pos = pwmService.getPlayer().getPlayMode();
            if (getCoverPage() != null) {
                getCoverPage().setRepeatMode(pos);
            }
        }
    }

    /**
     * Sets playing itself as well as the button and cover animations, so the flag stays in step
     * when this is called directly.
     */
    private void showPlayingState() {
        playing = true;
        playPauseButton.setImageResource(R.drawable.btn_music_pause_selector);
        clearCoverLoading();
        startCoverRotation();
    }

    private void showPausedState() {
        playing = false;
        playPauseButton.setImageResource(R.drawable.btn_burn_start_selector);
        pauseCover();
        stopCoverRotation();
    }

    private void clearCoverLoading() {
        if (getCoverPage() != null) {
            getCoverPage().scheduleDeployLaser();
        }
    }

    private void releaseCover() {
        if (getCoverPage() != null) {
            getCoverPage().stopLaserAnimation();
        }
    }

    private void pauseCover() {
        if (getCoverPage() != null) {
            getCoverPage().scheduleUnDeployLaser();
        }
    }

    private void startCoverRotation() {
        DebugLog.debug("xjp", "startRotateCover");
        if (getCoverPage() != null) {
            getCoverPage().scheduleStartRotate();
        }
    }

    private void stopCoverRotation() {
        DebugLog.debug("xjp", "stopRotateCover");
        if (getCoverPage() != null) {
            getCoverPage().scheduleStopRotate();
        }
    }

    /**
     * A loading dialog stays up until the player's callback arrives, then the favourite state is
     * applied and broadcast.
     */
    private void onCollectButtonClick() {
        DebugLog.debug("xjp", "CollextBtnOnClick ");
        AppUtils.showLoadingDialog(this);
        pwmService.getPlayer().onCollectClick(new MusicPlayer2.CollectCallback() {

            @Override
            public void onCollectResult(boolean isCollected) {
                AppUtils.dismissLoading();
                onCollectStateChanged(isCollected);
            }
        });
    }

    private void sendCollectBroadcast() {
        Intent intent = new Intent("com.priderio.app.smartheadset.android.collect");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from the cover page; ignored while the play list is empty.
     */
    public void onCoverCollectClick() {
        if (!pwmService.getPlayer().isListEmpty()) {
            onCollectButtonClick();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Redraws the button and cover from the playing flag alone, without asking the player.
     */
    public void updatePlayState() {
        if (playing) {
            showPlayingState();
        } else {
            showPausedState();
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.play_music);
        initViews();
        bindClickListeners();
        // The receiver is registered on the local broadcast manager here and removed in onDestroy.
        IntentFilter f = new IntentFilter("com.priderio.app.smartheadset.android.get.music.lrc_pic");
        broadcastManager.registerReceiver(receiver, f);
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
        // From here on the handler drops messages that the player still posts to it.
        handler3.setDestroyed(true);
    }

    @Override
    protected void onRestart() {
        // Coming back after a stop: registers the handler and seek bar again and posts the track
        // update at once. The loading thumb depends on buffering and playing only, without the
        // remote-source check that message 9 uses.
        if (null != pwmService) {
            pwmService.getPlayer().setHandler(handler3);
            pwmService.getPlayer().bindSeekBar(progressBar);
            if (pwmService.getPlayer().getCurrentMusic() != null) {
                musicInfo = pwmService.getPlayer().getCurrentMusic();
                resetPic();
                Message message = new Message();
                message.what = 0;
                message.obj = musicInfo;
                handler3.sendMessage(message);
            }
            DebugLog.debug("xjp",
                    "onResume isBuffering = " + pwmService.getPlayer().isEngineBuffering());
            DebugLog.debug("xjp", "onResume isPlay = " + pwmService.getPlayer().isPlaying());
            if (pwmService.getPlayer().isEngineBuffering() && pwmService.getPlayer().isPlaying()) {
                startLoadingAnim();
            } else {
                stopLoadingAnim();
            }
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Lets the cover animate again and redraws the play state from the stored flag.
        if (getCoverPage() != null) {
            getCoverPage().setSuspended(false);
        }
        updatePlayState();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Suspends the cover and stops its rotation and laser animation while the screen is
        // hidden.
        if (getCoverPage() != null) {
            getCoverPage().setSuspended(true);
        }
        stopCoverRotation();
        releaseCover();
        super.onStop();
    }
}
