/*
 * Checks MusicDownloadManager end to end against a local HttpServer. A song that is served is
 * written to its save path, and its MusicInfo moves to COMPLETE with progress 100. A path with no
 * handler leaves the song in WAIT and shows a toast. The manager updates the MusicInfo passed in,
 * so the tests poll that same object and idle the main looper each round for posted work.
 */
package com.priderio.app.smartheadset.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicDownloadManagerTest {

	/**
	 * 48 KiB seeded with 2 in startServer, so the written file can be compared exactly.
	 */
	private final byte[] song = new byte[48 * 1024];
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		new Random(2).nextBytes(song);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Always answers 200 with the whole song and no Range handling, so the manager is tested
		// on a plain full download.
		server.createContext("/music/song.mp3", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(song);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of 10 ms of real sleep. Each round advances the main looper by 100 ms
		// of simulated time, so delayed posts inside the manager also fire.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Sets only the URL and save path; every other MusicInfo field keeps its default.
	 */
	private static MusicInfo music(String url, String path) {
		MusicInfo info = new MusicInfo();
		info.setMusicUrl(url);
		info.setSavePath(path);
		return info;
	}

	@Test
	public void savesASongAndMarksItDownloaded() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File target = new File(context.getFilesDir(), "music/song.mp3");
		MusicInfo info = music(url + "song.mp3", target.getPath());

		MusicDownloadManager.getInstance(context).startDownload(info);
		waitFor(() -> info.getDownloadState() == MusicInfo.DownloadState.COMPLETE);

		assertEquals(100, info.getProgress());
		assertArrayEquals(song, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void tellsTheUserWhenASongIsMissing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// No context serves gone.mp3, so the server answers 404.
		MusicInfo info = music(url + "gone.mp3", new File(context.getFilesDir(), "music/gone.mp3").getPath());

		MusicDownloadManager.getInstance(context).startDownload(info);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		// A failed download leaves the state at WAIT rather than moving it on.
		assertEquals(MusicInfo.DownloadState.WAIT, info.getDownloadState());
	}
}
