package com.priderio.app.smartheadset.android.player;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.model.Music;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.priderio.app.smartheadset.android.application.HostApplication;
import com.priderio.app.smartheadset.android.entities.MusicInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The stand-in server is on, for the songs that stream. */
@Config(application = HostApplication.class)
public class MusicPlayer2Test extends OnlineTestBase {

	/** A downloaded song of the given length: a file large enough to count as a whole track. */
	public static MusicInfo song(String name, int millis) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".mp3");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(900 * 1024);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
		MusicInfo info = new MusicInfo();
		info.setMusicName(name);
		info.setMusicUrl("http://music.example/" + name + ".mp3");
		info.setSavePath(file.getPath());
		info.setDownloadState(MusicInfo.DownloadState.COMPLETE);
		return info;
	}

	/** Waits for the next song to start: it is prepared on a background thread. */
	private static MusicInfo next(MusicPlayer2 player) throws Exception {
		for (int i = 0; i < 100 && !player.isEnginePlaying(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(player.isEnginePlaying());
		return player.getCurrentMusic();
	}

	/** Lets the playing song run to its end. */
	private static void finish() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
	}

	@Test
	public void previousWrapsAtTheStartAndAFinishedSongIsFollowedAsThePlayModeSays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ArrayList<MusicInfo> songs = new ArrayList<>();
		songs.add(song("first", 4000));
		songs.add(song("second", 4000));
		songs.add(song("third", 4000));
		MusicPlayer2 player = new MusicPlayer2(context);
		// the playing screen's handler, which receives the track changes
		player.setHandler(new Handler(Looper.getMainLooper()));
		player.playList(songs, 0);
		assertSame(songs.get(0), next(player));

		player.playPrevious();
		assertSame(songs.get(2), next(player));

		// in order: past the last song comes the first
		finish();
		assertSame(songs.get(0), next(player));

		// shuffle never plays the same song twice in a row
		player.cyclePlayMode();
		finish();
		MusicInfo shuffled = next(player);
		assertNotSame(songs.get(0), shuffled);

		// repeat one plays the song again, but a skip still moves on
		player.cyclePlayMode();
		finish();
		assertSame(shuffled, next(player));
		player.playNextItem();
		assertNotSame(shuffled, next(player));
	}

	@Test
	public void aStreamedSongShorterThanThePreloadPlaysAndAtItsEndTheNextFollows() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24000, 0));
		ArrayList<MusicInfo> songs = new ArrayList<>();
		// Paper Boats: 24 s, less than the 512 KB the server's preload answer asks for; then Long Way Round
		for (long id : new long[] {102, 104}) {
			MusicInfo song = new MusicInfo();
			song.setMusic(OnlineManagerEngine.getInstance(context).getMusicManager(context).getMusicSync(id, 1, "MP3-128K-FTD"));
			songs.add(song);
		}
		MusicPlayer2 player = new MusicPlayer2(context);
		player.setHandler(new Handler(Looper.getMainLooper()));
		player.setOnlineList(songs);
		player.setPlayingType(0);
		player.setPosition(0);
		player.playOnline();
		awaitTrue(player::isEnginePlaying);
		assertSame(songs.get(0), player.getCurrentMusic());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24100));
		awaitTrue(() -> player.getCurrentMusic() == songs.get(1) && player.isEnginePlaying());
	}
}
