package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.onlinedata.FreshMusicManager;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.application.HostApplication;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.player.MusicPlayer2Test;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import server.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in server is on, for the songs that stream. */
@Config(application = HostApplication.class)
public class PlayMusicActivityTest extends OnlineTestBase {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private final ArrayList<MusicInfo> songs = new ArrayList<>();
    private PlayMusicActivity activity;
    private MusicPlayer2 player;

    /**
     * The player screen, bound to the app's service, with the first of two songs of the music
     * list's online tab playing: the first by its web address, the second from its saved file.
     */
    private void playFromTheMusicList() throws Exception {
        // The screen's endless frame animations would otherwise move the clock on by a frame per
        // frame inside one idle, so that three-minute songs end and follow each other at once.
        ShadowChoreographer.setPaused(true);
        songs.add(MusicPlayer2Test.song("first", 180000));
        songs.add(MusicPlayer2Test.song("second", 180000));
        songs.get(0).setMusicSinger("Lena Hart");
        songs.get(0).setSavePath(null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs.get(0).getMusicUrl()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // on Wi-Fi: on mobile data a web address first asks whether to stream there
        onWifi();
        activity = Screens.start(PlayMusicActivity.class);
        player = Screens.service.getPlayer();
        // a tap in the music list's online tab hands the list to the service's player
        player.setOnlineList(songs);
        player.setPlayingType(0);
        player.setPosition(0);
        player.playOnline();
        Screens.awaitClock(player::isEnginePlaying);
        idle(1000);
    }

    private static void onWifi() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The user drags the screen's bar to this time and lets go. */
    private static void seekWithTheBar(SeekBar bar, int millis) {
        bar.setProgress(millis);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(1000);
    }

    /** The play button pauses the song, and a second tap resumes it. */
    private void pausesAndResumesWithThePlayButton() {
        activity.findViewById(R.id.play_pause).performClick();
        idle(2000);
        assertFalse(player.isEnginePlaying());
        activity.findViewById(R.id.play_pause).performClick();
        idle(1000);
        assertTrue(player.isEnginePlaying());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The cover page the screen's pager shows. */
    private View shownCover() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
    }

    @Test
    public void playsPausesAndSkipsThroughTheScreensButtons() throws Exception {
        playFromTheMusicList();
        assertEquals("first", text(shownCover(), R.id.music_title));
        assertEquals("Lena Hart", text(shownCover(), R.id.music_singer));
        View screen = activity.getWindow().getDecorView();
        assertEquals("03:00", text(screen, R.id.time_total));
        idle(2000);
        assertNotEquals("00:00", text(screen, R.id.time_passed));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progress);
        seekWithTheBar(bar, 120000);
        assertTrue(text(screen, R.id.time_passed).startsWith("02:0"));

        pausesAndResumesWithThePlayButton();

        activity.findViewById(R.id.next_song).performClick();
        Screens.awaitClock(player::isEnginePlaying);
        idle(1000);
        assertSame(songs.get(1), player.getCurrentMusic());
        assertEquals("second", text(shownCover(), R.id.music_title));

        activity.findViewById(R.id.pre_song).performClick();
        Screens.awaitClock(player::isEnginePlaying);
        assertSame(songs.get(0), player.getCurrentMusic());

        // the cover page's mode button: in order, then shuffle
        activity.findViewById(R.id.repeat).performClick();
        assertEquals(1, player.getPlayMode());
    }

    @Test
    public void theCoversFavourButtonAddsTheOnlineSongToTheCloudAndRemovesIt() throws Exception {
        MusicServer server = MusicServer.startLocal();
        try {
            OnlineTestBase.resetSingletons();
            Application app = RuntimeEnvironment.getApplication();
            // the service signs this phone in to the music service when it may read the phone's id
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a9d81e3b746");
            activity = Screens.start(PlayMusicActivity.class);
            player = Screens.service.getPlayer();
            Screens.await(() -> !PreferencesHelper.getPreferences(app).getLibraryId().isEmpty());
            Music music = new Music();
            music.mId = "101";
            MusicInfo song = new MusicInfo();
            song.setMusicName("Morning Light");
            song.setMusic(music);
            songs.add(song);
            player.setOnlineList(songs);
            player.setPosition(0);
            player.playOnline();
            Screens.awaitClock(() -> player.getCurrentMusic() == song);

            // the song is marked a favourite only when the server says it took it, and unmarked likewise
            shownCover().findViewById(R.id.favor).performClick();
            Screens.await(song::isCollected);
            assertTrue(song.isCollected());
            shownCover().findViewById(R.id.favor).performClick();
            Screens.await(() -> !song.isCollected());
            assertFalse(song.isCollected());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsSkipAndPause() throws Exception {
        playFromTheMusicList();
        Application app = RuntimeEnvironment.getApplication();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2541);
        View big = shown.bigContentView.apply(app, null);
        assertEquals("first", text(big, R.id.content_title));

        // each button sends its broadcast to the service
        big.findViewById(R.id.next).performClick();
        idle(100);
        Screens.awaitClock(player::isEnginePlaying);
        assertSame(songs.get(1), player.getCurrentMusic());

        big.findViewById(R.id.play_btn).performClick();
        idle(2000);
        assertFalse(player.isEnginePlaying());
    }

    @Test
    public void anOnlineSongStreamsWithItsTimeAndSeeksPausesAndResumes() throws Exception {
        ShadowChoreographer.setPaused(true);
        // the media engine reads each streamed file as a song of 3:35
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(215000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // on Wi-Fi: on mobile data a resume first asks whether to stream there
        onWifi();
        activity = Screens.start(PlayMusicActivity.class);
        player = Screens.service.getPlayer();
        // the hot list as the music list's hot page gets it and hands it to the player
        final AtomicReference<MusicList> hot = new AtomicReference<>();
        Screens.service.setMusicListener(new FreshMusicManager.FreshMusicListener() {
            public void onGetFreshMusic(MusicList list) {
            }

            public void onGetHotMusic(MusicList list) {
                hot.set(list);
            }
        });
        Screens.awaitClock(() -> hot.get() != null);
        for (Music music : hot.get().getItems()) {
            MusicInfo song = new MusicInfo();
            song.setMusicName(music.mTitle);
            song.setMusic(music);
            songs.add(song);
        }
        // Morning Light, the second: the first, Night Drive, needs a paid plan
        player.setOnlineList(songs);
        player.setPlayingType(0);
        player.setPosition(1);
        player.playOnline();
        Screens.awaitClock(player::isEnginePlaying);
        idle(1000);
        View screen = activity.getWindow().getDecorView();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progress);
        assertEquals("03:35", text(screen, R.id.time_total));
        assertEquals(215000, bar.getMax());
        // the bar's buffered part reaches its end once the whole song has arrived
        Screens.awaitClock(() -> bar.getSecondaryProgress() == 215000);

        seekWithTheBar(bar, 120000);
        assertTrue(bar.getProgress() >= 120000);

        pausesAndResumesWithThePlayButton();
    }
}
