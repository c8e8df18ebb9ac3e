/*
 * Checks that the scan screen hands only some files of the Music folder on external storage to the
 * media scanner. Of four files, the 900 KB mp3 and the 2000 KB flac are expected; a 100 KB mp3 and
 * a 900 KB text file are not. With no answer from the scanner, the screen shows its completed text
 * after a ten-second wait.
 */
package com.priderio.app.smartheadset.android.activities;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.TextView;

import com.priderio.app.smartheadset.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanMusicActivityTest {

    /**
     * Creates or resizes a file of the given length under Music with no written content; the test
     * varies only name and length. kilobytes * 1024L keeps the product a long.
     */
    private static String file(String name, int kilobytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(kilobytes * 1024L);
        }
        return file.toString();
    }

    @Test
    public void songsOfTheMusicFolderGoToTheMediaScanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String song = file("song.mp3", 900);
        String album = file("album.flac", 2000);
        file("ringtone.mp3", 100);
        file("notes.txt", 900);

        final ScanMusicActivity activity = Screens.start(ScanMusicActivity.class);
        activity.findViewById(R.id.scan_btn).performClick();
        // await does not fail by itself; it only polls until the screen's background work has
        // passed paths to the scanner, and the next assertion does the checking.
        Screens.await(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(song, album)), ShadowMediaScannerConnection.getSavedPaths());

        // The scanner gives no answer here, so the screen ends the scan after its 10 s wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.completed), ((TextView) activity.findViewById(R.id.scan_btn)).getText().toString());
    }
}
