/*
 * Reads the audio file at the given path with jaudiotagger, takes the first artwork embedded in
 * its tag and decodes those bytes into a Bitmap, returning null when any step throws.
 */
package com.priderio.app.smartheadset.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;

public class AudioArtworkLoader {

    private static final Pattern ILLEGAL_CHARS_PATTERN = Pattern.compile("[\\\\/:*?%\u2026\u2026@#\uff01~\u2014\u2014\"=<>|]");

    public static Bitmap loadArtwork(String originName) {
        try {
            Bitmap bm = null;
            File artworkFile = new File(originName);
            AudioFile audioFile = AudioFileIO.read(artworkFile);
            // A file with no tag or no embedded artwork makes this chain throw, and the catch
            // below turns that into a null result.
            Artwork artwork = audioFile.getTag().getFirstArtwork();
            byte[] data = artwork.getBinaryData();
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);

            return bm;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
