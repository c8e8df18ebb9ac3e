/*
 * Tests the SDK's download path against the local server. The first test checks that
 * getMusicFileSync gives song 101 a file link but returns null for song 103. The second checks
 * that DownloadManager saves song 101 into the chosen folder and marks its database row 200. The
 * third runs DownloadThread directly on a missing file and expects one message, what 107 with arg2
 * 404, and status 404 on the entry.
 */
package com.ixderex.music.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.download.db.DBConfig;
import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.model.MusicFile;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadManagerTest extends OnlineTestBase {

	@Test
	public void fileLinkIsGivenOnlyForSongsTheUserMayDownload() {
		MusicManager music = OnlineManagerEngine.getInstance(context).getMusicManager(context);

		// The song is fetched and then its file is looked up, both with the same type and bitrate.
		MusicFile file = music.getMusicFileSync(music.getMusicSync(101, MusicManager.TYPE_DOWNLOAD, "MP3-128K-FTD"),
				MusicManager.TYPE_DOWNLOAD, "MP3-128K-FTD");
		assertTrue(file.mFileLink.endsWith("/files/101.mp3"));
		// Morning Light, 3:35 at 128 kbit/s
		assertEquals(215 * 128000 / 8, Long.parseLong(file.mFileSize), 1656);
		// The same calls for song 103 must give null.
		assertNull(music.getMusicFileSync(music.getMusicSync(103, MusicManager.TYPE_DOWNLOAD, "MP3-128K-FTD"),
				MusicManager.TYPE_DOWNLOAD, "MP3-128K-FTD"));
	}

	@Test
	public void songIsDownloadedIntoTheSaveFolderAndItsRowFinished() throws Exception {
		// With storage mounted and StatFs set to 10000 blocks, 5000 free and 5000 available, space
		// checks see room to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
		File dir = new File(Environment.getExternalStorageDirectory(), "musicapp/download");
		DownloadManager downloads = DownloadManager.getInstance(context);
		// The database is opened before any download is added.
		downloads.openDownloadDB(context);
		downloads.setSavePath(dir.getPath());
		AtomicReference<Integer> done = new AtomicReference<>();
		downloads.addDownloadListener(101, new DownloadManager.DownloadProgressListener() {
			@Override
			public void onDownloadProgressChanged(long musicId, String bitrate, long bytesSoFar, long totalBytes) {
			}

			@Override
			public void onDownloadStatusChanged(long musicId, String bitrate, int newStatus) {
				// Only 200 and codes from 400 up are treated as final; every other status is
				// ignored.
				if (newStatus == 200 || newStatus >= 400) {
					done.set(newStatus);
				}
			}

			@Override
			public void onScanCompleted(long musicId, String path) {
			}
		});

		downloads.addDownload(101, "MP3-128K-FTD", false);
		assertEquals(200, (int) await(done));
		// The saved path is read back from the download entry rather than built by the test.
		File saved = new File(downloads.getDownloadEntryInfo(101, "MP3-128K-FTD", false).getFullPath());
		assertEquals(dir, saved.getParentFile());
		assertEquals(215 * 128000 / 8, saved.length(), 1656);
		// The row's status is polled as well, since it may be written after the listener has
		// fired.
		awaitTrue(() -> status(101) == 200);
	}

	@Test
	public void fileTheServerDoesNotHaveEndsAsFailedWithItsHttpStatus() {
		DownloadEntry entry = new DownloadEntry();
		// The stand-in answers 404 for a file it does not have.
		entry.mUrl = "http://api.music.example/files/none.mp3";
		entry.mSavePath = new File(context.getFilesDir(), "download").getPath();
		entry.mFileName = "none";
		entry.mPostFix = "mp3";
		List<String> reports = new ArrayList<>();

		// run() executes on the test thread. Its messages are posted to the main looper and only
		// handled at the idle call below.
		new DownloadThread(context, entry, new Handler(Looper.getMainLooper(), message -> {
			reports.add(message.what + "/" + message.arg2);
			return true;
		})).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one report is expected: message 107 with the HTTP status in arg2.
		assertEquals(List.of("107/404"), reports);
		assertEquals(404, entry.mDownloadStatus);
	}

	/**
	 * Returns the status column of the row for this song, or -1 when there is none;
	 * try-with-resources closes the cursor.
	 */
	private int status(long songId) {
		try (Cursor row = DBHelper.getInstance(context, "TingMp3DB.db", 2).query(DBConfig.DownloadItemColumns.getContentUri(),
				new String[] {"status"}, "song_id = ?", new String[] {String.valueOf(songId)}, null)) {
			return row.moveToFirst() ? row.getInt(0) : -1;
		}
	}
}
