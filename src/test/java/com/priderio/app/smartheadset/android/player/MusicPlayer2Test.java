package com.priderio.app.smartheadset.android.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priderio.app.smartheadset.android.entities.MusicInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayer2Test {

	/** A downloaded song: a file large enough to count as a whole track. */
	private static MusicInfo song(Context context, String name) throws Exception {
		File file = new File(context.getFilesDir(), name + ".mp3");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(900 * 1024);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		MusicInfo info = new MusicInfo();
		info.setMusicName(name);
		info.setMusicUrl("http://music.example/" + name + ".mp3");
		info.setSavePath(file.getPath());
		info.setDownloadState(MusicInfo.DownloadState.COMPLETE);
		return info;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesAndSkipsToTheNextSong() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<MusicInfo> songs = new ArrayList<>();
		songs.add(song(context, "first"));
		songs.add(song(context, "second"));
		MusicPlayer2 player = new MusicPlayer2(context);
		// the playing screen's handler, which receives the track changes
		player.setHandler(new Handler(Looper.getMainLooper()));

		player.playList(songs, 0);
		idle(500);
		assertSame(songs.get(0), player.getCurrentMusic());
		assertTrue(player.isEnginePlaying());

		player.togglePlayPause();
		idle(2000);
		assertFalse(player.isEnginePlaying());

		player.playNextItem();
		idle(500);
		assertSame(songs.get(1), player.getCurrentMusic());
		assertTrue(player.isEnginePlaying());
	}
}
