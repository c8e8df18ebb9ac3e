package com.priderio.app.smartheadset.android.voice;

import android.media.MediaRecorder;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.DeviceConstants;

/**
 * Singleton. The holder class creates the instance on the first getInstance call.
 */
public class Recorder {
	private static class InstanceHolder{
		private static Recorder instance = new Recorder();
	}
	
	public  static Recorder getInstance(){
		return InstanceHolder.instance;
	}
	

    private  MediaRecorder recorder = null;

    private String createOutputPath(){
		// The file name is the current time in milliseconds plus ".amr", placed under soundDir.
		return DeviceConstants.soundDir+System.currentTimeMillis()+".amr";
	}
	
	/**
	 * Returns the output path, or null if setup failed before the path was built or prepare or
	 * start failed; a recorder that failed to start is released.
	 */
	public  String startRecording() {
		String outputPath = null;
		stopRecording();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			outputPath = createOutputPath();
			recorder.setOutputFile(outputPath);
		} catch (Exception e) {
		}
		DebugLog.debug("ender", "recording path = " + outputPath);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			DebugLog.debug("ender", "recording IllegalStateException="+e);
			e.printStackTrace();
			stopRecording();
			outputPath = null;
		} catch (Exception e) {
			DebugLog.debug("ender", "recording Exception");
			e.printStackTrace();
			stopRecording();
			outputPath = null;
		}
		
		return outputPath;
	}
	
	/**
	 * Stop and reset are attempted in that order; release then always runs and the field is cleared.
	 */
	public  void stopRecording() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.reset();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				recorder.release();
				recorder = null;
			}
		}
	}
	
	public  float getMaxAmplitude(){
		// Returns 0 while no recorder exists.
		return recorder == null ? 0.0f : recorder.getMaxAmplitude();
	}
}
