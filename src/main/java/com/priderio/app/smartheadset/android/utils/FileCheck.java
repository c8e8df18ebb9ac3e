/*
 * Decides whether a path is audio from the text after its last dot, compared without case against
 * a fixed list.
 */
package com.priderio.app.smartheadset.android.utils;

/**
 * Tells audio files by their extension.
 */
public class FileCheck {

	private static final String[] AUDIO_EXTENSIONS = { "mp3", "wav", "aac", "m4a", "ogg", "amr", "wma", "ape", "flac" };

	public static boolean isAudioFile(String path) {
		// Null or a path with no dot returns false; "a.tar.MP3" checks "mp3".
		int index = path == null ? -1 : path.lastIndexOf('.');
		if (index < 0) {
			return false;
		}
		String ext = path.substring(index + 1).toLowerCase();
		for (String audio : AUDIO_EXTENSIONS) {
			if (audio.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
