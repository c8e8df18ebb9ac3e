/*
 * Shows the tracks of one topic passed in through the launching intent as a list under a picture
 * header, with a small player bar for the current track. onCreate turns the topic's Music entries
 * into MusicInfo rows, sizes the header from the screen width, wires the list and optionally sorts
 * the rows by pinyin off the UI thread. Playback runs through the bound service's player, which
 * gets this screen's PlayerHandler. The player, the list adapter and the menu dialog all get that
 * handler, and its message codes drive the title, seek bar, buffering spinner, collect heart,
 * player bar visibility and playlist edits. The player bar is hidden and shown from list scroll
 * gestures, and the track strip under it takes horizontal swipes to change track.
 */
package com.priderio.app.smartheadset.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.adapters.OnlineMusicAdapter;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AnimationHelper;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.CharacterParser;
import com.priderio.app.smartheadset.android.utils.MusicInfoComparator;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;
import com.priderio.app.smartheadset.android.view.MusicMenuDialog;
import com.priderio.app.smartheadset.android.view.SideBar;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.Topic;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class BannerDetailActivity extends PwmBaseActivity implements AbsListView.OnScrollListener {

    /**
     * Topic read from the "topic" intent extra in onCreate; initHeader reads its picture and
     * description, so it must be set before initViews runs.
     */
    private Topic topic;

    private ListView listView;

    private SideBar sideBar;

    private OnlineMusicAdapter musicAdapter = null;

    /**
     * Backing rows for the adapter and the list handed to the player by playList; item clicks
     * index it with the list position minus one for the header.
     */
    public ArrayList<MusicInfo> musicList = new ArrayList<MusicInfo>();

    private TextView dialogText;

    private ConfirmDialog2 wifiDialog;

    /**
     * Local copy of whether the player is playing; it decides the play button icon and is resynced
     * from the player on resume and by progress messages.
     */
    private boolean playing;

    private RelativeLayout toolbar;

    private View playerContainer;

    private SeekBar seekBar;

    private ImageView headerImage;

    private ImageView playButton;

    private ImageView collectButton;

    private ImageView backButton;

    private ImageView bufferImage;

    private TextView headerTitle;

    private TextView musicNameView;

    private TextView singerNameView;

    /**
     * Created in the constructor, before onCreate, so every init step and the player can be handed
     * the same handler.
     */
    private PlayerHandler handler;

    private int screenWidth;

    /**
     * Screen width as a float, used as the header's height in scroll math and as the base of the
     * toolbar fade range.
     */
    private float screenWidthFloat;

    /**
     * Toolbar height from resources; the fade ends when the scroll offset reaches screen width
     * minus this value.
     */
    private float headerHeight;

    private TextView playNextHint;

    private CharacterParser characterParser;

    private MusicInfoComparator musicComparator;

    /**
     * Sort setting read in onCreate; only the value 1 turns on the pinyin sort in sortMusicList.
     */
    private int playerMode;

    private RotateAnimation loadingAnimation;

    private AnimationHelper animationHelper;

    /**
     * Down point of a gesture on the track strip, relative to that view; the up event compares its
     * x against touchDownX.
     */
    private int touchDownX;

    private int touchDownY;

    /**
     * Minimum horizontal travel in pixels for a swipe; setupSwipeGesture replaces it with 100
     * times the stored scale, so a scale of 1.5 gives 150.
     */
    private int swipeThreshold = 100;

    private View musicInfoLayout;

    /**
     * Scale factor read from the "Message" preferences under "scale", defaulting to 1 when absent.
     */
    private float touchScale = 1;

    /**
     * The handler is built here on the thread that constructs the activity, which on Android is
     * the main thread, so its messages run on the UI thread.
     */
    public BannerDetailActivity() {
        handler = new PlayerHandler(this);
        playing = false;
    }

    /**
     * Dispatches player, adapter and dialog events by message code onto this activity. It holds
     * the activity only weakly, so queued or delayed messages do not keep a finished screen alive;
     * once the activity is collected, every message is dropped.
     */
    private static class PlayerHandler extends Handler {

        /**
         * Cleared by the garbage collector after the activity goes away, which is why
         * handleMessage checks for null first.
         */
        private final WeakReference<BannerDetailActivity> activityRef;

        public PlayerHandler(BannerDetailActivity activity) {
            activityRef = new WeakReference<BannerDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both default to empty strings, so the views and the player get "" rather than null
            // when a track carries no title or artist.
            String mTitle = "", mArtist = "";
            final BannerDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // a new track started playing
                case 0:
                    // Online tracks take title and artist from the attached Music object; local
                    // entries without one fall back to the MusicInfo's own name and singer.
                    if (msg.obj != null) {
                        MusicInfo info = (MusicInfo) msg.obj;
                        if (info != null) {
                            Music music = info.getMusic();
                            if (music != null) {
                                if (music.mArtist != null) {
                                    mArtist = music.mArtist;
                                }
                                if (music.mTitle != null) {
                                    mTitle = music.mTitle;
                                }
                            } else {
                                if (info.getMusicName() != null) {
                                    mTitle = info.getMusicName();
                                }
                                if (info.getMusicSinger() != null) {
                                    mArtist = info.getMusicSinger();
                                }
                            }

                        }
                        // The player gets the same title and artist shown in the bar, and the
                        // service may be unbound, so it is checked first.
                        if (activity.mService != null) {
                            activity.mService.getPlayer().updateTitleArtist(mTitle, mArtist);
                        }
                        if (activity.musicNameView != null) {
                            activity.musicNameView.setText(mTitle);
                        }
                        if (activity.singerNameView != null) {
                            activity.singerNameView.setText(mArtist);
                        }

                        // After the labels, the row highlight, spinner, player bar and heart are
                        // all refreshed for the new track; the bar is shown through the 100 ms
                        // delayed message, not directly.
                        activity.refreshMusicItem(info);
                        activity.hideLoading();
                        activity.scheduleShowPlayer();
                        activity.checkCollectState();
                        DebugLog.debug("ender", "MSG_START_PLAY mTitle = " + mTitle);
                    }
                    break;
                case 4:
                    Toast.makeText(activity, activity.getResources().getString(R.string.download_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(activity, activity.getResources().getString(R.string.player_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                // buffering state: positive while loading, -100 when finished
                case 8:
                    // Zero and negative values other than -100 leave the spinner as it is.
                    int percent = (Integer) msg.obj;
                    if (percent > 0) {
                        activity.showLoading();
                    } else if (percent == -100) {
                        activity.hideLoading();
                    }
                    break;
                // playback progress update
                case 9:
                    // The button is redrawn only when the reported state differs, which also
                    // corrects the optimistic flip done by the play button click.
                    boolean playing = (Boolean) msg.obj;
                    if (activity.playing != playing) {
                        activity.playing = playing;
                        activity.updatePlayButton();
                    }
                    // arg1 carries the duration and arg2 the position in the same unit, so the
                    // bar's max and progress stay in step; for example 200000 and 50000 put the
                    // thumb a quarter of the way.
                    int duration = msg.arg1;
                    int position = msg.arg2;
                    activity.seekBar.setMax(duration);
                    activity.seekBar.setProgress(position);
                    // The secondary track shows how far the player reports it has loaded.
                    activity.seekBar.setSecondaryProgress(activity.mService.getPlayer().getSeekProgress());

                    break;
                // wifi connection state changed
                case 10:
                    boolean succeed = (Boolean) msg.obj;
                    if (!succeed) {
                        // The dialog is built once and reused for later disconnects. It is shown
                        // only while the app's mobile-play choice is 0. Resume sets it to 1 and stop
                        // sets it to -1, so after one answer it stays hidden.
                        if (activity.wifiDialog == null) {
                            activity.wifiDialog = new ConfirmDialog2(activity, R.style.dialog);
                            activity.wifiDialog.setContent(
                                    activity.getResources().getString(R.string.wifi_disconnect_text),
                                    activity.getResources().getString(R.string.resume_play),
                                    activity.getResources().getString(R.string.stop_play));
                            activity.wifiDialog.setButtonListeners(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(1);
                                    activity.mService.setAllowMobilePlay(true);
                                    activity.wifiDialog.dismiss();
                                }
                            }, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    SmartHeadsetAppliaction.getInstance().setMobilePlayChoice(-1);
                                    activity.mService.setAllowMobilePlay(false);
                                    activity.mService.getPlayer().pausePlayback();
                                    activity.wifiDialog.dismiss();
                                }
                            });
                            if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
                                activity.wifiDialog.show();
                            }
                        } else {
                            if (activity.wifiDialog != null && !activity.wifiDialog.isShowing()
                                    && SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
                                activity.wifiDialog.show();
                            }
                        }
                    } else {
                        // Once the connection is back, an open disconnect prompt is closed without
                        // changing the stored choice.
                        if (activity.wifiDialog != null && activity.wifiDialog.isShowing()) {
                            activity.wifiDialog.dismiss();
                        }
                    }

                    break;
                case 12:
                    // Restores the singer line that refreshPlayState replaces with the next-track
                    // hint while mobile playback is not allowed.
                    if (activity.playNextHint.getVisibility() == View.VISIBLE) {
                        activity.playNextHint.setVisibility(View.INVISIBLE);
                        activity.singerNameView.setVisibility(View.VISIBLE);
                    }

                    break;
                case 14:
                    activity.hidePlayerContainer();
                    break;
                case 15:
                    activity.showPlayerContainer();
                    break;
                case 16:
                    activity.showMusicMenu((MusicInfo) msg.obj);
                    break;
                case 18:
                    if (msg.obj != null) {
                        // updateCollectButton also sends the collect broadcast, so other screens
                        // hear about the change.
                        boolean collected = (Boolean) msg.obj;
                        activity.updateCollectButton(collected);
                    }
                    break;
                case 2000:
                    if (msg.obj != null) {
                        // Only online tracks, those with a Music object, are added to the
                        // favorites; the refresh broadcast is sent either way.
                        MusicInfo music = (MusicInfo) msg.obj;
                        if (music.getMusic() != null) {
                            activity.mService.getFavoriteManager().addMusicIfAbsent(music);
                        }
                        activity.sendRefreshBroadcast();
                    }
                    break;
                case 2001:
                    if (msg.obj != null) {
                        MusicInfo music = (MusicInfo) msg.obj;
                        // Removal is keyed by track name; entries without an online Music object
                        // are also deleted from the local database by that name.
                        activity.mService.getFavoriteManager().deleteMusic(music.getMusicName());
                        if (music.getMusic() == null) {
                            MusicDao musicDao = new MusicDao(activity);
                            musicDao.deleteMusic(music.getMusicName());
                        }
                        activity.sendRefreshBroadcast();
                    }
                    break;
                case 2002:
                    if (msg.obj != null) {
                        MusicInfo music = (MusicInfo) msg.obj;
                        // The player flips the collected state and, when done, this screen
                        // broadcasts and reloads the heart for the current track.
                        activity.mService.getPlayer().toggleCollect(music, new MusicPlayer2.CollectCallback() {

                            @Override
                            public void onCollectResult(boolean collected) {
                                activity.sendCollectBroadcast();
                                activity.checkCollectState();
                            }
                        });
                    }
                    break;
                case 2003:
                    if (msg.obj != null) {
                        // Adds the chosen track to the service's favorite manager.
                        activity.addToPlaylist((MusicInfo) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hands the URL and view to the application's shared image loader.
     */
    private void loadImage(String url, ImageView image) {
        SmartHeadsetAppliaction.getInstance().getImageLoader().displayImage(url, image);
    }

    /**
     * Red heart for collected, white otherwise; a broadcast follows each call so other screens can
     * refresh.
     */
    private void updateCollectButton(boolean collected) {
        if (collected) {
            collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_red_selector));
        } else {
            collectButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_heart_white_selector));
        }
        sendCollectBroadcast();
    }

    private void refreshMusicItem(MusicInfo music) {
        // Only when the player's playing type is 0 is the row highlighted, and only once the
        // service is bound and the adapter exists.
        if (mService != null && mService.getPlayer().getPlayingType() == 0) {
            if (musicAdapter != null) {
                musicAdapter.setPlayingMusic(music);
            }
        }
    }

    private void addToPlaylist(MusicInfo info) {
        mService.getFavoriteManager().addMusicIfAbsent(info);
    }

    /**
     * Sorting runs only in sort mode 1 with at least two rows; in every case the side letter bar
     * stays hidden.
     */
    private void sortMusicList() {
        if (playerMode == 1 && musicList.size() > 1) {
            sideBar.setVisibility(View.INVISIBLE);
            // The copy holds the same MusicInfo objects, so sort letters set through musicList are
            // on the objects being sorted.
            final ArrayList<MusicInfo> sorted = new ArrayList<MusicInfo>(musicList);
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    try {
                        if (musicList != null && musicList.size() > 0) {
                            for (int i = 0; i < musicList.size(); i++) {
                                if (musicList.get(i).getMusicName() != null) {
                                    String pinyin = characterParser.toPinyin(musicList
                                            .get(i).getMusicName()
                                            .toLowerCase(Locale.getDefault()));
                                    musicList.get(i).setSortLetters(pinyin);
                                }
                            }
                        }
                        // A copy is sorted on a background thread, and musicList and the adapter
                        // are updated afterwards on the UI thread in onPostExecute.
                        Collections.sort(sorted, musicComparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    // Back on the UI thread, the sorted copy replaces the rows and the adapter is
                    // pointed at them again and refreshed.
                    musicList.clear();
                    musicList.addAll(sorted);
                    if (musicAdapter != null) {
                        musicAdapter.setMusicInfos(musicList);
                        musicAdapter.notifyDataSetChanged();
                    }
                }
            }.executeOnExecutor(Executors.newCachedThreadPool());

        } else {
            // A single row or another sort mode needs no sort, but the letter bar is still hidden.
            sideBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds the views first because each init step below uses them; initHeader relies on
     * screenWidth, set earlier by initScreenMetrics.
     */
    private void initViews() {
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.listview);

        playButton = (ImageView) findViewById(R.id.play_btn);
        collectButton = (ImageView) findViewById(R.id.collect_btn);
        musicNameView = (TextView) findViewById(R.id.music_name);
        singerNameView = (TextView) findViewById(R.id.singer_name);
        backButton = (ImageView) findViewById(R.id.back);

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        dialogText = (TextView) findViewById(R.id.dialog);
        playNextHint = (TextView) findViewById(R.id.play_next_hint);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView(dialogText);
        playerContainer = findViewById(R.id.player_container);
        musicInfoLayout = findViewById(R.id.music_info_layout);
        bufferImage = (ImageView) findViewById(R.id.buffer_load);

        // Header before adapter, since the header must be added before the adapter is attached.
        initHeader();
        initAdapter();
        initScrollTouch();
        initListeners();
    }

    /**
     * One click listener serves four views by id. The track strip has no case of its own, so the
     * performClick its touch listener issues on release lands in the default branch.
     */
    private void initListeners() {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.play_btn:
                        // With an empty player list the click does nothing; otherwise the flag
                        // flips at once and later progress messages correct it if the player
                        // disagrees.
                        if (!mService.getPlayer().isListEmpty()) {
                            mService.getPlayer().togglePlayPause();
                            playing = !playing;
                            updatePlayButton();
                        }
                        break;
                    case R.id.collect_btn:
                        onCollectClick();
                        break;
                    case R.id.back:
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };
        musicInfoLayout.setOnClickListener(listener);
        playButton.setOnClickListener(listener);
        collectButton.setOnClickListener(listener);
        backButton.setOnClickListener(listener);

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {

            @Override
            public void onLetterChanged(String s) {
                // 该字母首次出现的位置
                if (musicAdapter != null) {
                    // A letter with no matching row yields -1 and the list does not move.
                    int position = musicAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }

            }
        });
    }

    /**
     * Called from onResume and onServiceConnected; with no bound service it does nothing, so the
     * second call covers a bind that finishes after resume.
     */
    private void refreshPlayState() {
        if (mService != null) {
            playing = mService.getPlayer().isEnginePlaying();
            // Points the player's messages and seek bar at this screen again, since another screen
            // may have taken them while this one was paused.
            mService.getPlayer().setHandler(handler);
            mService.getPlayer().bindSeekBar(seekBar);
            if (!mService.getPlayer().isListEmpty()) {
                // Asks the player to send its current track message again, but only when it has
                // something queued.
                mService.getPlayer().sendPlayMessage();
            }
            // While mobile playback is not allowed, the singer line is swapped for the next-track
            // hint.
            if (!mService.getPlayer().isMobileNetworkAllowed()) {
                playNextHint.setVisibility(View.VISIBLE);
                singerNameView.setVisibility(View.INVISIBLE);
            } else {
                playNextHint.setVisibility(View.INVISIBLE);
                singerNameView.setVisibility(View.VISIBLE);
            }
            updatePlayButton();
        }

    }

    /**
     * Pause icon while playing, start icon otherwise.
     */
    private void updatePlayButton() {
        if (playing) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_small_selector));
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_start_small_selector));
        }
    }

    /**
     * Reads the screen size in pixels and the toolbar height, both needed by initHeader and
     * onScroll.
     */
    private void initScreenMetrics() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenWidthFloat = screenWidth;
        headerHeight = getResources().getDimension(R.dimen.header_height);
    }

    /**
     * Inflates the header against the list without attaching it, sizes the image and fills in the
     * topic's picture and description.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.banner_detail_listview_header, listView, false);
        headerImage = (ImageView) convertView.findViewById(R.id.image);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                headerImage.getLayoutParams());
        // The image is made as tall as the screen width, the header height that computeScrollY
        // assumes.
        layoutParam.height = screenWidth;
        headerImage.setLayoutParams(layoutParam);

        headerTitle = (TextView) convertView.findViewById(R.id.title);
        loadImage(topic.mPicture, headerImage);
        headerTitle.setText(topic.mDescription);
        // Added as not selectable, so it takes list position 0 and shifts every track down by one.
        listView.addHeaderView(convertView, "", false);
    }

    /**
     * Attaches the adapter to musicList and starts playback from the tapped row.
     */
    private void initAdapter() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < 40; i++) {
            list.add(String.valueOf(i));
        }
        // The adapter gets the handler so its rows can post messages such as the menu request.
        musicAdapter = new OnlineMusicAdapter(this, handler);
        musicAdapter.setMusicInfos(musicList);
        musicAdapter.setListView(listView);
        listView.setAdapter(musicAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and is ignored; tapping position 3 plays musicList
                // index 2 right away.
                if (position > 0) {
                    playList(musicList, position - 1, true);
                }
            }

        });
    }

    /**
     * Hides or shows the player bar from drag direction while leaving scrolling to the list.
     */
    private void initScrollTouch() {
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            int itemCount;
            int visibleCount;
            float lastY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The direction of each later move is measured from this down point, since
                        // lastY is not updated during the move.
                        lastY = event.getY();
                        itemCount = listView.getCount();
                        visibleCount = listView.getChildCount();
                        break;
                    case MotionEvent.ACTION_UP:
                        lastY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.performClick();
                        // When the list is taller than the screen, dragging up hides the bar and
                        // dragging down shows it; when everything fits, the directions are
                        // swapped.
                        if (itemCount > visibleCount) {
                            if (lastY > event.getY()) {
                                hidePlayerContainer();
                            } else if (lastY < event.getY()) {
                                scheduleShowPlayer();
                            }
                        } else {
                            if (lastY > event.getY()) {
                                scheduleShowPlayer();
                            } else if (lastY < event.getY()) {
                                hidePlayerContainer();
                            }
                        }
                    default:
                        break;
                }
                // Returning false lets the ListView still get every event and scroll normally.
                return false;
            }
        });
    }

    /**
     * Disables the heart until the player answers, so a tap cannot start a second check or toggle
     * in between, then shows red for collected and white otherwise.
     */
    private void checkCollectState() {
        DebugLog.debug("xjp", "isMusicInClound ");
        if (mService != null) {
            collectButton.setClickable(false);
            mService.getPlayer().checkCurrentCollected(new MusicPlayer2.ResultCallback() {

                @Override
                public void onResult(boolean result) {

                    collectButton.setClickable(true);
                    if (result) {
                        collectButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.icon_heart_red_selector));
                    } else {
                        collectButton.setImageDrawable(getResources()
                                .getDrawable(R.drawable.icon_heart_white_selector));
                    }
                }
            });
        }
    }

    /**
     * A loading dialog covers the wait; the player's callback closes it and draws the heart, which
     * also broadcasts the new state.
     */
    private void onCollectClick() {
        DebugLog.debug("xjp", "CollextBtnOnClick ");
        AppUtils.showLoadingDialog(BannerDetailActivity.this);
        mService.getPlayer().onCollectClick(new MusicPlayer2.CollectCallback() {

            @Override
            public void onCollectResult(boolean collected) {
                AppUtils.dismissLoading();
                updateCollectButton(collected);
            }
        });
    }

    /**
     * Tells other screens the collected state changed, through the inherited mLBM.
     */
    private void sendCollectBroadcast() {
        Intent intent = new Intent("com.priderio.app.smartheadset.android.collect");
        mLBM.sendBroadcast(intent);
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent("com.priderio.app.smartheadset.android.refresh.musiclist");
        mLBM.sendBroadcast(intent);
    }

    /**
     * Starts the spinner only when it is not already visible, so repeated buffering messages do
     * not restart the animation.
     */
    private void showLoading() {
        if (bufferImage.getVisibility() != View.VISIBLE) {
            bufferImage.setVisibility(View.VISIBLE);
            bufferImage.setImageResource(R.drawable.icon_buffer);
            LinearInterpolator lin = new LinearInterpolator();
            // Turns from 360 to 0 degrees about the image centre, one turn each 1000 ms, repeating
            // with no end at a constant speed.
            loadingAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            loadingAnimation.setDuration(1000);
            loadingAnimation.setRepeatCount(Animation.INFINITE);
            loadingAnimation.setInterpolator(lin);
            DebugLog.info("xjp", "checkLoading VISIBLE");
            bufferImage.startAnimation(loadingAnimation);
        }
    }

    /**
     * Tolerates being called before initViews, as onResume may be.
     */
    private void hideLoading() {
        if (bufferImage != null && bufferImage.getVisibility() == View.VISIBLE) {
            DebugLog.info("xjp", "checkLoading INVISIBLE");
            bufferImage.setVisibility(View.INVISIBLE);
            // Clearing the image along with hiding it leaves nothing to draw.
            bufferImage.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Run on each window focus gain, when the track strip has its laid-out size. Its screen
     * rectangle and the swipe threshold are captured once here and used by every later gesture
     * until the next focus gain.
     */
    private void setupSwipeGesture() {
        SharedPreferences prefs = getSharedPreferences("Message", Context.MODE_PRIVATE);
        touchScale = prefs.getFloat("scale", 1);
        // With a stored scale of 2 the threshold becomes 200 px.
        swipeThreshold = (int) (100 * touchScale);
        // These read 0 before layout; the down check then declines every gesture until the next
        // focus gain reads real values.
        final int width = musicInfoLayout.getWidth();
        final int height = musicInfoLayout.getHeight();
        final int[] pos = new int[2];
        musicInfoLayout.getLocationOnScreen(pos);
        final int x = pos[0];
        final int y = pos[1];
        musicInfoLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = (int) event.getX();
                        touchDownY = (int) event.getY();

                        // A down event outside the layout's rectangle on screen is declined. So is
                        // any down event while the size is still zero. Returning false on the
                        // down event means no later events of that gesture reach this listener.
                        if (event.getRawX() < x
                                || event.getRawX() > x + width
                                || event.getRawY() < y
                                || event.getRawY() > y + height
                                || width == 0 || height == 0) {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        // Any earlier pending hint-reset message is removed before a new one is
                        // queued, so only one is waiting.
                        handler.removeMessages(12);
                        handler.sendEmptyMessage(12);
                        // Lifting the finger also allows mobile playback on the player, so the
                        // next-track hint is cleared by the message above.
                        mService.getPlayer().setMobileNetworkAllowed(true);
                        // With the default threshold 100, a drag from x 40 to 180 moves 140 and
                        // plays the next item, 180 to 40 rewinds the history, and a move of 60
                        // either way opens the full player screen.
                        if ((event.getX() - touchDownX) > 0
                                && Math.abs((event.getX() - touchDownX)) > swipeThreshold) {
                            if (!mService.getPlayer().isListEmpty()) {
                                mService.getPlayer().playNextItem();
                            }
                            mService.getPlayer().updateNotification();
                        } else if ((event.getX() - touchDownX) < 0
                                && Math.abs((event.getX() - touchDownX)) > swipeThreshold) {
                            if (!mService.getPlayer().isListEmpty()) {
                                mService.getPlayer().rewindHistory();
                            }
                        } else {
                            Intent intent = new Intent(
                                    BannerDetailActivity.this,
                                    PlayMusicActivity.class);
                            startActivity(intent);
                        }
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        break;
                }
                // Returning true keeps the gesture here, so the up event arrives even when the
                // finger leaves the view.
                return true;
            }
        });
    }

    /**
     * Scroll offset of the list, counting the header as one screen width tall.
     */
    public float computeScrollY(AbsListView listView) {
        // Returns 0 when the list has no children yet.
        float top = 0.0f;
        final View child = listView.getChildAt(0);
        if (child != null) {
            final int firstPosition = listView.getFirstVisiblePosition();
            final int childTop = child.getTop();
            // From position 1 on, the header has scrolled off, so its full height, the screen
            // width, is added.
            if (firstPosition >= 1) {
                // 不是第一个元素
                top = screenWidthFloat;
            }
            // Example with screen width 1080: first position 3, top -40 and row height 200 give
            // 1080 + 40 + 600 = 1720; with the header at top -300 the result is 300.
            top += -childTop + firstPosition * child.getHeight();
        }
        return top;
    }

    public void showPlayerContainer() {
        // Shows the bar only when it is hidden, the service is bound and the player engine reports
        // not idle.
        if (playerContainer.getVisibility() != View.VISIBLE && mService != null
                && !mService.getPlayer().isEngineIdle()) {
            playerContainer.startAnimation(animationHelper.getShowAnimation());
            playerContainer.setVisibility(View.VISIBLE);
            // The black background is set after the show animation starts.
            playerContainer.setBackgroundColor(this.getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Shows a loading dialog while the player checks the track's cloud state, then opens the menu
     * with that result, whether the track is online, whether it is in favorites, and the handler
     * for the menu's actions.
     */
    public void showMusicMenu(final MusicInfo music) {
        AppUtils.showLoadingDialog(BannerDetailActivity.this);
        mService.getPlayer().checkCloudState(music, new MusicPlayer2.ResultCallback() {

            @Override
            public void onResult(boolean result) {
                boolean hasMusic = music.getMusic() != null;
                boolean inList = mService.getFavoriteManager().hasMusic(music);
                MusicMenuDialog dialog = new MusicMenuDialog(
                        BannerDetailActivity.this, R.style.AppDialog);
                dialog.setup(music, hasMusic, inList, result, handler);
                AppUtils.dismissLoading();
                dialog.show();
            }
        });
    }

    /**
     * Hands the group to the player and, when position is not negative, selects it; the current
     * track is set only when position is inside the list.
     */
    public void playList(ArrayList<MusicInfo> group, int position, boolean autoPlay) {
        if (mService.getPlayer() != null) {
            mService.getPlayer().setHandler(handler);
            mService.getPlayer().setOnlineList(group);
            if (position >= 0) {
                mService.getPlayer().setPosition(position);
                if (group != null && group.size() > position) {
                    MusicInfo music = group.get(position);
                    mService.getPlayer().setCurrentMusic(music);
                }
            }
            // Without auto play, a start message for the player's current position is posted to
            // this handler, so the bar updates as if that track had begun, without playing it.
            if (autoPlay) {
                mService.getPlayer().playOnline();
            } else {
                if (group != null && group.size() > 0) {
                    Message msg = new Message();
                    msg.what = 0;
                    final MusicInfo music = group.get(mService.getPlayer().getPosition());
                    msg.obj = music;
                    mService.getPlayer().setCurrentMusic(music);
                    handler.sendMessage(msg);
                }
            }
        }

    }

    /**
     * Debounces showing: each call cancels the pending show and requeues it 100 ms out, so a run
     * of calls shows the bar once.
     */
    public void scheduleShowPlayer() {
        handler.removeMessages(15);
        handler.sendEmptyMessageDelayed(15, 100);
        DebugLog.debug("ender", "handleShowPlayerContainer");
    }

    /**
     * Cancels any queued show first, so a show scheduled just before cannot undo this hide.
     */
    public void hidePlayerContainer() {
        DebugLog.debug("ender", "hidePlayerContainer");
        handler.removeMessages(15);
        if (playerContainer.getVisibility() == View.VISIBLE) {
            playerContainer.startAnimation(animationHelper.getHideAnimation());
            playerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Fades the toolbar from clear to opaque black as the header scrolls away.
        float scrollY = computeScrollY(view);
        Log.d("xjp", "getScrollY=" + scrollY);

        // Example with screen width 1080 and a toolbar height of 144: the fade range is 936.
        final float MAX_SCROLL_Y = screenWidthFloat - headerHeight;
        // Scroll 468 gives (936 - 468) / 936 = 0.5; any scroll of 936 or more clamps this to 0.
        float offset = Math.max((MAX_SCROLL_Y - scrollY) / MAX_SCROLL_Y, 0.0f);
        Log.d("xjp", "offset=" + (1.0f - offset));
        // So scroll 0 gives alpha 0, scroll 468 gives 127 and scroll 936 or more gives 255.
        int alpha = (int) (255 * (1.0f - offset));
        toolbar.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    /**
     * Order matters: the rows must exist before the adapter is built, screen size before the
     * header is sized, and views before the sort touches the letter bar and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_detail);

        animationHelper = new AnimationHelper();
        // Read once here; a change to the setting shows up only when the screen is created again.
        playerMode = AppUtils.getSortType(this);
        characterParser = CharacterParser.getInstance();
        musicComparator = new MusicInfoComparator();

        // Without a topic, or one with no track list, the list starts empty.
        topic = (Topic) getIntent().getSerializableExtra("topic");
        if (topic != null && topic.getMusicList() != null) {
            List<Music> list = topic.getMusicList();
            for (int i = 0; i < list.size(); i++) {
                MusicInfo music = new MusicInfo();
                // Each row from the topic starts marked collected and keeps the source Music, so
                // it counts as an online track elsewhere in this class.
                music.setCollected(true);
                music.setMusicName(list.get(i).mTitle);
                music.setMusicSinger(list.get(i).mArtist);
                music.setPicUrl(list.get(i).mPicBig);
                music.setMusic(list.get(i));
                musicList.add(music);
            }
        }
        // Must come before initViews, as initHeader sizes the header image from screenWidth.
        initScreenMetrics();
        initViews();
        sortMusicList();
    }

    @Override
    protected void onDestroy() {
        // The rows are cleared before the base class tears down, and the helpers are released
        // after.
        musicList.clear();
        super.onDestroy();
        topic = null;
        characterParser = null;
        loadingAnimation = null;
        musicComparator = null;
        animationHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page timing opened in onResume, keyed by class name.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        // Clears any spinner left from before the pause, then resyncs the player, handler and seek
        // bar with this screen.
        hideLoading();
        refreshPlayState();
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    protected void onServiceConnected() {

        if (musicAdapter != null) {
            musicAdapter.notifyDataSetChanged();
        }
        // The adapter is refreshed and the player state reloaded now that mService is available.
        refreshPlayState();
        super.onServiceConnected();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Focus gain means the track strip has been laid out, so its size and screen position
            // are real.
            setupSwipeGesture();
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
