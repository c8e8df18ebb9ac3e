/*
 * Keeps one shared speech synthesizer and recognizer in static fields and exposes speaking and
 * recognition through a singleton. getInstance starts synthesizer creation on each call until the
 * init callback reports code 0. Only after that does speak work, and it reapplies the app's
 * current voice before every utterance. Recognition calls do nothing unless recognizerReady is
 * true and recognizer is set.
 */
package com.priderio.app.smartheadset.android.voice;

import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

public class SpeechManager {
	
	private static boolean recognizerReady = false;
	private static boolean synthesizerReady;
	private static String voiceName = null;
	private static SpeechSynthesizer synthesizer;
	private static SpeechRecognizer recognizer;
	
	private static class InstanceHolder{
		private static SpeechManager instance = new SpeechManager();
	}
	
	/**
	 * synthesizerReady becomes true only inside the asynchronous init callback, so calls made
	 * before it fires create the synthesizer again.
	 */
	public static SpeechManager getInstance(Context context){
		if(!synthesizerReady){
			initSynthesizer(context);
		}
		
		if(!recognizerReady){
			initRecognizer(context);
		}
		return InstanceHolder.instance;
	}
	
	/**
	 * Clears earlier parameters, then sets the cloud engine, the given voice and fixed speed,
	 * pitch and volume of 50; synthesizer must already exist.
	 */
	public static void configureVoice(String voiceName){
		// 清空参数
		synthesizer.setParameter("params", null);
		// 根据合成引擎设置相应参数
		synthesizer.setParameter("engine_type", "cloud");
        synthesizer.setParameter("voice_name", voiceName);
        
        synthesizer.setParameter("speed", "50");
        synthesizer.setParameter("pitch", "50");
        synthesizer.setParameter("volume", "50");
        synthesizer.setParameter("stream_type", "3");
	}
	
	private static void initSynthesizer(Context context){
		synthesizer = SpeechSynthesizer.createSynthesizer(context, new InitListener() {
			@Override
    		public void onInit(int code) {
    			DebugLog.debug("ender","InitListener init() code = " + code);
                // Voice settings are applied only after a successful init.
                if(code == 0){
                	synthesizerReady = true;
                	configureVoice(SmartHeadsetAppliaction.getInstance().getVoiceName());
                } else {
                	synthesizerReady = false;
                }
    		}
		});
	}
	
	private static void initRecognizer(Context context){
		// the recognizer is never created, so recognition stays disabled
	}
	
	public void cancelRecognition(){
		if(recognizerReady && recognizer != null){
			recognizer.cancel();
		}
	}
	
	public void startRecognition(RecognizerListener listener){
		 
	    if(recognizerReady && recognizer != null){
	    	int ret = recognizer.startListening(listener);
	        if (ret != 0) {
	        	DebugLog.debug("ender","recognize failed, error="+ret);
	        } 
	    }
	}
	
	/**
	 * Does nothing until init succeeds; reapplying the voice picks up any change to the app's
	 * voice name.
	 */
	public void speak(String text, SynthesizerListener listener){
		if(synthesizerReady){
			configureVoice(SmartHeadsetAppliaction.getInstance().getVoiceName());
			synthesizer.startSpeaking(text, listener);
		}
	}
	
	/**
	 * Not guarded by synthesizerReady, so getInstance must have created the synthesizer first.
	 */
	public void stopSpeaking(){
		synthesizer.stopSpeaking();
	}
	
	public void destroySynthesizer(){
		synthesizer.destroy();
	}
}
