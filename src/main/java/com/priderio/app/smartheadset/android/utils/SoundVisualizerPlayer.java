/*
 * Plays a looping WAV from the app assets through a MediaPlayer and feeds its output to an audio
 * Visualizer whose capture listener the caller supplies. Preparation runs on a background task
 * through prepareInBackground, and the prepared listener starts playback if play was requested in
 * the meantime, then tries to attach the visualizer. The paused, prepared and preparing flags
 * decide whether play starts at once or prepares first. The visualizer is enabled only when a
 * listener is set, it is not suspended, and the player has a nonzero audio session.
 */
package com.priderio.app.smartheadset.android.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.audiofx.Visualizer;
import android.media.audiofx.Visualizer.OnDataCaptureListener;
import android.os.AsyncTask;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;

import java.io.IOException;
import java.util.concurrent.Executors;

public class SoundVisualizerPlayer {
    private MediaPlayer player;
    /**
     * paused starts true so the first play call triggers preparation; prepared is set only by the
     * prepared listener.
     */
    private boolean paused = true, prepared = false;
    private Visualizer visualizer;
    private OnDataCaptureListener captureListener;
    private AssetFileDescriptor assetDescriptor;
    private boolean visualizerSuspended = false;
    /**
     * Volatile because the background task clears it on a worker thread while prepareInBackground
     * reads it on the caller's thread.
     */
    private volatile boolean preparing = false;
    private void loadAsset() {
        // Opens the asset once and keeps the descriptor; a failed open leaves it null, and
        // prepareMusic then does nothing.
        if (assetDescriptor == null)
            try {
                assetDescriptor = SmartHeadsetAppliaction.getInstance().getAssets()
                        .openFd("sound/burn_music.wav");
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    private void initPlayer(){

        loadAsset();
        player = new MediaPlayer();
        // No listener is set yet, so this leaves capture off; it only creates the Visualizer if
        // the session id is already nonzero.
        enableVisualizer();
    }

    public SoundVisualizerPlayer() {
        initPlayer();
    }

    private void prepareMusic(){
        try {


            if (assetDescriptor != null) {
                // reset returns the player to idle so setDataSource is allowed even after an
                // earlier preparation.
                player.reset();
                player.setDataSource(assetDescriptor.getFileDescriptor(),
                        assetDescriptor.getStartOffset(), assetDescriptor.getLength());
                player.setLooping(true);
                player.setOnPreparedListener(new OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts playback only if play was called while preparing, then tries
                        // again to attach the visualizer.
                        prepared = true;
                        if (!paused) {
                            player.start();
                        }
                        enableVisualizer();
                    }
                });
                player.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        if (visualizer != null) {

                            visualizer.setEnabled(false);

                        }
                    }
                });
                // Cleared before prepare so play will not call start on a player that is still
                // preparing.
                prepared = false;
                player.prepare();
            }
        }catch (Exception e) {
            // On failure paused goes back to true so a later play call retries preparation.
            paused = true;
            e.printStackTrace();
        }
    }

    private Visualizer getVisualizer(){

        try {
            // A session id of 0 means no session yet, so creation waits; once created, the
            // Visualizer is cached and reused.
            if (player != null && visualizer == null && player.getAudioSessionId() != 0)
                visualizer = new Visualizer(player.getAudioSessionId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return visualizer;
    }

    public void play() {

        try {
            // Only the change from paused to playing starts or prepares; calling play while
            // already playing only re-enables the visualizer.
            if (paused) {
                paused = false;
                if (prepared) {
                    player.start();
                } else {
                    prepareInBackground();
                }

            }
            enableVisualizer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCaptureListener(OnDataCaptureListener listener){
        this.captureListener = listener;
        enableVisualizer();
    }


    /**
     * Suspending turns the visualizer off and keeps enableVisualizer from turning it on until
     * unsuspended.
     */
    public void setSuspended(boolean isSuspended) {
        visualizerSuspended = isSuspended;
        if (visualizerSuspended) {
            disableVisualizer();
        } else {
            enableVisualizer();
        }
    }

    public boolean isPaused(){
        return paused;
    }

    public void pause() {
        try {
            // Set even when the player is not playing, so the prepared listener will not start
            // playback.
            paused = true;
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            if (visualizer != null)
                visualizer.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void prepareInBackground(){
        // A second call while a preparation is running returns at once; the finally block clears
        // the flag even when preparation throws.
        if (preparing) {
            return;
        }
        preparing = true;
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object... params) {

                try {
                    loadAsset();
                    prepareMusic();
                } catch (Exception e) {
                    // failures while preparing in the background are ignored
                } finally {
                    preparing = false;
                }
                return null;
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }


    public void disableVisualizer() {
        if (getVisualizer() != null && getVisualizer().getEnabled()) {
            getVisualizer().setEnabled(false);
        }
    }

    public void enableVisualizer() {
        if (!visualizerSuspended) {
            try {
                if (getVisualizer() != null && captureListener != null
                        && !getVisualizer().getEnabled()) {
                    // Uses the smallest supported capture size and half the maximum capture rate,
                    // asking for FFT data only and no waveform.
                    getVisualizer().setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
                    getVisualizer().setDataCaptureListener(captureListener,
                            Visualizer.getMaxCaptureRate() / 2, false, true);
                    getVisualizer().setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            disableVisualizer();
        }
    }
}
