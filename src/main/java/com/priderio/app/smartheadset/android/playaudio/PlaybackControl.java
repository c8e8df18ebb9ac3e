/*
 * Declares the transport commands a playable source supports: start, pause, stop, seek, looping
 * and mute.
 */
package com.priderio.app.smartheadset.android.playaudio;

public interface PlaybackControl  {
	void start() ;

	void seekTo(long timeInMs) ;

	void setLooping(boolean looping) ;

	void pause();

	void setMuted(boolean muted);

	void stop();
}
