/*
 * Runs the music list screen: a pager of list pages with a sliding tab indicator under the tabs,
 * and a mini player bar with title, singer, a seek bar, play and heart buttons and a buffering
 * spinner. The player in the bound service and the list pages report back through handler2. Its
 * message codes carry progress, track changes, buffering, favourite add and delete, wifi changes
 * and a list refresh (213) that several senders debounce by 200 ms. Page fragments are reached
 * through page(position). Most handler work needs pwmService, which is set only once the service
 * binds, so onServiceReady and onResume both call restorePlaybackState to point the player at this
 * handler. The two broadcast receivers registered in onCreate are removed in onDestroy, after
 * which the handler drops every message.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.adapters.MainPagerAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.burning.CollectMusicFragment;
import com.priderio.app.smartheadset.android.burning.LocalMusicFragment;
import com.priderio.app.smartheadset.android.burning.OnlineHdFragment;
import com.priderio.app.smartheadset.android.burning.OnlineMusicFragment;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AnimationHelper;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.CustomViewPager;
import com.priderio.app.smartheadset.android.view.MusicMenuDialog;
import com.priderio.app.smartheadset.android.view.StrokeTextView;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.onlinedata.FreshMusicManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * pwmService, broadcastManager, onServiceReady and the onDestroy and onResume chain are inherited
 * from RecordingActivity; pwmService stays null until the service is bound.
 */
public class MusicListActivity extends RecordingActivity {

    /**
     * A pager whose swiping can be switched off; initPager turns it off outside the Chinese
     * locale.
     */
    private CustomViewPager pager;

    private ImageView backButton, menuButton, searchButton;
    private ImageView playButton, collectButton;
    private TextView favoriteTab, onlineTab, localTab;

    private ImageView bufferLoadView;

    private RotateAnimation loadingAnimation;

    private LocalMusicFragment localFragment;
    private View musicInfoLayout;
    private TextView musicNameText;
    private TextView singerNameText;
    private OnlineMusicFragment favoriteFragment;

    /**
     * Position selected last; onPageSelected reads it to choose where the indicator slides from,
     * and only then overwrites it.
     */
    private int currentPage;
    /**
     * Half the screen width, set in initBottomLine; the indicator for position n starts at n *
     * indicatorWidth. On a 1080 px wide screen this is 540, with indicatorOffset2 1080 and
     * indicatorOffset3 1620.
     */
    private int indicatorWidth;
    private int indicatorOffset2;
    private int indicatorOffset3;
    /**
     * Rebuilt on page changes that match one of the switch's cases and started on bottomLine with
     * fill-after, so the line stays where it ends.
     */
    private Animation indicatorAnimation = null;

    private PopupWindow menuPopup;

    private SeekBar seekBar;
    private ConfirmDialog2 wifiWarningDialog;

    /**
     * 0 for the default order and 1 for letter order, as saved from the popup menu; the pages read
     * it through getSortType.
     */
    private int sortType;
    /**
     * Built with the activity on the main thread, so every player callback posted here runs on the
     * UI thread; it is handed to the player and the options dialog.
     */
    public MusicHandler handler2 = new MusicHandler(this);
    /**
     * This screen's copy of the play state, changed by message 9, message 0, the play button and
     * restorePlaybackState; it picks the play or pause icon.
     */
    private boolean isPlaying = false;

    /**
     * Last known title and artist; message 0 keeps the old value whenever the new track has no
     * value for a field.
     */
    private String musicName = "";
    private String singerName = "";
    private View bottomLine;
    private TextView playNextHint;

    private View playerContainer;
    private AnimationHelper playerAnimations;

    /**
     * Smallest horizontal travel in pixels that counts as a swipe; setupTouchSwipe resets it to
     * 100 and scales it.
     */
    private int swipeThreshold = 100;
    private float playerScale = 1f;

    private Toast toast;
    /**
     * Where the last ACTION_DOWN landed, in coordinates relative to musicInfoLayout.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * Hot-list retries made so far; message 13 retries only while it is below 3.
     */
    private int loadRetryCount = 0;

    private MusicMenuDialog musicOptionsDialog;

    private boolean resumed = false;

