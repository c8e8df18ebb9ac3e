/*
 * Wraps a MusicPlayer engine with four playlists (online, local, cloud, recent), chosen by
 * playingType, and handles track choice, a history of played entries, audio focus, a progress
 * poller, volume fades and the media notification. The public play and skip methods pick an index
 * into the active list, hand that item to the engine, record it in historyStack and schedule a
 * notification refresh. The engine reports back through playerHandler. Its messages update the
 * playing flag, title and artist, fades and the precomputed next index, and most are passed on to
 * the UI Handler given by setHandler. Collection state is kept in a local MusicDao for items
 * without a Music object, and in the cloud service by Music id for the rest.
 */
package com.priderio.app.smartheadset.android.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.storage.StoragePaths;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.priderio.app.smartheadset.android.utils.AudioArtworkLoader;
import com.priderio.app.smartheadset.android.utils.NotificationBox;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.model.Music;
import com.ixderex.music.onlinedata.CloundManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MusicPlayer2 {

    private final String tag = "Ting";
    /**
     * Playback engine for one item at a time; its handler is playerHandler, so every engine event
     * arrives as a message handled in the callback below.
     */
    private MusicPlayer engine;
    /**
     * The four playlists, selected by playingType values 0 to 3. The setters keep the caller's
     * list by reference, while playList copies into recentList, so recentList is the only one this
     * class fills itself.
     */
    private ArrayList<MusicInfo> onlineList = new ArrayList<MusicInfo>();
    private ArrayList<MusicInfo> localList = new ArrayList<MusicInfo>();
    private ArrayList<MusicInfo> cloudList = new ArrayList<MusicInfo>();
    private ArrayList<MusicInfo> recentList = new ArrayList<MusicInfo>();

    private Context context = null;
    /**
     * Last Toast shown; showToast cancels it before making a new one, so quick repeated actions do
     * not queue their messages.
     */
    private Toast toast;
    /**
     * Gate for updateNotification: nothing is posted until a play call, resumePlayer, a seek or
     * setNotificationEnabled sets it.
     */
    private boolean notificationActive = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Played entries, each a map whose key current holds the index in its list and whose key
     * playing holds the playingType. historyIndex points at the entry now playing; a play method
     * that switches list type clears both.
     */
    private ArrayList<Map<String, Integer>> historyStack = new ArrayList<Map<String, Integer>>();
    private int historyIndex = 0;
    /**
     * 0 plays in order, 1 picks at random, 2 repeats the current item; cyclePlayMode steps 0, 1, 2
     * and back to 0.
     */
    private int playMode = 0;
    private boolean playing = false;
    private int playingType = -1; // 0:online 1:local 2:cloud 3:recent
    /**
     * position is the index of the current item in the active list. nextPosition is the index
     * chooseNextPosition has picked for the next advance, and it equals position while no fresh
     * choice has been made.
     */
    private int position = 0;
    private int nextPosition = 0;
    private MusicInfo currentMusic;
    private boolean notifyEnabled = false;
    /**
     * Makes chooseNextPosition pick again even when a choice is already pending. It is set
     * whenever the list or the list type changes; this class only ever sets it to true, and
     * callers can clear it through setForceRefresh.
     */
    private boolean forceRefresh = false;
    private boolean openRequested = false;

    /**
     * Notification text and cover. title and artist come from engine start messages or
     * updateTitleArtist, and fall back to the item's name and singer whenever title is empty.
     */
    private String coverUrl;
    private String title = "";
    private String artist = "";
    /**
     * Filled on the first requestAudioFocus call; stopPlayback and releasePlayback abandon focus
     * only when it is non-null, so before any play they skip that step.
     */
    private AudioManager audioManager;

    /**
     * Items that carry a Music object are collected through this cloud manager by Music id; the
     * others are stored in the local MusicDao.
     */
    private CloundManager cloudManager;
    private MusicDao favoriteManager;

    private boolean mobileNetworkAllowed = false;
    private boolean autoPlayNext = true;

    /**
     * Creates the engine and routes its events to playerHandler, then opens the download database
     * and sets the download save path. Field initialisers run before the constructor body, so
     * playerHandler already exists when it is handed to the engine. Handler(Callback) binds to the
     * calling thread's Looper, so the player must be built on a thread that has one.
     */
    public MusicPlayer2(Context context) {
        super();
        this.context = context;
        cloudManager = OnlineManagerEngine.getInstance(context).getCloundManager(context);
        favoriteManager = new MusicDao(this.context);
        engine = new MusicPlayer(context);
        engine.setHandler(playerHandler);

        savePath = StoragePaths.getDownloadPath();
        downloadManager = DownloadManager.getInstance(context);
        downloadManager.openDownloadDB(context);
        downloadManager.setSavePath(savePath);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Called at the end of each successful play method to push the now-playing pair (position,
     * playingType) and point historyIndex at it.
     */
    private void recordHistory() {
        Map<String, Integer> currentHistory = null;
        // Appends only when the stack is empty or historyIndex sits at the newest entry. While
        // the user has rewound, replayed entries are not recorded again; with 3 entries and
        // historyIndex 1 or 0, nothing is added.
        if (historyStack.isEmpty() || (historyIndex == (historyStack.size() - 1))) {
            // In repeat mode, replaying the item that historyIndex already points to adds no
            // entry; for example, repeating index 4 of the local list three times leaves the stack
            // as it was.
            if (playMode == 2 && historyStack.size() > 0 && historyIndex < historyStack.size()) {
                currentHistory = historyStack.get(historyIndex);
                int nowCurrent = currentHistory.get("current");
                int nowPlaying = currentHistory.get("playing");
                if ((nowCurrent == position) && (nowPlaying == playingType)) {
                    return;
                }
            }
            // An entry equal to the newest one is never pushed twice, so playing the same index of
            // the same list again, for example after a stop and a play, keeps the stack size.
            if (historyStack.size() > 0) {
                currentHistory = historyStack.get(historyStack.size() - 1);
                int nowCurrent = currentHistory.get("current");
                int nowPlaying = currentHistory.get("playing");
                if ((nowCurrent == position) && (nowPlaying == playingType)) {
                    return;
                }
            }

            // Each entry is a new map, and historyIndex moves to it; a stack that grows to 3
            // entries leaves historyIndex at 2.
            currentHistory = new HashMap<String, Integer>();
            currentHistory.put("current", position);
            currentHistory.put("playing", playingType);
            historyStack.add(currentHistory);
            historyIndex = historyStack.size() - 1;
        }
    }

    /**
     * Runs once per second on playerHandler after startSeekBarUpdate and pushes duration and
     * position to the UI while the engine is prepared, not paused and playing. It posts itself
     * again even when it skips the update or catches an exception, so once started the polling
     * goes on.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            try {
                if (!engine.isPaused() && engine.isPrepared()) {
                    if (engine.isPlayingNow()) {
                        notifyPlaybackState();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Removing before posting keeps only one pending copy, even if the runnable was also
            // posted by startSeekBarUpdate.
            playerHandler.removeCallbacks(this);
            playerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Handles the engine's messages and this class's own scheduled work (17 refreshes the
     * notification, 19 steps a fade) on the thread that created the player. Returning false lets
     * the Handler's own handleMessage run as well.
     */
    private Handler playerHandler = new Handler(new Handler.Callback() {
        // Fade level kept between messages; case 19 clamps it to 0..1 before each step.
        float volume = 1;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // Wi-Fi is treated as off whenever no network at all is connected;
                    // onWifiStatusChanged then decides whether to resume, report or stop.
                    boolean isWifi = AppUtils.isWifiConnected(context);
                    boolean isNetwork = AppUtils.isNetworkConnected(context);
                    if (!isNetwork) {
                        isWifi = false;
                    }
                    onWifiStatusChanged(isWifi);
                    break;
                case 8:
                    // progress in percent
                    int enginePosition;
                    if (msg.obj != null) {
                        enginePosition = (Integer) msg.obj;
                    } else {
                        enginePosition = 0;
                    }
                    // seekProgress becomes that share of the engine duration; for example, a
                    // duration of 200000 and a value of 25 give 200000 * 25 / 100 = 50000. The
                    // multiplication comes first, so only the final division truncates.
                    if (enginePosition >= 0) {
                        try {
                            seekProgress = engine.getDuration() * enginePosition / 100;
                            notifyPlaybackState();
                        } catch (Exception ex) {
                        }
                    }
                    // While the engine plays, or once the value reaches 100, the UI receives -100
                    // instead of the percentage; for example, 40 during preparation is passed on
                    // as 40, and 100 becomes -100.
                    if ((engine != null && engine.isPlayingNow()) || enginePosition == 100) {
                        enginePosition = -100;
                    }
                    if (playbackHandler != null) {
                        Message m = new Message();
                        m.what = 8;
                        m.obj = enginePosition;
                        playbackHandler.sendMessage(m);
                    }
                    break;
                // Start of an item: passes it to the UI 150 ms later, replacing any pending start
                // message, and takes title and artist from the Music object if present, else from
                // the item's name and singer. currentMusic is only updated here when a UI handler
                // is set.
                case 0:
                    com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag,
                            "TingPlayer.MSG_START_PLAY");
                    if (playbackHandler != null) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = msg.obj;
                        currentMusic = (MusicInfo) msg.obj;
                        playbackHandler.removeMessages(0);
                        playbackHandler.sendMessageDelayed(message, 150);
                    }
                    if (currentMusic != null) {
                        Music musicItem = currentMusic.getMusic();
                        if (musicItem != null) {
                            if (musicItem.mArtist != null) {
                                artist = musicItem.mArtist;
                            }
                            if (musicItem.mTitle != null) {
                                title = musicItem.mTitle;
                            }
                        } else {
                            if (currentMusic.getMusicName() != null) {
                                title = currentMusic.getMusicName();
                            }
                            if (currentMusic.getMusicSinger() != null) {
                                artist = currentMusic.getMusicSinger();
                            }
                        }
                    }
                    updateNotificationDelayed(300);
                    // Then sends a local broadcast whose receiver can register for media buttons.
                    broadcastManager.sendBroadcast(new Intent(
                            "com.priderio.app.smartheadset.android.register_media_button_receiver"));
                    break;
                // Engine ready: starts a fade-in made of message 19 repeated every 20 ms, syncs
                // playing with the engine's paused state, refreshes the notification and
                // precomputes the next index.
                case 1:
                    fadeIn = true;
                    playerHandler.removeMessages(19);
                    playerHandler.sendEmptyMessageDelayed(19, 20);
                    // playing mirrors the engine here instead of being forced true, so an engine
                    // that comes up paused leaves it false.
                    playing = engine.isPaused() ? false : true;
                    updateNotificationDelayed(0);
                    chooseNextPosition(false);

                    break;
                // fade
                case 19:
                    // Each step applies the current level, then moves it. Fading in adds 0.025 per
                    // 20 ms step, so 0 to 1 takes about 40 steps, near 0.8 s. Fading out first
                    // caps the level at 0.5, then subtracts 0.0052 per step, about 97 steps or
                    // near 2 s to reach 0, after which fadeIn turns true again.
                    if (volume > 1.0) {
                        volume = 1.0f;
                    } else if (volume < 0) {
                        volume = 0f;
                    }
                    setEngineVolume(volume);

                    if (fadeIn) { // gradually increase
                        if (volume < 0) {
                            volume = 0;
                        }
                        volume += 0.025f;
                        if (volume >= 1.0) {
                            setEngineVolume(volume);
                            volume = 1.0f;
                            fadeIn = false;
                        }
                    } else { // gradually decrease
                        if (volume > 0.5) {
                            volume = 0.5f;
                        }
                        volume -= 0.0052f;
                        if (volume <= 0) {
                            setEngineVolume(volume);
                            if (volume < 0) {
                                volume = 0;
                            }
                            fadeIn = true;
                        }
                    }
                    // Steps repeat while the level is below 1. After a fade-out reaches 0, fadeIn
                    // is true, so the following steps raise the level back to 1 and then stop.
                    if (volume < 1.0) {
                        playerHandler.removeMessages(19);
                        playerHandler
                                .sendEmptyMessageDelayed(19, 20);
                    }
                    break;
                // Play/pause change: syncs playing with the engine, refreshes the notification and
                // sends an empty message 8, which case 8 reads as 0 percent.
                case 9:
                    playing = engine.isPaused() ? false : true;
                    updateNotificationDelayed(0);
                    playerHandler.removeMessages(8);
                    playerHandler.sendEmptyMessage(8);
                    break;
                // Messages 4 and 5 are passed to the UI handler as empty messages with the same
                // code.
                case 4:
                    if (playbackHandler != null) {
                        playbackHandler
                                .sendEmptyMessage(4);
                    }
                    break;
                case 5:
                    if (playbackHandler != null) {
                        playbackHandler
                                .sendEmptyMessage(5);
                    }
                    break;
                // End of an item: it moves on only while playing is still true, so a pause or stop
                // that cleared playing first prevents an automatic advance.
                case 3:
                    if (playing) {
                        playing = false;
                        updateNotificationDelayed(300);
                        playNextTrack();
                    }
                    break;
                // The engine's release request runs the same teardown as a call to
                // releasePlayback.
                case 22:
                    releasePlayback();
                    break;
                case 7:
                    setEngineVolume(1);
                    playing = true;
                    break;
                // Notification refresh; while paused and NotificationBox.notificationType is 1,
                // the refresh is skipped. getInstance is called before the static field is read.
                case 17:
                    if (!playing) {
                        NotificationBox.getInstance(context);
                        if (NotificationBox.notificationType == 1) {
                            break;
                        }
                    }
                    updateNotification();
                    break;
                // Messages 20 and 21 each cancel any pending 20 or 21 in the UI queue before
                // sending, so the UI sees only the latest of the two.
                case 20:
                    if (playbackHandler != null) {
                        playbackHandler.removeMessages(21);
                        playbackHandler.removeMessages(20);
                        playbackHandler.sendEmptyMessage(20);
                    }
                    break;
                case 21:
                    if (playbackHandler != null) {
                        playbackHandler.removeMessages(20);
                        playbackHandler.removeMessages(21);
                        playbackHandler.sendEmptyMessage(21);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Advances in the active list: moves historyIndex to the newest entry, stops the engine, steps
     * position through advanceTrack and plays the new index. A position already past the end of
     * the list is reset to 0.
     */
    private void playNextTrack() {
        // Jumping to the newest entry lets recordHistory add again after a rewind; for example,
        // index 1 of 4 entries becomes 3.
        if (historyStack.size() > 0) {
            historyIndex = historyStack.size() - 1;
        }
        engine.stop();
        if (playingType == 0) {
            if (onlineList != null && onlineList.size() > 0) {
                if (position < onlineList.size()) {
                    advanceTrack(onlineList.size());
                } else {
                    position = 0;
                }
                playOnline();
            }
        } else if (playingType == 3) {
            if (recentList != null && recentList.size() > 0) {
                if (position < recentList.size()) {
                    advanceTrack(recentList.size());
                } else {
                    position = 0;
                }
                playRecent();
            }
        } else if (playingType == 1) {
            if (localList != null && localList.size() > 0) {
                if (position < localList.size()) {
                    advanceTrack(localList.size());
                } else {
                    position = 0;
                }

                playLocal();
            }
        } else if (playingType == 2) {
            if (cloudList != null && cloudList.size() > 0) {
                if (position < cloudList.size()) {
                    advanceTrack(cloudList.size());
                } else {
                    position = 0;
                }
                playCloudList();
            }
        }
        playing = true;
        notifyPlaybackState();
        updateNotificationDelayed(300);
    }

    /**
     * Sends message 9 with obj set to the playing flag, arg1 to the engine duration and arg2 to
     * the engine position. Any older pending 9 is dropped, so the UI only handles the latest.
     */
    private void notifyPlaybackState() {
        try {
            Message msg = new Message();
            msg.what = 9;
            msg.obj = playing;
            int duration = engine.getDuration();
            // This local position shadows the field and holds the engine's playback position, not
            // the list index.
            int position = engine.getCurrentPosition();
            msg.arg1 = duration;
            msg.arg2 = position;
            if (playbackHandler != null) {
                playbackHandler.removeMessages(9);
                playbackHandler.sendMessage(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Result of a collection check; true means the item is collected.
     */
    public interface ResultCallback {
        public void onResult(boolean isFounded);
    }

    /**
     * Starts the one-second poller again after 200 ms, replacing any pending run; each play method
     * and each seek call it.
     */
    private void startSeekBarUpdate() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "updateSeekBar");
        if (playerHandler != null) {
            playerHandler.removeCallbacks(seekBarUpdater);
            playerHandler.postDelayed(seekBarUpdater, 200);
        }
    }

    /**
     * Show a message to the user.
     *
     * @param context  Context to show the Toast
     * @param msgText  Message to show
     * @param duration Toast#LENGTH_LONG or Toast#LENGTH_SHORT
     */
    private void showToast(Context context, String msgText, int duration) {
        // Cancelling the previous toast first means fast repeated collect clicks show only the
        // newest text.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msgText, duration);
        toast.show();
    }

    /**
     * Pauses on transient or permanent focus loss and lowers volume to 0.2 on a duck, remembering
     * in originalPLayState whether playback was running. On regain it resumes only if playback was
     * running, the engine is silent and the previous change was not a duck, then restores full
     * volume; for example, a duck followed by a gain only raises the volume from 0.2 back to 1.0.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        boolean originalPLayState = false;
        // Previous focus change, used so that a gain after a duck restores volume without calling
        // resumePlayer.
        int lastFocusChange;

        @Override
        public void onAudioFocusChange(int focusChange) {
            DebugLog.debug(tag, "onAudioFocusChange focusChange = " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // The remembered state is cleared when the engine is not actually playing, so a
                // later gain does not resume it.
                originalPLayState = playing;
                if (engine.isPlayingNow()) {
                    pausePlayback();
                } else {
                    originalPLayState = false;
                }
                updateNotificationDelayed(300);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                DebugLog.debug(tag, "1 originalPLayState = " + originalPLayState);
                if (originalPLayState && !engine.isPlayingNow() && lastFocusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    resumePlayer();
                }
                engine.setVolumeLevel(1.0f);
                updateNotificationDelayed(1000);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                originalPLayState = playing;
                if (engine.isPlayingNow()) {
                    pausePlayback();
                } else {
                    originalPLayState = false;
                }
                updateNotificationDelayed(300);
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                originalPLayState = playing;
                if (engine.isPlayingNow()) {
                    engine.setVolumeLevel(0.2f);
                } else {
                    originalPLayState = false;
                }
                updateNotificationDelayed(300);
                DebugLog.debug(tag, "-3originalPLayState = " + originalPLayState);
            }
            lastFocusChange = focusChange;
        }
    };

    /**
     * Resumes the engine and sets the notification gate. It does not request audio focus itself,
     * which is why togglePlayPause requests focus before calling it.
     */
    public void resumePlayer() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "resume");
        notificationActive = true;
        engine.resume();
        playing = true;
        notifyPlaybackState();
        updateNotificationDelayed(300);
    }

    /**
     * Pauses the playback
     */
    public void pausePlayback() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "pause");
        // Clears playing and calls the engine's startFadeIn rather than pause; pauseImmediately is
        // the variant that calls engine.pause directly.
        playing = false;
        engine.startFadeIn();
        notifyPlaybackState();
        updateNotificationDelayed(300);
    }

    public void pauseImmediately() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "ImmediatelyPause");
        playing = false;
        engine.pause();
        notifyPlaybackState();
        updateNotificationDelayed(300);
    }

    /**
     * Acts only for a remote source, where it calls the engine's startFadeIn; for any other source
     * it does nothing.
     */
    public void pauseIfPlaying() {
        if (engine.isRemoteSource()) {
            engine.startFadeIn();
        }
    }

    /**
     * Stops the playback
     */
    public void stopPlayback() {
        // Unlike the pause methods, it gives up audio focus and resets seekProgress to 0; the UI
        // still receives a final state message.
        playing = false;
        engine.stop();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        seekProgress = 0;
        notifyPlaybackState();
        updateNotificationDelayed(300);
    }

    /**
     * Release the playback engine.
     */
    public void releasePlayback() {
        // Same steps as stopPlayback, but releases the engine instead of stopping it;
        // playerHandler runs it on message 22.
        playing = false;
        engine.release();
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        seekProgress = 0;
        notifyPlaybackState();
        updateNotificationDelayed(300);

    }

    /**
     * Set the engine's volume
     */
    private void setEngineVolume(float trackVolume) {
        if (engine != null) {
            engine.setVolumeLevel(trackVolume);
        }
    }

    /**
     * Maps playingType to its list; any value other than 1, 2 or 3, including the initial -1,
     * selects onlineList.
     */
    public ArrayList<MusicInfo> getCurrentList() {
        ArrayList<MusicInfo> currentList;
        if (playingType == 1) {
            currentList = localList;
        } else if (playingType == 2) {
            currentList = cloudList;
        } else if (playingType == 3) {
            currentList = recentList;
        } else {
            currentList = onlineList;
        }
        return currentList;
    }

    /**
     * Picks the next index with chooseNextPosition and makes it current. In repeat mode the pick
     * equals position, so the same item plays again.
     */
    private void advanceTrack(int newPosition) {
        chooseNextPosition(false);
        position = nextPosition;
    }

    /**
     * Picks nextPosition for the active list only when no choice is pending (nextPosition equals
     * position), or when forceRefresh or the argument forces it. A locked engine or order mode
     * gives (position + 1) mod size, so index 4 of 5 gives 0. Random mode draws an index and draws
     * again through recursion until it differs from position, while a one-item list keeps the same
     * index. Repeat mode sets nextPosition to position.
     */
    private void chooseNextPosition(boolean forceShuffle) {
        if (getCurrentList() != null && getCurrentList().size() > 0
                && (nextPosition == position || forceRefresh || forceShuffle) && playMode != 2) {
            if (engine.isLocked()) {
                nextPosition = (position + 1) % getCurrentList().size();
            } else if (playMode == 0) {
                nextPosition = (position + 1) % getCurrentList().size();
            } else if (playMode == 1) { // random
                if (getCurrentList() != null && getCurrentList().size() > 1) {
                    // Math.random() is below 1, so the cast yields 0 to size-1. With 5 items and
                    // position 2, a draw of 2 triggers another draw, so the result is one of 0, 1,
                    // 3 or 4.
                    nextPosition = (int) (0 + Math.random()
                            * (getCurrentList().size()));
                    if ((nextPosition == position) || nextPosition >= getCurrentList().size() || nextPosition < 0) {
                        // same as the current or out of range, so regenerate the next song
                        chooseNextPosition(true);
                    }
                } else {
                    // only one item, so the next is the current
                    nextPosition = position;
                }
            } else if (playMode == 2) {
                // always repeat the current song
                nextPosition = position;
            }
        } else if (playMode == 2) {
            // always repeat the current song
            nextPosition = position;
        }
    }

    /**
     * Collection state after a toggle; true means the item is now collected.
     */
    public interface CollectCallback {
        public void onCollectResult(boolean isCollected);
    }

    /**
     * Asks the image loader's disc cache for the file of that URL and returns its file URI, or
     * null when the cache returns no file.
     */
    private Uri getCoverUri(String imageUrl) {
        File cachedFile = SmartHeadsetAppliaction.getInstance().getImageLoader().getDiscCache().get(imageUrl);
        Uri coverUri = null;
        if (cachedFile != null) {
            if (cachedFile.toURI() != null) {
                coverUri = Uri.parse(cachedFile.toURI().toString());
            }
        }
        return coverUri;
    }

    /**
     * Sets the engine's lock flag; while it is locked, chooseNextPosition steps in order even in
     * random mode, though repeat mode still repeats.
     */
    public void setPlayerRepeat(boolean isLock) {
        engine.setLocked(isLock);
    }

    private String savePath;

    /**
     * After changing mode, a forced pick makes the change apply to the next advance; for example,
     * switching to random draws a random next index at once.
     */
    public void cyclePlayMode() {
        playMode = (playMode + 1) % 3;
        chooseNextPosition(true);
    }

    private DownloadManager downloadManager;

    /**
     * Only stops the engine's download; playback state here is untouched.
     */
    public void stopEngine() {
        engine.stopDownload();
    }

    /**
     * Replaces recentList's contents with a copy of data and plays the item at the given index.
     * Setting nextPosition equal to position, together with forceRefresh, makes the next advance
     * pick a fresh index. A null list changes nothing.
     */
    public void playList(ArrayList<MusicInfo> data, int position) {
        if (data != null) {
            setForceRefresh(true);
            recentList.clear();
            recentList.addAll(data);
            this.position = position;
            nextPosition = position;
            playRecent();
        }
    }

    public void setOpenRequested(boolean openRequested) {
        this.openRequested = openRequested;
    }

    public void setForceRefresh(boolean isRefresh) {
        forceRefresh = isRefresh;
    }

    /**
     * A different type forces a new next pick for the new list. The play methods clear history
     * only when playingType differs, so setting the type here first makes the following play call
     * keep the existing history.
     */
    public void setPlayingType(int type) {
        if (playingType != type) {
            setForceRefresh(true);
        }
        playingType = type;
    }

    public int getPlayingType() {
        return playingType;
    }

    /**
     * Next button. If the user has rewound (historyIndex below the newest entry), it replays the
     * following history entry without recording it; otherwise it advances in the active list
     * through playNextTrack. Full volume is set at the end either way, which cuts short any
     * running fade.
     */
    public void playNextItem() {
        if (historyStack.size() > 0 && historyIndex < historyStack.size()) {
            if (historyIndex < (historyStack.size() - 1)) {
                historyIndex = (historyIndex + 1) % historyStack.size();
                Map<String, Integer> listHistory = historyStack.get(historyIndex);
                position = listHistory.get("current");
                int currentPalying = listHistory.get("playing");
                // The entry's list type chooses the play method. recordHistory adds nothing while
                // historyIndex is below the newest entry, and reaching the newest entry matches
                // it, so the stack stays the same.
                engine.stop();
                if (currentPalying == 0) {
                    playOnline();
                } else if (currentPalying == 1) {
                    playLocal();
                } else if (currentPalying == 2) {
                    playCloudList();
                } else if (currentPalying == 3) {
                    playRecent();
                }
                playing = true;
                notifyPlaybackState();
                updateNotificationDelayed(300);
            } else {
                // In repeat mode advanceTrack keeps position, so a manual skip first bumps it by
                // one. At index 2 of 5 this plays 3; at index 4 of 5 the bump gives 5, which
                // playNextTrack resets to 0.
                if (playMode == 2) {
                    position = position + 1;
                }
                playNextTrack();
            }
        } else {
            if (playMode == 2) {
                position = position + 1;
            }
            playNextTrack();
        }
        setEngineVolume(1.0f);
    }

    /**
     * Previous in the active list without using history or play mode: steps back one index and
     * wraps from 0 to the last item, so index 0 of 6 goes to 5. A position past the end resets to
     * 0.
     */
    public void playPrevious() {
        engine.stop();
        if (playingType == 0) {
            if (onlineList != null && onlineList.size() > 0) {
                if (position < onlineList.size()) {
                    position = position - 1 < 0 ? onlineList.size() - 1 : position - 1;
                } else {
                    position = 0;
                }
                playOnline();
                playing = true;
                notifyPlaybackState();
            }
        } else if (playingType == 3) {
            if (recentList != null && recentList.size() > 0) {
                if (position < recentList.size()) {
                    position = position - 1 < 0 ? recentList.size() - 1 : position - 1;
                } else {
                    position = 0;
                }
                playRecent();
                playing = true;
                notifyPlaybackState();
            }
        } else if (playingType == 1) {
            if (localList != null && localList.size() > 0) {
                if (position < localList.size()) {
                    position = position - 1 < 0 ? localList.size() - 1 : position - 1;
                } else {
                    position = 0;
                }
                playLocal();
                playing = true;
                notifyPlaybackState();
            }
        } else if (playingType == 2) {
            if (cloudList != null && cloudList.size() > 0) {
                if (position < cloudList.size()) {
                    position = position - 1 < 0 ? cloudList.size() - 1 : position - 1;
                } else {
                    position = 0;
                }
                playCloudList();
                playing = true;
                notifyPlaybackState();
            }
        }
        updateNotificationDelayed(300);
        setEngineVolume(1.0f);
    }

    /**
     * Previous button: walks historyStack back one entry and replays it, using playPrevious only
     * when the stack is empty or historyIndex lies beyond it.
     */
    public void rewindHistory() {
        if (historyStack.size() > 0 && historyIndex < historyStack.size()) {
            if (historyIndex < historyStack.size()) {
                // Steps back one entry; from the oldest entry it wraps to the newest. Leaving
                // historyIndex before the newest entry also keeps recordHistory from adding entries
                // until the index is back at the newest entry.
                historyIndex = (historyIndex - 1) < 0 ? historyStack.size() - 1 : historyIndex - 1;
                // For example, with three entries and historyIndex 2, this plays the entry at 1,
                // and a following playNextItem moves to 2 again.
                Map<String, Integer> listHistory = historyStack.get(historyIndex);
                position = listHistory.get("current");
                int currentPalying = listHistory.get("playing");
                engine.stop();
                if (currentPalying == 0) {
                    playOnline();
                } else if (currentPalying == 1) {
                    playLocal();
                } else if (currentPalying == 2) {
                    playCloudList();
                } else if (currentPalying == 3) {
                    playRecent();
                }
                playing = true;
                notifyPlaybackState();
            } else {
                playPrevious();
            }
        } else {
            playPrevious();
        }
        updateNotificationDelayed(300);
        setEngineVolume(1.0f);
    }

    /**
     * Three outcomes. When playing, it pauses. When the engine is not idle but active, it resumes.
     * Otherwise it starts the current list at position.
     */
    public void togglePlayPause() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, " do playBtn ");
        if (playing) {
            playing = false;
            pausePlayback();
        } else if (!isEngineIdle() && engine.isActive()) {
            playing = true;
            requestAudioFocus();
            resumePlayer();
        } else {
            playing = true;
            // A fresh start plays the item at the current position of the list chosen by
            // playingType; the initial -1 matches no branch, so nothing is started.
            if (playingType == 0) {
                if (onlineList != null && onlineList.size() > 0) {
                    playOnline();
                }
            } else if (playingType == 1) {
                if (localList != null && localList.size() > 0) {
                    playLocal();
                }
            } else if (playingType == 2) {
                if (cloudList != null && cloudList.size() > 0) {
                    playCloudList();
                }
            } else if (playingType == 3) {
                if (recentList != null && recentList.size() > 0) {
                    playRecent();
                }
            }
        }
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "playBtn = " + playing);
        updateNotificationDelayed(300);
    }

    /**
     * Direction of the message 19 fade steps: true raises the volume toward 1, false lowers it
     * toward 0. The engine-ready message sets it to true; startFadeIn sets it to false.
     */
    private boolean fadeIn = false;

    /**
     * Share of the duration computed from the last progress message; each play method,
     * stopPlayback and releasePlayback reset it to 0.
     */
    private int seekProgress = 0;

    /**
     * Kept by reference, so later changes the caller makes to the list are seen by the play
     * methods.
     */
    public void setLocalList(ArrayList<MusicInfo> list) {
        this.localList = list;
    }

    // wifi status listener
    public void onWifiStatusChanged(boolean isOnNetWork) {
        DebugLog.debug(tag,
                "WifiStatusChange isConnete = " + isOnNetWork + "  " + "isPlay = " + playing + " isMobilePlay = " + SmartHeadsetAppliaction.getInstance().getMobilePlayChoice());
        // Acts only while playing is true. With the network back and the engine silent, it calls
        // engine.play; when offline, local lists (type 1) and a mobile-play choice of 1 leave
        // playback alone.
        if (engine != null && playing && !engine.isPlayingNow() && isOnNetWork) {
            engine.play();
        } else if (playing && !isOnNetWork && SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() != 1
                && playingType != 1) {
            // Reached for non-local playback with no network and a mobile-play choice other than
            // 1. A choice of 0 hands the case to the UI handler as message 10 with obj false; any
            // other value stops playback.
            if (SmartHeadsetAppliaction.getInstance().getMobilePlayChoice() == 0) {
                if (playbackHandler != null) {
                    playbackHandler
                            .removeMessages(10);
                    Message msg = new Message();
                    msg.what = 10;
                    msg.obj = isOnNetWork;
                    playbackHandler.sendMessage(msg);
                }
            } else {
                stopPlayback();
            }
        }
    }

    /**
     * UI-side Handler given by setHandler. The relays check it for null, so events arriving before
     * setHandler are dropped, and the start message then also leaves currentMusic unchanged.
     */
    private Handler playbackHandler;

    public void setHandler(Handler handler) {
        this.playbackHandler = handler;
    }

    // 设置播放进度条
    public void bindSeekBar(SeekBar seekBarView) {
        // Sends the current state once, then seeks the engine when the user lifts the thumb. The
        // bar's progress is compared with getDuration and passed to seekTo unchanged, so it is
        // read in the engine's own units.
        notifyPlaybackState();
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    notificationActive = true;
                    int moveTo = seekBar.getProgress();
                    // A value past the end is clamped to 10 below the duration; for example,
                    // 200005 with a duration of 200000 seeks to 199990.
                    if (moveTo > engine.getDuration()) {
                        moveTo = engine.getDuration() - 10;
                    }
                    engine.seekTo(moveTo);
                    // Drops a pending state message that may still carry the old position, then
                    // restarts the poller so the next update comes 200 ms later.
                    playbackHandler.removeMessages(9);
                    startSeekBarUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays cloudList at position: items without a Music object go to playLocalMusic, the others
     * to playMusic. An index out of range plays nothing but still schedules a notification
     * refresh.
     */
    public void playCloudList() {
        seekProgress = 0;
        if (position >= 0 && cloudList.size() > position) {
            notificationActive = true;
            // Switching from another list type clears the history and forces a new next pick, so
            // history never mixes entries made by different play methods in this flow.
            if (playingType != 2) {
                historyStack.clear();
                historyIndex = 0;
                setForceRefresh(true);
            }
            playingType = 2;
            requestAudioFocus();
            if (cloudList.get(position).getMusic() == null) {
                engine.playLocalMusic(cloudList.get(position));
                playing = true;
            } else {
                engine.playMusic(cloudList.get(position));
                playing = true;
            }
            startSeekBarUpdate();
            recordHistory();
        }
        updateNotificationDelayed(300);
    }

    /**
     * Posts the media notification for currentMusic when the gate is set. With a cover URL
     * (picUrl, else Music.mPicBig) it first posts without art, then loads the image and posts
     * again with the bitmap. Without a URL it uses artwork loaded from the item's save path. With
     * no currentMusic it posts only title and artist, and only when title is not empty.
     */
    public void updateNotification() {
        DebugLog.debug("ender", "updateNotification TingPlayer ");
        if (notificationActive) {
            if (currentMusic != null) {
                boolean isCollected = currentMusic.isCollected();
                // A song or album id alone also enters this branch; if no URL results, the inner
                // else falls back to file artwork the same way as the outer else.
                if (currentMusic.getPicUrl() != null
                        || (currentMusic.getMusic() != null && currentMusic.getMusic().mPicBig != null)
                        || (currentMusic.getSongid() != 0 || currentMusic.getAlbumid() != 0)) {
                    coverUrl = currentMusic.getPicUrl();
                    if (coverUrl == null || coverUrl.isEmpty()) {
                        if (currentMusic.getMusic() != null) {
                            coverUrl = currentMusic.getMusic().mPicBig;
                        }
                    }
                    if (coverUrl != null && !coverUrl.isEmpty()) {
                        getCoverUri(coverUrl);
                        if (title == null || title.isEmpty()) {
                            title = currentMusic.getMusicName();
                            artist = currentMusic.getMusicSinger();
                        }
                        NotificationBox.getInstance(context).showMusicNotification(title,
                                artist, playing, currentMusic.isCollected(), currentMusic, null);
                        SmartHeadsetAppliaction.getInstance().getImageLoader().loadImage(coverUrl, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                // The image may finish loading after the item changed; comparing
                                // with the current coverUrl drops images for an earlier item.
                                if (coverUrl != null && coverUrl.equals(imageUri)) {
                                    if (getCoverUri(coverUrl) != null) {
                                        if (title == null || title.isEmpty()) {
                                            title = currentMusic.getMusicName();
                                            artist = currentMusic.getMusicSinger();
                                        }
                                        NotificationBox.getInstance(context)
                                                .showMusicNotification(title, artist, playing, currentMusic.isCollected(), currentMusic, loadedImage);
                                    }
                                }

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });

                    } else {
                        if (currentMusic != null) {
                            if (title == null || title.isEmpty()) {
                                title = currentMusic.getMusicName();
                                artist = currentMusic.getMusicSinger();
                            }
                            Bitmap artworkBitmap = AudioArtworkLoader.loadArtwork(currentMusic.getSavePath());
                            NotificationBox.getInstance(context).showMusicNotification(title, artist, playing, isCollected, currentMusic, artworkBitmap);
                        }
                    }
                } else {
                    if (currentMusic != null) {
                        if (title == null || title.isEmpty()) {
                            title = currentMusic.getMusicName();
                            artist = currentMusic.getMusicSinger();
                        }
                        Bitmap artworkBitmap = AudioArtworkLoader.loadArtwork(currentMusic.getSavePath());
                        NotificationBox.getInstance(context).showMusicNotification(title, artist, playing, isCollected, currentMusic, artworkBitmap);
                    }
                }

            } else {
                if (title != null && !title.isEmpty()) {
                    NotificationBox.getInstance(context).showMusicNotification(title, artist, playing, false, currentMusic, null);
                }
            }
        }
    }

    public int getSeekProgress() {
        return seekProgress;
    }

    /**
     * Each call cancels the pending message 17 and schedules a new one, so several calls close
     * together lead to a single updateNotification, run after the delay of the last call.
     */
    public void updateNotificationDelayed(long delayed) {
        DebugLog.debug("ender", "updateNotification handleUpdateNotification ");
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.debug(tag, "handleUpdateNotification delayMillis = " + delayed);
        playerHandler.removeMessages(17);
        playerHandler.sendEmptyMessageDelayed(17, delayed);
    }

    /**
     * Only asks the engine to schedule an equalizer update; the playing flag and notification are
     * untouched.
     */
    public void pausePlayer() {
        if (engine != null) {
            engine.scheduleEqualizerUpdate();
        }
    }

    /**
     * Only passes a volume-change notice to the engine; it does not start playback.
     */
    public void startPlayer() {
        if (engine != null) {
            engine.onVolumeChanged();
        }
    }

    /**
     * Same flow as playCloudList for localList, except that every item goes through
     * playLocalMusic.
     */
    public void playLocal() {
        seekProgress = 0;
        if (position >= 0 && localList.size() > position) {
            notificationActive = true;
            if (playingType != 1) {
                historyStack.clear();
                historyIndex = 0;
                setForceRefresh(true);
            }
            playingType = 1;
            requestAudioFocus();
            engine.playLocalMusic(localList.get(position));
            playing = true;
            startSeekBarUpdate();
            recordHistory();
        }
        updateNotificationDelayed(300);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Sets the index without playing or picking a new next index; the next play call uses it.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Requests lasting music-stream focus with focusListener; when it is granted, a notification
     * refresh is scheduled 1 s later.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean hasFocus;
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            updateNotificationDelayed(1000);
            hasFocus = true;
        } else {
            hasFocus = false;
        }
        return hasFocus;
    }

    public boolean isEngineRemoteSource() {
        return engine.isRemoteSource();
    }

    public boolean isEngineIdle() {
        return engine.isIdle();
    }

    public boolean isEnginePlaying() {
        return engine.isPlayingNow();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setCurrentMusic(MusicInfo currentMusic) {
        this.currentMusic = currentMusic;
    }

    /**
     * Reports whether info is collected. Items without Music report their own flag. A null or
     * empty Music id reports false and clears the flag. Otherwise the cloud manager is asked, code
     * 1 counts as collected, and the answer arrives later through the listener.
     */
    public void checkCloudState(final MusicInfo info, final ResultCallback callback) {
        if (info == null) {
            callback.onResult(false);
        } else {
            Music musicItem = info.getMusic();
            if (musicItem == null) {
                if (info.isCollected()) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            } else {
                DebugLog.debug("ender", "isMusicInClound music.mId = " + musicItem.mId);
                if (musicItem.mId == null || musicItem.mId.isEmpty()) {
                    callback.onResult(false);
                    // The callback runs before the flag is cleared, so a callback that reads
                    // info.isCollected() still sees the old value; the cloud branch below uses the
                    // same order.
                    info.setCollected(false);
                } else {
                    DebugLog.debug("ender", "isMusicInClound music.mTitle = " + musicItem.mTitle);
                    cloudManager.isSongInClound(context, musicItem.mId,
                            new CloundManager.CloundInterface.isCloundSongListener() {
                                @Override
                                public void isCloundSong(String songid, int code) {
                                    DebugLog.debug("ender", "isInClound arg0 = " + songid);
                                    DebugLog.debug("ender", "isInClound arg1 = " + code);
                                    if (code == 1) {
                                        callback.onResult(true);
                                        info.setCollected(true);
                                    } else {
                                        callback.onResult(false);
                                        info.setCollected(false);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Flips collection for info. Items without Music update the local database and the flag at
     * once. Items with a Music id call the cloud delete or add, and only reply code 50000 flips
     * the flag. A failed delete shows an error toast without calling the callback, while a failed
     * add reports false.
     */
    public void toggleCollect(final MusicInfo info, final CollectCallback callback) {
        if (info == null) {
            callback.onCollectResult(false);
        } else {
            Music musicItem = info.getMusic();
            if (musicItem == null) {
                if (info.isCollected()) {
                    info.setCollected(false);
                    favoriteManager.deleteMusic(info.getMusicName());
                    callback.onCollectResult(false);
                    showToast(
                            context,
                            context.getResources().getString(R.string.del_collect_success),
                            Toast.LENGTH_SHORT);
                } else {
                    favoriteManager.addMusicIfAbsent(info);
                    info.setCollected(true);
                    showToast(
                            context,
                            context.getResources().getString(R.string.collect_success),
                            Toast.LENGTH_SHORT);
                    callback.onCollectResult(true);
                }
            } else {
                // An empty or null id only clears the flag; no callback is made and no toast is
                // shown.
                if (musicItem.mId == null || musicItem.mId.isEmpty()) {
                    info.setCollected(false);
                } else {
                    if (info.isCollected()) {
                        cloudManager.delCloundSong(context, musicItem.mId,
                                new CloundManager.CloundInterface.onCloundSongDelListener() {
                                    @Override
                                    public void onCloundSongDel(String arg0, int arg1) {
                                        DebugLog.debug("ender", "onCloundSongDel arg1 = " + arg1);
                                        if (arg1 == 50000) {
                                            callback.onCollectResult(false);
                                            if (info != null) {
                                                info.setCollected(false);
                                            }
                                            showToast(
                                                    context,
                                                    context.getResources()
                                                            .getString(
                                                                    R.string.del_collect_success),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            showToast(
                                                    context,
                                                    context.getResources().getString(
                                                            R.string.del_collect_error),
                                                    Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                    } else {
                        cloudManager.addCloundSong(context, musicItem.mId,
                                new CloundManager.CloundInterface.onCloundSongAddListener() {
                                    @Override
                                    public void onCloundSongAdd(String arg0, int arg1) {
                                        DebugLog.debug("ender", "addCloundSong arg1 = " + arg1);
                                        if (arg1 == 50000) {
                                            callback.onCollectResult(true);
                                            if (info != null) {
                                                info.setCollected(true);
                                            }
                                            showToast(
                                                    context,
                                                    context.getResources().getString(
                                                            R.string.collect_success),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            showToast(context,
                                                    context.getResources().getString(R.string.collect_error),
                                                    Toast.LENGTH_SHORT);
                                            callback.onCollectResult(false);
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Same check as checkCloudState for currentMusic, except that local items are looked up in the
     * database instead of trusting the flag. Each outcome schedules a notification refresh so the
     * notification reflects the new state. A null currentMusic reports false.
     */
    public void checkCurrentCollected(final ResultCallback callback) {
        if (currentMusic != null) {
            Music music = currentMusic.getMusic();
            if (music == null) {
                if (favoriteManager.hasMusic(currentMusic)) {
                    currentMusic.setCollected(true);
                    callback.onResult(true);
                } else {
                    currentMusic.setCollected(false);
                    callback.onResult(false);
                }
                updateNotificationDelayed(300);
            } else {
                DebugLog.debug("ender", "isMusicInClound music.name = " + music.mTitle);
                if (music.mId == null || music.mId.isEmpty()) {
                    callback.onResult(false);
                    currentMusic.setCollected(false);
                    updateNotificationDelayed(300);
                } else {
                    DebugLog.debug("ender", "isMusicInClound isInClound");
                    cloudManager.isSongInClound(context, music.mId,
                            new CloundManager.CloundInterface.isCloundSongListener() {
                                @Override
                                public void isCloundSong(String arg0, int arg1) {
                                    DebugLog.debug("ender", "isMusicInClound isInClound arg0 = " + arg0);
                                    DebugLog.debug("ender", "isMusicInClound isInClound arg1 = " + arg1);
                                    if (arg1 == 1) {
                                        callback.onResult(true);
                                        currentMusic.setCollected(true);
                                    } else {
                                        callback.onResult(false);
                                        currentMusic.setCollected(false);
                                    }
                                    updateNotificationDelayed(300);
                                }
                            });
                }
            }
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Toggles collection of currentMusic as toggleCollect does, and also copies the flag onto the
     * localList entry at position when the local list is playing and that index exists.
     */
    public void onCollectClick(final CollectCallback collect) {
        DebugLog.debug("ender", "CollextBtnOnClick current = " + position);
        if (currentMusic == null) {
            collect.onCollectResult(false);
        } else {
            Music music = currentMusic.getMusic();
            if (music == null) {
                if (currentMusic.isCollected()) {
                    currentMusic.setCollected(false);
                    // Copying the flag onto the list entry keeps the local list in step when
                    // currentMusic is a separate object from that entry.
                    if (playingType == 1 && position >= 0 && localList.size() > position) {
                        localList.get(position).setCollected(false);
                    }
                    favoriteManager.deleteMusic(currentMusic.getMusicName());
                    collect.onCollectResult(false);
                    showToast(
                            context,
                            context.getResources().getString(R.string.del_collect_success),
                            Toast.LENGTH_SHORT);
                } else {
                    currentMusic.setCollected(true);
                    if (playingType == 1 && position >= 0 && localList.size() > position) {
                        localList.get(position).setCollected(true);
                    }
                    favoriteManager.addMusicIfAbsent(currentMusic);
                    collect.onCollectResult(true);
                    showToast(
                            context,
                            context.getResources().getString(R.string.collect_success),
                            Toast.LENGTH_SHORT);
                }
                updateNotificationDelayed(300);
            } else {
                if (music.mId == null || music.mId.isEmpty()) {
                    collect.onCollectResult(false);
                    currentMusic.setCollected(false);
                    updateNotificationDelayed(300);
                } else {
                    // The cloud case changes only currentMusic, and only after the reply arrives;
                    // every reply, success or failure, schedules a notification refresh.
                    if (currentMusic.isCollected()) {
                        cloudManager.delCloundSong(context, music.mId,
                                new CloundManager.CloundInterface.onCloundSongDelListener() {
                                    @Override
                                    public void onCloundSongDel(String arg0, int arg1) {
                                        DebugLog.debug("ender", "onCloundSongDel arg1 = " + arg1);
                                        if (arg1 == 50000) {
                                            collect.onCollectResult(false);
                                            if (currentMusic != null) {
                                                currentMusic.setCollected(false);
                                            }
                                            showToast(
                                                    context,
                                                    context.getResources()
                                                            .getString(
                                                                    R.string.del_collect_success),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            showToast(
                                                    context,
                                                    context.getResources().getString(
                                                            R.string.del_collect_error),
                                                    Toast.LENGTH_SHORT);
                                        }
                                        updateNotificationDelayed(300);
                                    }
                                });
                    } else {
                        cloudManager.addCloundSong(context, music.mId,
                                new CloundManager.CloundInterface.onCloundSongAddListener() {
                                    @Override
                                    public void onCloundSongAdd(String arg0, int arg1) {
                                        DebugLog.debug("ender", "addCloundSong arg1 = " + arg1);
                                        if (arg1 == 50000) {
                                            collect.onCollectResult(true);
                                            if (currentMusic != null) {
                                                currentMusic.setCollected(true);
                                            }
                                            showToast(
                                                    context,
                                                    context.getResources().getString(
                                                            R.string.collect_success),
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            showToast(context,
                                                    context.getResources().getString(R.string.collect_error),
                                                    Toast.LENGTH_SHORT);
                                            collect.onCollectResult(false);
                                        }
                                        updateNotificationDelayed(300);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Cancels only a pending refresh; a notification already posted is not removed here.
     */
    public void cancelNotification() {
        if (playerHandler != null) {
            playerHandler.removeMessages(17);
        }
    }

    /**
     * Overrides the notification text and refreshes after 300 ms; a later start message replaces
     * both when its item supplies them.
     */
    public void updateTitleArtist(String title, String artist) {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.debug(tag, "updateNotification title = " + title);
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.debug(tag, "updateNotification artist = " + artist);
        this.title = title;
        this.artist = artist;
        playerHandler.removeMessages(17);
        playerHandler.sendEmptyMessageDelayed(17, 300);
    }

    public boolean isNotificationEnabled() {
        return notificationActive;
    }

    public void setAutoPlayNext(boolean isAuto) {
        autoPlayNext = isAuto;
    }

    /**
     * Kept by reference, like setLocalList.
     */
    public void setCloudList(ArrayList<MusicInfo> musicList) {
        this.cloudList = musicList;
    }

    public void setOnlineList(ArrayList<MusicInfo> musicList) {
        this.onlineList = musicList;
    }

    // sends the state to the UI handler after a short delay
    public void sendStateMessage(boolean state) {
        // Replacing any pending 18 means only the last state sent within 200 ms reaches the UI.
        if (playbackHandler != null) {
            playbackHandler.removeMessages(18);
            Message msg = new Message();
            msg.what = 18;
            msg.obj = state;
            playbackHandler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Same flow as playCloudList for onlineList.
     */
    public void playOnline() {
        seekProgress = 0;
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "OnlineMusicPlay");
        if (position >= 0 && onlineList.size() > position) {
            notificationActive = true;
            if (playingType != 0) {
                historyStack.clear();
                historyIndex = 0;
                setForceRefresh(true);
            }
            playingType = 0;
            requestAudioFocus();
            if (onlineList.get(position).getMusic() == null) {
                engine.playLocalMusic(onlineList.get(position));
                playing = true;
            } else {
                engine.playMusic(onlineList.get(position));
                playing = true;
            }
            playing = true;
            startSeekBarUpdate();
            recordHistory();
        }

        updateNotificationDelayed(300);
    }

    public void setMobileNetworkAllowed(boolean isAllowed) {
        mobileNetworkAllowed = isAllowed;
    }

    public boolean isMobileNetworkAllowed() {
        return mobileNetworkAllowed;
    }

    /**
     * Same flow as playOnline for recentList, which playList fills.
     */
    public void playRecent() {
        seekProgress = 0;
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.info(tag, "OnlineMusicPlay");
        if (position >= 0 && recentList.size() > position) {
            notificationActive = true;
            if (playingType != 3) {
                historyStack.clear();
                historyIndex = 0;
                setForceRefresh(true);
            }
            playingType = 3;
            requestAudioFocus();
            if (recentList.get(position).getMusic() == null) {
                engine.playLocalMusic(recentList.get(position));
                playing = true;
            } else {
                engine.playMusic(recentList.get(position));
                playing = true;
            }
            playing = true;
            startSeekBarUpdate();
            recordHistory();
        }

        updateNotificationDelayed(300);
    }

    public boolean isAutoPlayNext() {
        return autoPlayNext;
    }

    public void setNotificationEnabled(boolean enable) {
        notificationActive = enable;
    }

    public MusicPlayer getEngine() {
        return engine;
    }

    public MusicInfo getCurrentMusic() {
        return currentMusic;
    }

    public boolean isEngineBuffering() {
        return engine.isBuffering();
    }

    /**
     * Starts the step loop with fadeIn false: the first step caps the level at 0.5, the steps
     * lower it to 0, and then they raise it back to 1, as traced in case 19.
     */
    public void startFadeIn() {
        fadeIn = false;
        playerHandler.removeMessages(19);
        playerHandler.sendEmptyMessage(19);
    }

    /**
     * True only when each of the four lists is null or empty.
     */
    public boolean isListEmpty() {
        return (onlineList == null || onlineList.size() <= 0) && (localList == null || localList.size() <= 0) && (cloudList == null || cloudList.size() <= 0) && (recentList == null || recentList.size() <= 0);
    }

    /**
     * Tells the UI which item is current without starting playback, sending message 0 after 150
     * ms. When currentMusic is null it is filled from the active list at position; an existing
     * currentMusic is sent even if it differs from that entry. An out-of-range position or
     * playingType -1 sends the message with null.
     */
    public void sendPlayMessage() {
        com.priderio.app.smartheadset.android.pwm.log.DebugLog.debug(tag, "updatePlayMusic isOnPlaying = " + playingType);
        Message message = new Message();
        message.what = 0;
        if (playingType == 0) {
            if (onlineList.size() > 0) {
                if (onlineList.size() > position) {
                    if (currentMusic == null) {
                        currentMusic = onlineList.get(position);
                    }
                    message.obj = currentMusic;
                }
            }
        } else if (playingType == 3) {
            if (recentList != null) {
                if (recentList.size() > position) {
                    if (currentMusic == null) {
                        currentMusic = recentList.get(position);
                    }
                    message.obj = currentMusic;
                }
            }
        } else if (playingType == 1) {
            if (localList.size() > 0) {
                if (localList.size() > position) {
                    if (currentMusic == null) {
                        currentMusic = localList.get(position);
                    }
                    message.obj = currentMusic;
                }
            }
        } else if (playingType == 2) {
            if (cloudList.size() > 0) {
                if (cloudList.size() > position) {
                    if (currentMusic == null) {
                        currentMusic = cloudList.get(position);
                    }
                    message.obj = currentMusic;
                }
            }
        }
        if (playbackHandler != null) {
            playbackHandler.removeMessages(0);
            playbackHandler.sendMessageDelayed(message, 150);
        }
    }

    public int getPlayMode() {
        return playMode;
    }
}
