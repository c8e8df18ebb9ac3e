/*
 * Runs as a thread that streams one looping test signal, chosen by soundId, into a 44.1 kHz mono
 * 16-bit TrackWriter until stopPlayback clears the volatile playing flag. Pink and white noise are
 * kept as 20 pre-generated buffers each. The sweep, sweep-tone and burst signals are 1260-sample
 * chunks cut from one-second square waves, and the pure tone is a sine byte buffer. The
 * no-argument constructor builds the lists on a background task; otherwise playSound builds what
 * its branch needs on first use. While pink noise plays, one half of its buffers is regenerated in
 * the background as the other half is written. When a loop exits, the track is released and set to
 * null.
 */
package com.priderio.app.smartheadset.android.playaudio;

import android.media.AudioFormat;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Build;

import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.utils.SoundVisualizerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SoundPlayer extends Thread {
	private TrackWriter track;
    private int soundId = 1;
    /**
     * Each noise list holds 20 buffers once generated, and generation is skipped when 20 are
     * already present.
     */
    private List<short[]> randomNoise = new ArrayList<short[]>();
    private List<short[]> pinkNoise = new ArrayList<short[]>();
    /**
     * Every chunk list entry is 1260 samples, and 44100/1260 = 35 chunks per one-second frequency.
     */
    private List<short[]> sweepTones = new ArrayList<short[]>();
    private List<short[]> burstTones = new ArrayList<short[]>();
    private List<short[]> sweeps = new ArrayList<short[]>();
    /**
     * These persist across normalize calls, so the extremes accumulate over every buffer this
     * instance normalizes: peakMax is lowered to the smallest sample seen and peakMin raised to
     * the largest.
     */
    private float peakMin = -2, peakMax = 2;

    /**
     * Volatile so a stopPlayback call on another thread ends the blocking write loop in playSound;
     * it also gates the background pink refresh and the burst and down-sweep generators.
     */
    private volatile boolean playing = true;
    /**
     * Sample count of each noise buffer, taken from twice the AudioTrack minimum before noise is
     * generated.
     */
    private int bufferSize;
    
    /**
     * Starts pre-generating every buffer on a background task; soundId stays 1.
     */
    public SoundPlayer(){
    	initNoiseBuffers();
    }

    /**
     * Sets only the sound; the buffers are generated by playSound on first use.
     */
    public  SoundPlayer(int soundId){
    	this.soundId=soundId;
    }

	/**
	 * Math.random() lies in [0,1), so the result covers min..max inclusive; for 0..19 the product
	 * lies in [0,20) and truncates to 0–19.
	 */
	public static int randomInt(int min, int max) {
	    return (int) ((Math.random() * (max - min + 1)) + min);
	}

	/**
	 * Always writes 44100 samples, so soundData must hold at least that many, and frequency must
	 * be 1..44100 or the modulo by 44100/frequency divides by zero. For 150 Hz a cycle is 294
	 * samples and period is (int)(0.2*294.0)=58, so samples 0–57 are -25000 and 58–293 are +25000.
	 */
	private void fillSquareWave(short[] soundData, int frequency){
		int period=Math.max(1, (int) (0.2*(44100.0/frequency)));
		for(int i=0;i<44100;i++) {
			if((i%(44100/frequency))<(period)){
				soundData[i] = (short) -25000;
			}
			if((i%(44100/frequency))>=period){
				soundData[i] = (short) 25000;
			}
		}
	}

	/**
	 * Scales the buffer in place and returns the same array.
	 */
	private float[] normalize(float psrc[]){
		for(int i=0;i<psrc.length;i++){
			// Multiplies by 10^0.05, about 1.122, before the extremes are taken.
			psrc[i] *= (float)Math.pow(10, 0.05f);
		}

		// Widens the stored extremes, which start at -2 and 2, with this buffer's samples.
		for(int i=0;i<psrc.length;i++){
			if(psrc[i]<peakMax)	peakMax = psrc[i];
			if(psrc[i]>peakMin)	peakMin = psrc[i];
		}

		// Positive samples are scaled by the largest value seen and negative ones by the magnitude
		// of the smallest. Example: extremes -4 and 5 give normp 0.2 and normn 0.25, so 5 becomes
		// 1 and -4 becomes -1; because the extremes accumulate, a later quieter buffer peaks below
		// 1.
		float normp = 1 / peakMin;
		float normn = -1 / peakMax;
		for(int i=0;i<psrc.length;i++){
			if(psrc[i]>0) psrc[i] *= normp;
			else  psrc[i] *= normn;
		}

		return psrc;
	}

    /**
     * Pink filter state is shared by generatePinkNoise and the background refresh, so consecutive
     * buffers continue one filtered stream instead of restarting from zero.
     */
    private float pinkTap1 =0;
    private float pinkTap2 =0;
    private float pinkTap3 =0;
    private float pinkTap4 =0;
    private float pinkTap5 =0;
    private float pinkTap6 =0;
    private float pinkPrevious =0;

	/**
	 * Called from run on this thread; it creates a fresh track, then blocks inside playSound until
	 * playback stops.
	 */
	private void startPlayback(int soundId) {
		playing = true;

		DebugLog.info("BurningActivity", "PlayAudioThread  Create new thread");
		track = new TrackWriter(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		track.init();
		playSound(soundId);
	}
	
	/**
	 * pinkUpdatePos is the first of the ten pink buffers the next refresh rewrites, alternating 0
	 * and 10; playIndex is the next buffer to write.
	 */
	private int pinkUpdatePos = 0;
	private int playIndex = 0;
	/**
	 * Rewrites ten pink buffers from pinkUpdatePos on a new background task, renewing the half of
	 * the list not being played. pinkNoise must already hold 20 entries because set needs every
	 * index to exist.
	 */
	private void updatePinkNoise(){
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				if(playing){
					for (int j = 0; j < 10; j++) {
						float white;
						float pink;
						float [] noise = new float[bufferSize];
						for(int i = 0; i < bufferSize ; i++) {
							// Uniform white noise in [-1,1) is fed through six one-pole filters,
							// whose summed outputs plus a delayed white term form the pink sample.
							white = 2*(float)((Math.random() - 0.5));
							pinkTap1 = 0.99886f * pinkTap1 + white * 0.0555179f;
							pinkTap2 = 0.99332f * pinkTap2 + white * 0.0750759f;
							pinkTap3 = 0.96900f * pinkTap3 + white * 0.1538520f;
							pinkTap4 = 0.86650f * pinkTap4 + white * 0.310486f;
							pinkTap5 = 0.55000f * pinkTap5 + white * 0.5329522f;
							pinkTap6 = -0.7616f * pinkTap6 - white * 0.0168980f;
							pink = pinkTap1 + pinkTap2 + pinkTap3 + pinkTap4 + pinkTap5 + pinkTap6 + pinkPrevious + white * 0.5362f;
							pinkPrevious = white * 0.115926f;
							noise[i] = pink;
						}

						noise = normalize(noise);

						short[] sNoise = new short[noise.length];
						for(int i=0;i<noise.length;i++){
							// Normalized values lie in [-1,1], so scaling by Short.MAX_VALUE fits
							// the 16-bit range.
							sNoise[i] = (short) (noise[i]*Short.MAX_VALUE);
						}

						pinkNoise.set(pinkUpdatePos+j, sNoise);
					}
					DebugLog.debug("xjp","updatePinkNoise updatePos = " + pinkUpdatePos);
					// Moves to the other half: 0 goes to 10, and 10 goes to 20, which wraps to 0.
					pinkUpdatePos += 10;
					if(pinkUpdatePos >= pinkNoise.size()){
						pinkUpdatePos = 0;
					}
				}
				return null;
			}
		};

		// executeOnExecutor exists from API 11; a new cached pool runs the task on its own threads
		// instead of the default AsyncTask executor.
		if(Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
	}
	
	/**
	 * Blocks in the loop for soundId until playing is false, then releases the track and nulls it
	 * so a later start creates a new one.
	 */
	private void playSound(int soundId) {
        DebugLog.debug("ender", "playSound soundId = " + soundId);
		if(track == null){
			startPlayback(soundId);
		}
		if(soundId == 1){// PINK NOISE
		    // The same formula as initNoiseBuffers, so buffers pre-generated there match this
		    // size; the lists are reused when they already hold 20 buffers.
		    bufferSize = track.getBufferSize();
		    generatePinkNoise(bufferSize);
		    pinkUpdatePos=0;
			playIndex = 0;
			while(playing){
				if(playIndex >= pinkNoise.size()){
					playIndex = 0;
				}
				track.writeShorts(pinkNoise.get(playIndex), 0, pinkNoise.get(playIndex).length);
				playIndex++;
				// The refresh fires after buffer 9 is written (index 10), renewing 0–9 while 10–19
				// play, and after buffer 19 (index 20), renewing 10–19 while the list wraps to 0.
				if(playIndex == pinkNoise.size()/2 || playIndex >= pinkNoise.size()){
					updatePinkNoise();
				}
			}
			if(!playing){
				track.release();
				track = null;
			}
		} else if(soundId == 3) {// WHITE NOISE
    		bufferSize = track.getBufferSize();
            DebugLog.debug("xjp", "playSize = " + bufferSize);
            generateRandomNoise(bufferSize);
			int lastIndex = 0;
            while(playing){
            	// Picks buffers in random order; a repeat of the last pick moves to the next
            	// index, wrapping 19 to 0. Since lastIndex starts at 0, the first pick is never 0.
            	int next = randomInt(0, randomNoise.size()-1);
            	if(next<0 || next>=randomNoise.size()
            			|| next == lastIndex){
            		next = lastIndex + 1;
            		if(next >= randomNoise.size()){
            			next = 0;
            		}
            	}
				track.writeShorts(randomNoise.get(next), 0, randomNoise.get(next).length);
				lastIndex = next;
            }
            if(!playing){
    			track.release();
    			track = null;
    		}
    	} else if(soundId == 4){// SWEEP TONE
			if(sweepTones.size() <= 0){
				// Builds 1400 chunks: 40 frequencies of 35 chunks each.
				generateSweepTones(44100);
			}
			int i = 0;
			while(playing){
				if(i >= sweepTones.size()){
					i = 0;
				}
				// Each chunk is 1260 samples, about 28.6 ms at 44.1 kHz.
				track.writeShorts(sweepTones.get(i), 0, 1260);
				i++;
			}
			if(!playing){
				track.release();
				track = null;
			}
    	} else if(soundId == 2) {// BURSTS
    		if(burstTones.size() <= 0){
    			generateBurstTones();
    		}
            int i = 0;
            while(playing){
                if(i >= burstTones.size()){
                    i = 0;
                }
                track.writeShorts(burstTones.get(i), 0, 1260);
                i++;
            }
            if(!playing){
	            track.release();
	            track = null;
            }
    	} else if(soundId == 0) {// PURE TONE
			// 600 Hz at 147 bytes per cycle gives exactly 30 cycles in the 4410-byte buffer, so
			// repeating it keeps the waveform continuous.
			byte[] soundData= generateSineWave(600);
    		while(playing){
    			track.writeBytes(soundData, 0, soundData.length);
    		}
    		if(!playing){
    			track.release();
    			track = null;
    		}    		     	
    	} else if(soundId == 6) {// SWEEP
			if(sweeps.size() <= 0){
				generateSweeps(44100);
			}
			int i = 0;
			while(playing){
				if(i >= sweeps.size()){
					i = 0;
				}
				track.writeShorts(sweeps.get(i), 0, 1260);
				i++;
			}
			if(!playing){
				track.release();
				track = null;
			}
    	} else if (soundId == 7) {
			// Nothing is written to the track here; the loop restarts the visualizer player
			// whenever it reports paused and pauses it on stop.
			while(playing){
				if(getVisualizerHelper().isPaused()){
					getVisualizerHelper().play();
				}
			}
			if(!playing){
				getVisualizerHelper().pause();
				track.release();
				track = null;
			}

		}
    }
    
    /**
     * Runs on a background task, so buffers may still be filling when playback starts;
     * generateRandomNoise and generatePinkNoise are synchronized, so playSound's own calls to them
     * wait until the task releases the lock.
     */
    private void initNoiseBuffers(){
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				// pre-generate the noise and tone buffers
				bufferSize = TrackWriter.getMinBufferSize(44100,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				DebugLog.debug("xjp", "playSize1 = " + bufferSize);
				generateRandomNoise(bufferSize);
				generatePinkNoise(bufferSize);
				generateSweepTones(44100);
				generateBurstTones();
				generateSweeps(44100);
				return null;
			}
		};
		if(Build.VERSION.SDK_INT >= 11){
			task.executeOnExecutor(Executors.newCachedThreadPool());
		} else {
			task.execute();
		}
    }

    private synchronized void generateRandomNoise(int size){
		// All 20 are regenerated only when fewer are present, so repeated calls reuse the list.
		if(randomNoise.size() < 20){
			randomNoise.clear();
			for(int j=0; j<20; j++){
				short[] soundData= new short[size];
				// white noise: uniformly random samples
				for(int i=0;i<soundData.length;i++){
					soundData[i] = (short) (2*(float)((Math.random() - 0.5))*Short.MAX_VALUE);
				}
				randomNoise.add(soundData);
			}
		}
	}

	private synchronized void generatePinkNoise(int size){
		if(pinkNoise.size() < 20){
			pinkNoise.clear();
	    	for(int j=0; j<20; j++){
		        float [] noise = new float[size];
				float white;
				float pink;
		        for(int i = 0; i < size; i++) {
					white = 2*(float)((Math.random() - 0.5));
					pinkTap1 = 0.99886f * pinkTap1 + white * 0.0555179f;
					pinkTap2 = 0.99332f * pinkTap2 + white * 0.0750759f;
					pinkTap3 = 0.96900f * pinkTap3 + white * 0.1538520f;
					pinkTap4 = 0.86650f * pinkTap4 + white * 0.310486f;
					pinkTap5 = 0.55000f * pinkTap5 + white * 0.5329522f;
					pinkTap6 = -0.7616f * pinkTap6 - white * 0.0168980f;
					pink = pinkTap1 + pinkTap2 + pinkTap3 + pinkTap4 + pinkTap5 + pinkTap6 + pinkPrevious + white * 0.5362f;
					pinkPrevious = white * 0.115926f;
		            noise[i] = pink;
		        }

		        noise = normalize(noise);

		        short[] sNoise = new short[noise.length];
				for(int i=0;i<noise.length;i++){
					sNoise[i] = (short) (noise[i]*Short.MAX_VALUE);
				}

		        pinkNoise.add(sNoise);
	    	}
		}
	}

	/**
	 * The up pass covers 100–195 Hz and the down pass 200–105 Hz in 5 Hz steps, each cut into 35
	 * chunks; the down pass stops early if playing is false. size must be at least 44100 for
	 * fillSquareWave and a multiple of 1260 for the chunk copy; 44100 is both.
	 */
	private void generateSweepTones(int size){
		short[] soundData = new short[size];
		int interval = 1260;
		sweepTones.clear();
		for(int i=100;i<200;i+=5){
			fillSquareWave(soundData, i);
			for(int k=0; k<soundData.length; k+=interval){
				short[] finalData = new short[interval];
				for(int index=0; index<interval; index++){
					finalData[index] = soundData[k+index];
				}
				sweepTones.add(finalData);
			}
		}
		for(int i=200;i>100 && playing;i-=5){
			fillSquareWave(soundData, i);
			for(int k=0; k<soundData.length; k+=interval){
				short[] finalData = new short[interval];
				for(int index=0; index<interval; index++){
					finalData[index] = soundData[k+index];
				}
				sweepTones.add(finalData);
			}
		}
	}

	private void generateBurstTones(){
		// One second at 150 Hz is cut into 35 chunks, and chunks stop being added once playing is
		// false.
		int bufferSize = 44100;
		short[] soundData = new short[bufferSize];
		fillSquareWave(soundData, 150);

		burstTones.clear();
		int interval = 1260;
        for(int i=0; i<soundData.length && playing; i+=interval){
            short[] finalData = new short[interval];
            for(int j=0; j<interval; j++){
                finalData[j] = soundData[i+j];
            }
			burstTones.add(finalData);
        }
    }

	/**
	 * The step grows with frequency: the up pass plays 100–200 by 5, 300–1000 by 100 and 2000–9000
	 * by 1000 (37 tones). The down pass plays 10000–1000 by 1000, 900–200 by 100 and 195–105 by 5
	 * (37 tones). Each tone adds 35 chunks, 2590 in all. The step changes after a tone is written,
	 * so 200 and 1000 play before the step switches.
	 */
	private void generateSweeps(int size){
		int soundSize = size;
		short[] soundData = new short[soundSize];
		int interval = 1260;
		sweeps.clear();

		int increase = 5;
		for(float i=100;i<10000;i+= increase){

			fillSquareWave(soundData, (int)i);
			for(int k=0; k<soundData.length; k+=interval){
				short[] finalData = new short[interval];
				for(int index=0; index<interval; index++){
					finalData[index] = soundData[k+index];
				}
                sweeps.add(finalData);
			}
			if(i>=200 && i<1000){
				increase = 100;
			} else if(i>=1000){
				increase = 1000;
			}
		}
		
		// Starts with the step of 1000 left by the up pass.
		for(int i=10000;i>100;i-=increase){

			fillSquareWave(soundData, i);
			for(int k=0; k<soundData.length; k+=interval){
				short[] finalData = new short[interval];
				for(int index=0; index<interval; index++){
					finalData[index] = soundData[k+index];
				}
                sweeps.add(finalData);
			}
			if(i<=1000 && i>200){
				increase = 100;
			} else if(i<=200){
				increase = 5;
			}
		}
	}
	
	private SoundVisualizerPlayer visualizerHelper;

	/**
	 * Created on first use and reused, so the listener, play and pause calls all reach one
	 * instance.
	 */
	private SoundVisualizerPlayer getVisualizerHelper(){
		if(visualizerHelper == null){
			visualizerHelper = new SoundVisualizerPlayer();
		}
		return visualizerHelper;
	}
    
	/**
	 * Only clears the flag; the playback thread sees it on its next loop pass and then releases
	 * the track.
	 */
	public void stopPlayback(){
		playing = false;
	}

    public void setSoundId(int soundId){
    	this.soundId=soundId;
    }

	public void setVisualizerListener(Visualizer.OnDataCaptureListener listener){
		if(getVisualizerHelper() != null){
			getVisualizerHelper().setCaptureListener(listener);
		}
	}

	public void setVisualizerEnabled(boolean enabled){
		if(getVisualizerHelper() != null){
			getVisualizerHelper().setSuspended(enabled);
		}
	}
	
	private short[] sampleBuffer = new short[1024];//Mono sample buffer
	
	/**
	 * Returns 4410 signed 8-bit samples of amplitude 127, with a per-byte step of
	 * 2π·frequency/88200.
	 */
	public byte[] generateSineWave(int frequency){
		byte[] bData = new byte[4410];
		double angle = 0;         // current angle in radians
		int incomingSoundSize = 88200;
        double anglerate; // angle moves thru 360-degrees in a cycle...
        // calc using increment as a pure tone step
        anglerate =        2.0 * 3.14159265 * frequency / incomingSoundSize;  // = 2pi/period in samples

        for( int i = 0 ; i < bData.length ; i++ ) {
                bData[i] = (byte)(127 * Math.sin(angle));  /// play with amplitude here
                angle += anglerate;
                // Wrapping keeps angle within one turn.
                if( angle > ((2.0 * 3.14159265)))
                        angle -= ((2.0 * 3.14159265));
        }
        return bData;
	}
	
	@Override
	public void run() {
		// Blocks for the whole playback.
		startPlayback(soundId);
	}
}
