package com.priderio.app.smartheadset.android.activities;

import android.content.Context;
import android.os.Looper;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayMusicActivityTest {

    private static MusicInfo song(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name + ".mp3");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(900 * 1024);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
        MusicInfo info = new MusicInfo();
        info.setMusicName(name);
        info.setSavePath(file.getPath());
        info.setDownloadState(MusicInfo.DownloadState.COMPLETE);
        return info;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void buttonsPauseAndSkipThePlayingSong() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<MusicInfo> songs = new ArrayList<>();
        songs.add(song(context, "first"));
        songs.add(song(context, "second"));
        PlayMusicActivity activity = Screens.start(PlayMusicActivity.class);
        MusicPlayer2 player = Screens.service.getPlayer();
        player.playList(songs, 0);
        idle(500);
        assertTrue(player.isEnginePlaying());

        activity.findViewById(R.id.play_pause).performClick();
        idle(2000);
        assertFalse(player.isEnginePlaying());

        activity.findViewById(R.id.next_song).performClick();
        idle(500);
        assertSame(songs.get(1), player.getCurrentMusic());
        assertTrue(player.isEnginePlaying());
    }
}
