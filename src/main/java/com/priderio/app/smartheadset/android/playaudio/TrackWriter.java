/*
 * Wraps a streaming AudioTrack: init creates and starts it, the write methods push PCM data while
 * it is ready, and release stops and frees it. Writes made before init, after release or after a
 * failed init do nothing.
 */
package com.priderio.app.smartheadset.android.playaudio;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class TrackWriter {
	AudioTrack audioTrack;
	boolean ready = false;

	int sampleRate;
	int channelConfig;
	int audioFormat;

	public TrackWriter(int sampleRate, int channelConfig, int audioFormat){
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
	}
	
	/**
	 * Reports twice the AudioTrack minimum, the size callers use for their noise buffers; init
	 * gives the track itself only the minimum.
	 */
	public static int getMinBufferSize(int sampleRate, int channelConfig, int audioFormat){
		return AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;
	}

	/**
	 * Any previous track is released first. If the new track does not reach STATE_INITIALIZED it
	 * is freed and audioTrack stays null, so later writes are skipped.
	 */
	public void init(){
    	ready = false;
		if (audioTrack != null) {
			release();
		}
		int bufsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,channelConfig,audioFormat,bufsize,AudioTrack.MODE_STREAM);

		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			audioTrack.play();
			ready = true;
		} else {
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Null or empty data returns at once; exceptions from the write are logged and swallowed, so
	 * callers keep looping without error.
	 */
	public void writeBytes(byte[] data, int start, int lenth){
		try {
			if (data == null || data.length == 0)  {
			return;
		}

		if (audioTrack != null && ready) {
			audioTrack.write(data, start, lenth);
		}
		} catch (Exception e) {
			DebugLog.info("MyAudioTrack", "catch exception...");
		}
	}
	
	public void writeShorts(short[] data, int start, int lenth){
		try {
			if (data == null || data.length == 0)  {
			return;
		}

		if (audioTrack != null && ready) {
			audioTrack.write(data, start, lenth);
		}
		} catch (Exception e) {
			DebugLog.info("MyAudioTrack", "catch exception...");
		}
	}

	/**
	 * Flush, stop and release run in that order; a second call finds audioTrack null and does
	 * nothing.
	 */
	public void release(){
		if (audioTrack != null) {
			ready = false;
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	public int getBufferSize(){
		return AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;
	}
}