    /**
     * A favourites broadcast reloads the page at position 3, without asking it to play.
     */
    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFavoriteList();
        }
    };

    /**
     * Does nothing outside the Chinese locale, where getPlayerInfoListener returns null.
     */
    private void refreshFavoriteList() {
        if (getPlayerInfoListener() != null) {
            getPlayerInfoListener().loadData(false);
        }
    }

    private void refreshLocalList() {
        if (getLocalFragment() != null) {
            getLocalFragment().reloadList();
        }
    }

    /**
     * Bursts of refresh broadcasts collapse into one message 213, run 200 ms after the last one.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler2.removeMessages(213);
            handler2.sendEmptyMessageDelayed(213, 200);
        }
    };

    /**
     * Removes a pending show first, so a scheduled message 15 cannot bring the container back
     * right after it is hidden.
     */
    public void hidePlayerContainer() {
        handler2.removeMessages(15);
        if (playerContainer != null && playerContainer.getVisibility() == View.VISIBLE) {
            if (playerAnimations != null) {
                playerContainer.startAnimation(playerAnimations.getHideAnimation());
            }
            playerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Every page is told the new track; the online and favourite-list pages are skipped when they
     * resolve to null.
     */
    private void notifyMusicChanged(MusicInfo info) {
        if (pwmService != null) {
            if (getOnlineFragment() != null) {
                getOnlineFragment().notifyDataChanged();
            }
            if (getLocalFragment() != null) {
                getLocalFragment().onMusicChanged(info);
            }
            if (getPlayerInfoListener() != null) {
                getPlayerInfoListener().notifyDataChanged();
            }
            if (getFavoriteFragment() != null) {
                getFavoriteFragment().refreshMusic(info);
            }
        }
    }

    /**
     * Resets the retry counter to 1 before fetching, which leaves room for two more tries through
     * message 13 (1 to 2, 2 to 3, then stop).
     */
    private void notifyPlayStateChanged(boolean toPlay) {
        if (pwmService != null) {
            loadRetryCount = 1;
            fetchHotMusic();
            if (getPlayerInfoListener() != null) {
                getPlayerInfoListener().loadData(toPlay);
            }
            if (getFavoriteFragment() != null) {
                getFavoriteFragment().loadMusic(toPlay);
            }
            if (getLocalFragment() != null) {
                getLocalFragment().refreshList();
            }
        }
    }


    /**
     * Holds the activity through a weak reference, so delayed messages still in the queue do not
     * keep it from being collected. A cleared reference or the destroyed flag makes handleMessage
     * drop the message.
     */
    private static class MusicHandler extends Handler {
        private WeakReference<MusicListActivity> activityRef;
        /**
         * Set in onDestroy; fetchHotMusic's listener reads it too.
         */
        private boolean destroyed = false;

        public MusicHandler(MusicListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void setDestroyed(boolean destroyed) {
            this.destroyed = destroyed;
        }

        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            final MusicListActivity activity = activityRef.get();
            if (activity == null) return;
            // Several cases call activity.pwmService without a null check, so they rely on the
            // service being bound when they arrive.
            switch (msg.what) {
                // playback progress
                case 9:
                    // obj must be a Boolean. The button is redrawn only when the state changes,
                    // not on every progress tick.
                    boolean isPlay = (boolean) msg.obj;
                    if (activity.isPlaying != isPlay) {
                        activity.isPlaying = isPlay;
                        activity.updatePlayButton();
                    }

                    // arg1 becomes the seek bar maximum and arg2 its progress.
                    final int max = msg.arg1;
                    final int seek = msg.arg2;
                    // While the engine is playing, the spinner shows only if the engine is
                    // buffering and the player is playing a remote source. Otherwise it shows
                    // whenever the player is playing and the engine's source is remote.
                    if (activity.pwmService.getPlayer().isEnginePlaying()) {
                        if (activity.pwmService.getPlayer().isEngineBuffering() &&
                                activity.pwmService.getPlayer().isPlaying()
                                && activity.pwmService.getPlayer().isEngineRemoteSource()) {
                            activity.showBuffering();
                        } else {
                            activity.hideBuffering();
                        }
                    } else {
                        if (activity.pwmService.getPlayer().isPlaying()
                                && activity.pwmService.getPlayer().isEngineRemoteSource()) {
                            activity.showBuffering();
                        } else {
                            activity.hideBuffering();
                        }
                    }
                    activity.seekBar.setMax(max);
                    activity.seekBar.setProgress(seek);
                    int second = activity.pwmService.getPlayer().getSeekProgress();
                    activity.seekBar.setSecondaryProgress(second);
                    break;

                // 14 hides the mini player and 15 shows it; scheduleShowPlayer posts 15.
                case 14:

                    activity.hidePlayerContainer();
                    break;

                case 15:
                    activity.showPlayerContainer();
                    break;

                // a track was selected for playback
                case 0: {
                    // Posted by the play-list methods below and by restorePlaybackState through
                    // sendPlayMessage, carrying the MusicInfo to show.
                    if (msg.obj != null) {
                        MusicInfo info = (MusicInfo) msg.obj;
                        DebugLog.debug("xjp", "MSG_START_PLAY name = " + info.getMusicName());
                        if (info != null) {
                            // A track with a Music object takes its artist and title from it;
                            // otherwise the MusicInfo's own name and singer are used.
                            Music music = info.getMusic();
                            if (music != null) {
                                if (music.mArtist != null) {
                                    activity.singerName = music.mArtist;
                                }
                                if (music.mTitle != null) {
                                    activity.musicName = music.mTitle;
                                }
                            } else {
                                if (info.getMusicName() != null) {
                                    activity.musicName = info.getMusicName();
                                }
                                if (info.getMusicSinger() != null) {
                                    activity.singerName = info.getMusicSinger();
                                }
                            }
                        }
                        if (activity.pwmService != null) {
                            // The player gets the same strings, so it can update its title and
                            // artist.
                            activity.pwmService.getPlayer().updateTitleArtist(activity.musicName, activity.singerName);
                        }
                        if (activity.musicNameText != null) {
                            activity.musicNameText.setText(activity.musicName);
                        }
                        if (activity.singerNameText != null) {
                            activity.singerNameText.setText(activity.singerName);
                        }
                        // After the texts are set, the pages are told, the bar is scheduled to
                        // show, the heart is checked, and the play state is read back from the
                        // engine.
                        activity.notifyMusicChanged(info);
                        activity.scheduleShowPlayer();
                        activity.checkCollectState();
                        if (activity.pwmService != null) {
                            // Counts as playing only when the engine is not idle and the player
                            // reports playing.
                            activity.isPlaying = !activity.pwmService.getPlayer().isEngineIdle()
                                    && activity.pwmService.getPlayer().isPlaying();
                        }
                        activity.updatePlayButton();
                    }
                }
                break;
                case 12: {
                    // Posted after a swipe: puts the singer name back in place of the play-next
                    // hint.
                    if (activity.playNextHint.getVisibility() == View.VISIBLE) {
                        activity.playNextHint.setVisibility(View.INVISIBLE);
                        activity.singerNameText.setVisibility(View.VISIBLE);
                    }
                }
                break;
                // retry loading the hot music list
                case 13:
                    // Runs one second after a failed hot-list reply. With a network it tries again
                    // while fewer than three tries have been made; without one it only shows a
                    // toast and schedules nothing.
                    if (AppUtils.isNetworkConnected(activity)) {
                        if (activity.loadRetryCount < 3) {
                            activity.loadRetryCount++;
                            activity.fetchHotMusic();
                        }
                        break;
                    }
                    activity.showToast(activity, activity.getResources().getString(R.string.network_disconnected), Toast.LENGTH_LONG);
                    break;
                case 2003: {
                    if (msg.obj != null) {
                        MusicInfo info = (MusicInfo) msg.obj;
                        // Adds the track to favourites with no list refresh, unlike message 2000.
                        activity.addToFavorite(info);
                    }
                }
                break;
                case 20:
                    activity.showBuffering();
                    break;

                case 21:
                    activity.hideBuffering();
                    break;

                case 2004:
                    if (msg.obj != null) {
                        activity.showMusicOptions((MusicInfo) msg.obj);
                    }
                    break;

                case 2002:
                    if (msg.obj != null) {
                        MusicInfo info = (MusicInfo) msg.obj;
                        // The callback reloads the favourites page and asks again whether the
                        // current track is collected, since the toggled track may be the one
                        // playing.
                        activity.pwmService.getPlayer().toggleCollect(info, new MusicPlayer2.CollectCallback() {
                            @Override
                            public void onCollectResult(boolean isCollected) {
                                activity.refreshFavoriteList();
                                activity.checkCollectState();
                            }
                        });
                    }
                    break;

                // refresh the lists
                case 213:
                    // Debounced senders post an empty message with no obj, so toPlay stays false;
                    // only a sender with a Boolean obj asks the pages to play.
                    boolean toPlay = false;
                    if (msg.obj != null) {
                        toPlay = (boolean) msg.obj;
                    }
                    activity.notifyPlayStateChanged(toPlay);
                    break;

                case 18: {
                    if (msg.obj != null) {
                        activity.updateCollectIcon((boolean) msg.obj);
                    }
                }
                break;

                case 2000:
                    if (msg.obj != null) {
                        MusicInfo musicInfo = (MusicInfo) msg.obj;
                        // Only tracks with a Music object go to the favourite manager, but the
                        // lists are refreshed in both cases.
                        if (musicInfo.getMusic() != null) {
                            activity.pwmService.getFavoriteManager().addMusicIfAbsent(musicInfo);
                        }
                        activity.handler2.removeMessages(213);
                        activity.handler2.sendEmptyMessageDelayed(213, 200);
                    }
                    break;

                case 2001:
                    if (msg.obj != null && activity != null) {
                        MusicInfo musicInfo = (MusicInfo) msg.obj;
                        boolean deleted = false;
                        // Tracks without a Music object are deleted by name through MusicDao
                        // first; its result can hide the failure toast below.
                        if (musicInfo.getMusic() == null) {
                            deleted = new MusicDao(activity).deleteMusic(musicInfo.getMusicName());
                        }
                        activity.checkCollectState();
                        if (activity.pwmService != null) {
                            if (musicInfo.getMusic() != null) {
                                // Tracks with a Music object are also removed from the cloud by
                                // id, with no callback.
                                activity.pwmService.getCloudManager().delCloundSong(activity, musicInfo.getMusic().mId, null);
                            }
                            // A failed favorite-manager delete shows a toast, unless the delete
                            // above already removed the row from the same table. The refresh below
                            // still runs.
                            if (!activity.pwmService.getFavoriteManager().deleteMusic(musicInfo.getMusicName()) && !deleted) {
                                activity.showToast(activity, activity.getString(R.string.del_music_failed), Toast.LENGTH_SHORT);
                            }
                        }
                        // However the deletes went, the lists are refreshed 200 ms later.
                        activity.handler2.removeMessages(213);
                        activity.handler2.sendEmptyMessageDelayed(213, 200);
                    }
                    break;

                case 4:
                    activity.showToast(activity, activity.getResources().getString(R.string.download_error), Toast.LENGTH_SHORT);
                    break;

                case 5:
                    activity.showToast(activity, activity.getResources().getString(R.string.player_error), Toast.LENGTH_SHORT);
                    break;
                // wifi state changed
                case 10:
                    // obj is a Boolean that is true on wifi.
                    boolean isWifi = (boolean) msg.obj;
                    // The warning applies only off wifi while the player does not allow mobile
                    // data; in every other case an open warning is closed.
                    if (!isWifi && !activity.pwmService.getPlayer().isMobileNetworkAllowed()) {
                        if (activity.wifiWarningDialog == null) {
                            // Built once and reused; later wifi losses only show it again.
                            activity.wifiWarningDialog = new ConfirmDialog2(activity, R.style.dialog);
                            activity.wifiWarningDialog.setContent(
                                    activity.getResources().getString(R.string.wifi_disconnect_text),
                                    activity.getResources().getString(R.string.resume_play),
                                    activity.getResources().getString(R.string.stop_play));
                            activity.wifiWarningDialog.setButtonListeners(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Resume stores 1, resumes the player and allows mobile play
                                    // in the service.
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(1);
                                    activity.pwmService.getPlayer().resumePlayer();
                                    activity.pwmService.setAllowMobilePlay(true);
                                    activity.wifiWarningDialog.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stop stores -1, forbids mobile play and stops playback.
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(-1);
                                    activity.pwmService.setAllowMobilePlay(false);
                                    activity.pwmService.getPlayer().stopPlayback();
                                    activity.wifiWarningDialog.dismiss();
                                }
                            });
                            // The dialog shows only while the stored choice is 0; the buttons
                            // store 1 or -1.
                            if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
                                activity.wifiWarningDialog.show();
                            }
                        } else {
                            if (activity.wifiWarningDialog != null && !activity.wifiWarningDialog.isShowing()
                                    && SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
                                activity.wifiWarningDialog.show();
                            }
                        }
                    } else {
                        if (activity.wifiWarningDialog != null && activity.wifiWarningDialog.isShowing()) {
                            activity.wifiWarningDialog.dismiss();
                        }
                    }
                    break;

                // buffering update
                case 8:
                    // A missing obj counts as 0 percent. Negative values, or a player that is not
                    // playing a remote source, leave the spinner alone, except -100, which hides it.
                    int percent = 0;
                    if (msg.obj != null) {
                        // obj is an Integer percentage.
                        percent = (Integer) msg.obj;
                    }
                    if (percent < 0 || !activity.pwmService.getPlayer().isPlaying()
                            || !activity.pwmService.getPlayer().isEngineRemoteSource()) {
                        if (percent == -100) {
                            activity.hideBuffering();
                        }
                    } else {
                        activity.showBuffering();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Cancels the toast still on screen, so messages replace each other instead of queueing.
     */
    private void showToast(Context context, String msg, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_list_layout);
        // Read once here; the popup menu updates it when the order changes.
        sortType = AppUtils.getSortType(MusicListActivity.this);

        playerAnimations = new AnimationHelper();
        // These two receivers are unregistered in onDestroy.
        broadcastManager.registerReceiver(collectReceiver, new IntentFilter("com.priderio.app.smartheadset.android.collect"));
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter("com.priderio.app.smartheadset.android.refresh.musiclist"));
        // Views must exist first: initPager uses onlineTab, bottomLine and the indicator sizes
        // from initBottomLine, and bindClickListeners attaches to the same views.
        bindViews();

        initPager();

        bindClickListeners();
    }


    private void bindViews() {

        backButton = (ImageView) findViewById(R.id.back_btn);
        menuButton = (ImageView) findViewById(R.id.menu_btn);
        searchButton = (ImageView) findViewById(R.id.search_btn);
        playButton = (ImageView) findViewById(R.id.play_btn);
        collectButton = (ImageView) findViewById(R.id.collect_btn);
        favoriteTab = (TextView) findViewById(R.id.my_favorite);
        onlineTab = (TextView) findViewById(R.id.online_hd);
        localTab = (TextView) findViewById(R.id.local_music);
        musicNameText = (TextView) findViewById(R.id.music_name);
        singerNameText = (TextView) findViewById(R.id.singer_name);
        pager = (CustomViewPager) findViewById(R.id.pager);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        playNextHint = (TextView) findViewById(R.id.play_next_hint);
        musicInfoLayout = findViewById(R.id.music_info_layout);
        bufferLoadView = (ImageView) findViewById(R.id.buffer_load);
        playerContainer = findViewById(R.id.player_container);

        StrokeTextView tv = (StrokeTextView) findViewById(R.id.title_tx);

        TextPaint paint = tv.getPaint();
        // The title is drawn with fake bold on its own paint.
        paint.setFakeBoldText(true);

        // isPlaying starts false, so this sets the start icon.
        updatePlayButton();
        initBottomLine();
        // Consuming every touch keeps the user from dragging the bar; it only shows progress from
        // message 9.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Besides swapping the icon, a playing state with auto play-next enabled opens
     * PlayMusicActivity once: the flag is then cleared, so coming back from the player stays on
     * the list. The pwmService check covers the call from bindViews before binding.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            if (playButton != null) {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_small_selector));
            }
            if (pwmService != null && pwmService.getPlayer().isAutoPlayNext()) {
                Intent intent = new Intent();
                intent.setClass(MusicListActivity.this, PlayMusicActivity.class);
                startActivity(intent);
                pwmService.getPlayer().setAutoPlayNext(false);
            }
        } else {
            if (playButton != null) {
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_start_small_selector));
            }
        }
    }

    private void initBottomLine() {
        // With no bottom line in the layout the indicator sizes stay 0.
        bottomLine = (View) findViewById(R.id.iv_bottom_line);
        if (bottomLine != null) {
            bottomLine.setBackgroundColor(getResources().getColor(R.color.iv_bottom_line_color));
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenW = dm.widthPixels;
            // Example: a 720 px wide screen gives a 360 px line and a 360 px step, so page 3 puts
            // the line at 1080 px.
            bottomLine.getLayoutParams().width = (int) (screenW / 2.0);
            indicatorWidth = (int) (screenW / 2.0);
            indicatorOffset2 = 2 * indicatorWidth;
            indicatorOffset3 = 3 * indicatorWidth;
        }
    }

    private void initPager() {
        if (pager != null) {
            // Keeps up to two pages on each side of the current one alive, instead of the default
            // of one.
            pager.setOffscreenPageLimit(2);
            MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Any page change reschedules the mini player to show.
                    scheduleShowPlayer();
                    switch (i) {
                        // Position 0 highlights onlineTab, the tab whose click selects page 0.
                        case 0:
                            favoriteTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            onlineTab.setTextColor(getResources().getColor(R.color.music_page_menu_selected_textcolor));
                            localTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            // The slide starts from the previous page's X and ends at 0.
                            if (currentPage == 1) {
                                indicatorAnimation = new TranslateAnimation(indicatorWidth, 0, 0, 0);
                            } else if (currentPage == 2) {
                                indicatorAnimation = new TranslateAnimation(indicatorOffset2, 0, 0, 0);

                            } else if (currentPage == 3) {
                                indicatorAnimation = new TranslateAnimation(indicatorOffset3, 0, 0, 0);

                            }
                            if (getOnlineFragment() != null) {
                                getOnlineFragment().notifyDataChanged();
                            }
                            break;
                        // Position 1 highlights localTab and reloads the local list.
                        case 1:
                            favoriteTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            onlineTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            localTab.setTextColor(getResources().getColor(R.color.music_page_menu_selected_textcolor));
                            if (currentPage == 0) {
                                indicatorAnimation = new TranslateAnimation(0, indicatorWidth, 0, 0);

                            } else if (currentPage == 2) {
                                indicatorAnimation = new TranslateAnimation(indicatorOffset2, indicatorWidth, 0, 0);

                            } else if (currentPage == 3) {
                                indicatorAnimation = new TranslateAnimation(indicatorOffset3, indicatorWidth, 0, 0);

                            }
                            if (getLocalFragment() != null) {
                                getLocalFragment().reloadList();
                            }
                            break;
                        // Page 2 has no tab of its own; it only moves the line, leaving tab
                        // colours as they were.
                        case 2:
                            indicatorAnimation = new TranslateAnimation(currentPage * indicatorWidth, indicatorOffset2, 0, 0);
                            break;
                        // Page 3 highlights favoriteTab and refreshes the page at position 3.
                        case 3:
                            indicatorAnimation = new TranslateAnimation(currentPage * indicatorWidth, indicatorOffset3, 0, 0);
                            favoriteTab.setTextColor(getResources().getColor(R.color.music_page_menu_selected_textcolor));
                            onlineTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            localTab.setTextColor(getResources().getColor(R.color.music_page_menu_textcolor));
                            if (getPlayerInfoListener() != null) {
                                getPlayerInfoListener().notifyDataChanged();
                            }
                            break;
                        default:
                            break;
                    }
                    // Updated only after the switch, because each case reads the old value as the
                    // slide's starting page.
                    currentPage = i;
                    // Example: going from page 1 to 3 with indicatorWidth 540 slides from 540 to
                    // 1620 over 300 ms.
                    indicatorAnimation.setFillAfter(true);
                    indicatorAnimation.setDuration(300);
                    bottomLine.startAnimation(indicatorAnimation);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // In the Chinese locale the pager swipes and opens at page 0. Elsewhere the online tab
            // and the line are hidden, swiping is off, and the pager is fixed on page 1.
            if (AppUtils.isChineseLocale()) {
                pager.setPagingEnabled(true);
                pager.setCurrentItem(0);
                currentPage = 0;
            } else {
                onlineTab.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                pager.setPagingEnabled(false);
                pager.setCurrentItem(1);
                currentPage = 1;
            }
        }
    }

    /**
     * One listener serves every button and picks its action by view id.
     */
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.online_hd:
                        // Tabs map to pages: online_hd to 0, local_music to 1, my_favorite to 3.
                        pager.setCurrentItem(0);
                        break;

                    case R.id.local_music:
                        pager.setCurrentItem(1);
                        break;

                    case R.id.my_favorite:
                        pager.setCurrentItem(3);
                        break;

                    case R.id.menu_btn:

                        showMenuPopup(v);
                        break;

                    case R.id.search_btn:
                        startActivity(new Intent(MusicListActivity.this, ScanMusicActivity.class));
                        break;

                    case R.id.back_btn:
                        MusicListActivity.this.finish();
                        break;

                    case R.id.play_btn:
                        // Ignored while the player's list is empty. The local flag is flipped at
                        // once; message 9 corrects it if the player ends up in another state.
                        if (!pwmService.getPlayer().isListEmpty()) {
                            pwmService.getPlayer().togglePlayPause();
                            isPlaying = !isPlaying;
                            updatePlayButton();
                        }
                        break;

                    case R.id.collect_btn:
                        onCollectClicked();
                        break;

                    default:
                        break;

                }
            }
        };

        // Taps and swipes on the music info bar are decided in setupTouchSwipe, which calls
        // performClick on each release.
        musicInfoLayout.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        collectButton.setOnClickListener(clickListener);
        favoriteTab.setOnClickListener(clickListener);
        onlineTab.setOnClickListener(clickListener);
        localTab.setOnClickListener(clickListener);
    }

    /**
     * A loading dialog stays up until the player answers; the answer sets the heart icon and
     * reloads both lists.
     */
    private void onCollectClicked() {
        DebugLog.debug("xjp", "CollextBtnOnClick ");
        AppUtils.showLoadingDialog(this);
        pwmService.getPlayer().onCollectClick(new MusicPlayer2.CollectCallback() {
            @Override
            public void onCollectResult(boolean isCollected) {
                AppUtils.dismissLoading();
                updateCollectIcon(isCollected);
            }
        });
    }

    /**
     * Unlike checkCollectState, this also reloads the local and favourites lists.
     */
    private void updateCollectIcon(boolean isCollected) {
        if (isCollected) {
            collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_red_selector));
        } else {
            collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_white_selector));
        }
        refreshLocalList();
        refreshFavoriteList();
    }

    /**
     * Disables the heart until the answer arrives, so a tap cannot act on a state not yet known;
     * only the icon changes here.
     */
    private void checkCollectState() {
        DebugLog.debug("xjp", "isMusicInClound ");
        collectButton.setClickable(false);
        pwmService.getPlayer().checkCurrentCollected(new MusicPlayer2.ResultCallback() {
            @Override
            public void onResult(boolean ret) {
                DebugLog.debug("ender", "isMusicInClound Callback ret = " + ret);
                collectButton.setClickable(true);
                if (ret) {
                    collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_red_selector));
                } else {
                    collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_white_selector));
                }
            }
        });
    }

    /**
     * Starts the spinner only when it is not already visible, so repeated calls from message 9 or
     * 8 do not restart the rotation.
     */
    private void showBuffering() {
        if (bufferLoadView != null) {
            if (bufferLoadView.getVisibility() != View.VISIBLE) {
                bufferLoadView.setVisibility(View.VISIBLE);
                bufferLoadView.setImageResource(R.drawable.icon_buffer);
                LinearInterpolator lin = new LinearInterpolator();
                // Turns from 360 to 0 degrees around its centre, counter-clockwise, once per
                // second, forever, at a steady speed.
                loadingAnimation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                loadingAnimation.setDuration(1000);
                loadingAnimation.setRepeatCount(Animation.INFINITE);
                loadingAnimation.setInterpolator(lin);
                DebugLog.info("xjp", "checkLoading VISIBLE");
                bufferLoadView.startAnimation(loadingAnimation);
            }
        }
    }

    /**
     * Blanks the image as it hides the view.
     */
    private void hideBuffering() {
        if (bufferLoadView != null) {
            if (bufferLoadView.getVisibility() == View.VISIBLE) {
                DebugLog.info("xjp", "checkLoading INVISIBLE");
                bufferLoadView.setVisibility(View.GONE);
                bufferLoadView.setImageResource(android.R.color.transparent);
            }
        }
    }

    private void addToFavorite(final MusicInfo info) {
        pwmService.getFavoriteManager().addMusicIfAbsent(info);
    }

    /**
     * Runs when the window gains focus, since the bar's size and screen position are known only
     * after layout.
     */
    private void setupTouchSwipe() {
        if (musicInfoLayout != null) {
            swipeThreshold = 100;
            SharedPreferences sp = getSharedPreferences("Message", Context.MODE_PRIVATE);
            // The scale stored under "scale" in the "Message" preferences multiplies the
            // threshold; 1.5 turns 100 into 150 px.
            playerScale = sp.getFloat("scale", 1.0f);
            swipeThreshold = (int) (swipeThreshold * playerScale);
            final int width = musicInfoLayout.getWidth();
            final int height = musicInfoLayout.getHeight();
            int[] location = new int[2];
            // The bar's bounds are captured now; the listener checks touches against this
            // snapshot.
            musicInfoLayout.getLocationOnScreen(location);
            final int left = location[0];
            final int top = location[1];
            musicInfoLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchDownX = (int) event.getX();
                            touchDownY = (int) event.getY();
                            // Returning false for a down outside the snapshot, or while the bar
                            // has no size, tells Android not to send the rest of that gesture.
                            ret = event.getRawX() >= left && event.getRawX() <= left + width
                                    && event.getRawY() >= top && event.getRawY() <= top + height
                                    && width != 0 && height != 0;
                            break;

                        case MotionEvent.ACTION_UP:
                            // Called on every release, whatever the gesture turns out to be.
                            v.performClick();
                            // With a 100 px threshold, a down at x = 50 and an up at x = 200 moves
                            // 150 px right, which plays the next item; an up at x = 120 moves only
                            // 70 px and counts as a tap.
                            if (event.getX() > touchDownX
                                    && Math.abs(event.getX() - touchDownX) > swipeThreshold) {
                                DebugLog.debug("xjp", "onTouch playNext ");
                                // A swipe allows mobile data on the player before it skips.
                                pwmService.getPlayer().setMobileNetworkAllowed(true);
                                if (!pwmService.getPlayer().isListEmpty()) {
                                    pwmService.getPlayer().playNextItem();
                                }
                                // Removing a pending message 12 before sending it keeps at most
                                // one in the queue.
                                handler2.removeMessages(12);
                                handler2.sendEmptyMessage(12);
                                // Only the next-track swipe updates the notification here.
                                pwmService.getPlayer().updateNotification();
                            } else if (event.getX() < touchDownX
                                    && Math.abs(event.getX() - touchDownX) > swipeThreshold) {
                                DebugLog.debug("xjp", "onTouch playPrevious ");
                                pwmService.getPlayer().setMobileNetworkAllowed(true);
                                if (!pwmService.getPlayer().isListEmpty()) {
                                    pwmService.getPlayer().rewindHistory();
                                }
                                handler2.removeMessages(12);
                                handler2.sendEmptyMessage(12);
                            } else {
                                // A tap, or a move inside the threshold, opens the full player
                                // screen.
                                Intent intent = new Intent();
                                intent.setClass(MusicListActivity.this, PlayMusicActivity.class);
                                startActivity(intent);
                            }
                            break;
                        default:
                            break;
                    }
                    return ret;
                }
            });
        }
    }

    /**
     * The popup is built on the first call and reused afterwards; its dismiss listener rotates the
     * anchor given on that first call.
     */
    private void showMenuPopup(final View anchor) {
        if (menuPopup == null) {
            View view = getLayoutInflater().inflate(R.layout.popup_window, null, false);
            menuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopup.setFocusable(true);
            menuPopup.setOutsideTouchable(true);
            // A background drawable, even a transparent one, lets PopupWindow close on touches
            // outside it.
            menuPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            menuPopup.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Any focus change on the content closes the popup.
                    menuPopup.dismiss();
                }
            });
            menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    anchor.startAnimation(AnimationUtils.loadAnimation(
                            MusicListActivity.this, R.anim.rotate_anti_clockwise_90));
                }
            });

            View lySearch = view.findViewById(R.id.search);
            View lyDefaultSort = view.findViewById(R.id.default_sort);
            View lyLetterSort = view.findViewById(R.id.letter_sort);
            View lyEqualizer = view.findViewById(R.id.equalizer_setting);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.search:
                            startActivity(new Intent(MusicListActivity.this, ScanMusicActivity.class));
                            break;
                        case R.id.default_sort:
                            // Picking the order already in use saves nothing and does not refresh.
                            if (sortType != 0) {
                                AppUtils.saveSortType(MusicListActivity.this, 0);
                                // sortType is read back from storage, not set directly, so it
                                // matches what was saved.
                                sortType = AppUtils.getSortType(MusicListActivity.this);
                                handler2.removeMessages(213);
                                handler2.sendEmptyMessageDelayed(213, 200);
                            }
                            break;
                        case R.id.letter_sort:
                            if (sortType != 1) {
                                AppUtils.saveSortType(MusicListActivity.this, 1);
                                sortType = AppUtils.getSortType(MusicListActivity.this);
                                handler2.removeMessages(213);
                                handler2.sendEmptyMessageDelayed(213, 200);
                            }

                            break;

                        case R.id.equalizer_setting:
                            Intent equalizerIntent = new Intent(MusicListActivity.this, EqualizerActivity.class);
                            startActivity(equalizerIntent);
                            break;
                    }
                    // Every item closes the popup after its action.
                    menuPopup.dismiss();
                }
            };

            lySearch.setOnClickListener(listener);
            lyDefaultSort.setOnClickListener(listener);
            lyLetterSort.setOnClickListener(listener);
            lyEqualizer.setOnClickListener(listener);
        }

        anchor.startAnimation(AnimationUtils.loadAnimation(
                this, R.anim.rotate_clockwise_90));
        // The popup drops 100 dp left and 8 dp up from the anchor; at density 2 that is 200 px and
        // 16 px.
        int dp100 = AppUtils.dpToPx(this, 100);
        int dp8 = AppUtils.dpToPx(this, 8);
        menuPopup.showAsDropDown(anchor, -dp100, -dp8);
    }

    /**
     * The pager's page at this position, made in an update of its own, committed at once, so that
     * the pager finds and shows this same instance when it makes its pages.
     */
    private Object page(int position) {
        pager.getAdapter().startUpdate(pager);
        Object page = pager.getAdapter().instantiateItem(pager, position);
        pager.getAdapter().finishUpdate(pager);
        return page;
    }

    /**
     * Not cached, unlike the local and favourite getters, so every call runs an adapter update
     * through page().
     */
    private OnlineHdFragment getOnlineFragment() {
        // The online HD page is position 2, there only while online content is enabled.
        return AppUtils.isChineseLocale() ? (OnlineHdFragment) page(2) : null;
    }

    /**
     * Cached after the first lookup; the pager's adapter must be set before the first call.
     */
    private LocalMusicFragment getLocalFragment() {
        if (localFragment == null) {
            localFragment = (LocalMusicFragment) page(1);
        }
        return localFragment;
    }

    /**
     * Null outside the Chinese locale; otherwise looked up once and cached.
     */
    private OnlineMusicFragment getFavoriteFragment() {
        if (!AppUtils.isChineseLocale()) {
            return null;
        }
        if (favoriteFragment == null) {
            favoriteFragment = (OnlineMusicFragment) page(0);
        }
        return favoriteFragment;
    }

    /**
     * Not cached; each call goes through page().
     */
    private CollectMusicFragment getPlayerInfoListener() {
        // The cloud favourites page is position 3, there only while online content is enabled.
        return AppUtils.isChineseLocale() ? (CollectMusicFragment) page(3) : null;
    }

    /**
     * Installs a listener on the service for fresh and hot music replies; only the hot reply is
     * handled.
     */
    private void fetchHotMusic() {
        pwmService.setMusicListener(new FreshMusicManager.FreshMusicListener() {
            @Override
            public void onGetFreshMusic(MusicList musicList) {

            }

            @Override
            public void onGetHotMusic(MusicList musicList) {
                // A result arriving after onDestroy is dropped, as the pages can no longer change.
                if (handler2.destroyed) {
                    return;
                }
                DebugLog.debug("xjp", "MusicList = " + musicList.toString());
                // Any error code other than 50000 schedules message 13 one second later to retry.
                // The list is still passed to the online page either way.
                if (musicList.getErrorCode() != 50000) {
                    handler2.removeMessages(13);
                    handler2.sendEmptyMessageDelayed(13, 1 * 1000);
                }
                if (getOnlineFragment() != null) {
                    getOnlineFragment().onMusicListLoaded(musicList);
                }
            }
        });
    }

    /**
     * Clears a pending hide as well as a pending show, then shows the bar 500 ms later; repeated
     * calls keep pushing the show back.
     */
    public void scheduleShowPlayer() {
        if (handler2 != null) {
            handler2.removeMessages(15);
            handler2.removeMessages(14);
            handler2.sendEmptyMessageDelayed(15, 500);
        }
    }

    /**
     * Showing again after hiding replays the helper's show animation.
     */
    private void showPlayerContainer() {
        if (playerContainer != null && playerContainer.getVisibility() != View.VISIBLE) {
            // The container is shown only once the service is bound and the engine is not idle.
            if (pwmService != null && !pwmService.getPlayer().isEngineIdle()) {
                if (playerAnimations != null) {
                    playerContainer.startAnimation(playerAnimations.getShowAnimation());
                }
                playerContainer.setVisibility(View.VISIBLE);
                playerContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            }
        }
    }

    /**
     * Despite the name, posts message 2004, which opens the options dialog 50 ms later; a newer
     * call replaces one still waiting.
     */
    public void playMusicInfo(MusicInfo obj) {
        handler2.removeMessages(2004);
        Message message = new Message();
        message.what = 2004;
        message.obj = obj;
        handler2.sendMessageDelayed(message, 50);
    }

    /**
     * A null track with the dialog already open returns early.
     */
    private void showMusicOptions(final MusicInfo info) {
        if (info == null) {
            if (musicOptionsDialog != null && musicOptionsDialog.isShowing()) {
                return;
            }
        }
        AppUtils.showLoadingDialog(this);
        // A loading dialog covers the wait for the cloud state of the track.
        pwmService.getPlayer().checkCloudState(info, new MusicPlayer2.ResultCallback() {
            @Override
            public void onResult(boolean ret) {
                // If the loading dialog was closed before the answer came, the answer is dropped
                // and no menu opens.
                if (AppUtils.isLoading()) {
                    AppUtils.dismissLoading();
                    boolean hasMusic = info.getMusic() != null;
                    // The menu is set up from whether the track has a Music object, whether the
                    // favourite manager holds it, and the cloud state returned here.
                    boolean hasMusicCollected = pwmService.getFavoriteManager().hasMusic(info);
                    // Built once; each opening re-runs setup with the new track.
                    if (musicOptionsDialog == null) {
                        musicOptionsDialog = new MusicMenuDialog(
                                MusicListActivity.this, R.style.AppDialog);
                        musicOptionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                handler2.removeMessages(2004);
                            }
                        });
                    }
                    // The handler goes to the dialog along with the track data.
                    musicOptionsDialog.setup(info, hasMusic, hasMusicCollected, ret, handler2);
                    // Clears any queued 2004 so a duplicate cannot reopen the menu right after it
                    // shows.
                    handler2.removeMessages(2004);
                    musicOptionsDialog.show();
                }
            }
        });
    }

    /**
     * Called from onResume and onServiceReady; before binding it returns at once, and the binding
     * call does the work.
     */
    private void restorePlaybackState() {
        if (pwmService == null || pwmService.getPlayer() == null) {
            return;
        }

        isPlaying = pwmService.getPlayer().isEnginePlaying();
        // From here on, the player's progress, track and buffering messages reach this screen.
        pwmService.getPlayer().setHandler(handler2);
        pwmService.getPlayer().bindSeekBar(seekBar);
        if (!pwmService.getPlayer().isListEmpty()) {
            // With a non-empty list the player re-sends its current track, so message 0 fills the
            // title and singer again.
            pwmService.getPlayer().sendPlayMessage();
        }

        // While mobile data is not allowed on the player, the play-next hint replaces the singer
        // line.
        if (!pwmService.getPlayer().isMobileNetworkAllowed()) {
            playNextHint.setVisibility(View.VISIBLE);
            singerNameText.setVisibility(View.INVISIBLE);
        } else {
            singerNameText.setVisibility(View.VISIBLE);
            playNextHint.setVisibility(View.INVISIBLE);
        }
        updatePlayButton();

        // Fetches the hot list again each time the screen resumes or the service binds.
        showRecordingDialog();

        DebugLog.debug("xjp", "onResume isBuffering = " + pwmService.getPlayer().isEngineBuffering());
        DebugLog.debug("xjp", "onResume isPlay = " + pwmService.getPlayer().isPlaying());
        // Unlike message 9, this check does not look at whether the source is remote.
        if (pwmService.getPlayer().isEngineBuffering() && pwmService.getPlayer().isPlaying()) {
            showBuffering();
        } else {
            hideBuffering();
        }
    }

    /**
     * Deferred by 50 ms through message 2001; a newer request replaces one still waiting.
     */
    public void scheduleMusicDelete(MusicInfo musicInfo) {
        handler2.removeMessages(2001);
        Message message = new Message();
        message.what = 2001;
        message.obj = musicInfo;
        handler2.sendMessageDelayed(message, 50);
    }

    /**
     * Playing type 0 marks the online list. A negative position keeps the player's own position.
     */
    public void playMusicList(ArrayList<MusicInfo> onLineList, int position, boolean play) {
        if (pwmService != null && pwmService.getPlayer() != null) {
            pwmService.getPlayer().setHandler(handler2);
            pwmService.getPlayer().setOnlineList(onLineList);
            pwmService.getPlayer().setPlayingType(0);
            if (position >= 0) {
                pwmService.getPlayer().setPosition(position);
                // Example: with 5 items and position 2 the current music is item 2; a position of
                // 5 or more sets the position but not the track.
                if (onLineList != null && onLineList.size() > position) {
                    MusicInfo info = onLineList.get(position);
                    pwmService.getPlayer().setCurrentMusic(info);
                }
            }

            // Without play, the player is not started; message 0 is posted at once so the bar
            // shows the track at the player's position.
            if (play) {
                pwmService.getPlayer().playOnline();
            } else {
                if (onLineList != null && onLineList.size() > 0) {
                    Message msg = new Message();
                    msg.what = 0;
                    // Reads the player's position, so that position must be inside this list.
                    MusicInfo info = onLineList.get(pwmService.getPlayer().getPosition());
                    msg.obj = info;
                    pwmService.getPlayer().setCurrentMusic(info);
                    handler2.sendMessage(msg);
                }
            }
        }
    }

    /**
     * A null list is ignored entirely. Playing type 1 marks the local list, and the current track
     * is set only when not playing.
     */
    public void playLocalList(ArrayList<MusicInfo> locallist, int position, boolean play) {
        if (pwmService != null && pwmService.getPlayer() != null && locallist != null) {
            pwmService.getPlayer().setHandler(handler2);
            pwmService.getPlayer().setLocalList(locallist);
            pwmService.getPlayer().setPlayingType(1);
            if (position >= 0) {
                pwmService.getPlayer().setPosition(position);
            }
            if (play) {
                pwmService.getPlayer().playLocal();
            } else {
                if (locallist != null && locallist.size() > 0) {
                    MusicInfo info = locallist.get(pwmService.getPlayer().getPosition());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = info;
                    pwmService.getPlayer().setCurrentMusic(info);
                    handler2.sendMessage(msg);
                }
            }
        }
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    /**
     * Same flow as the local list, but the playing type is left as it was.
     */
    public void playFavoriteList(ArrayList<MusicInfo> cloudList, final int position, final boolean play) {
        DebugLog.debug("xjp", "playFavoriteMusic position = " + position + "  toPlay = " + play);
        if (pwmService != null && pwmService.getPlayer() != null && cloudList != null) {
            pwmService.getPlayer().setHandler(handler2);
            pwmService.getPlayer().setCloudList(cloudList);
            if (position >= 0) {
                pwmService.getPlayer().setPosition(position);
            }
            if (play) {
                pwmService.getPlayer().playCloudList();
            } else {
                if (cloudList != null && cloudList.size() > 0) {
                    MusicInfo info = cloudList.get(pwmService.getPlayer().getPosition());
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = info;
                    pwmService.getPlayer().setCurrentMusic(info);
                    handler2.sendMessage(msg);
                }
            }
        }
    }

    /**
     * The favourite page gets the service before playback state is restored; the superclass call
     * comes last.
     */
    @Override
    protected void onServiceReady() {
        DebugLog.debug("xjp", "MusicListActivity onServiceConnected");
        if (pager != null && pager.getAdapter() != null && getFavoriteFragment() != null) {
            getFavoriteFragment().setDownloadService(pwmService);
        }
        restorePlaybackState();
        super.onServiceReady();
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed first so no broadcast posts into a closing screen.
        broadcastManager.unregisterReceiver(collectReceiver);
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
        // Set after super.onDestroy; from then on every queued or late message is dropped.
        handler2.setDestroyed(true);
    }

    @Override
    protected void onPause() {
        setResumed(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        DebugLog.debug("xjp", "MusicListActivity onResume");
        if (pwmService != null && getFavoriteFragment() != null) {
            getFavoriteFragment().setDownloadService(pwmService);
        }
        restorePlaybackState();
        super.onResume();
        setResumed(true);
    }

    /**
     * Asks the service for the hot page's list: when the list opens or comes back, and from the
     * hot page's empty view.
     */
    public void showRecordingDialog() {
        if (pwmService != null) {
            fetchHotMusic();
        }
    }

    public void onDeviceDisconnected() {

    }

    /**
     * Read by the list pages to order their lists.
     */
    public int getSortType() {
        return sortType;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Each focus gain installs the listener again with fresh bounds, so layout changes are
        // picked up.
        if (hasFocus) {
            setupTouchSwipe();
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
