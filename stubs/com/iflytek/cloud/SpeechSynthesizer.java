// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud): the cloud synthesis service is not
// rebuilt; the text is handed on to Android's TextToSpeech, whose progress is reported to the
// SynthesizerListener on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final TextToSpeech tts;
    private SynthesizerListener listener;
    private String text = "";
    private int utterance;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        // TextToSpeech.SUCCESS is 0, the code InitListener takes for a ready engine.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initListener.onInit(status);
            }
        });
        // In this stub only onSpeakBegin, onSpeakProgress and onCompleted are ever called.
        // onBufferProgress, onEvent, onSpeakPaused and onSpeakResumed never are, unlike iFlytek,
        // which reports synthesis buffering through onBufferProgress.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                final SynthesizerListener current = listenerOf(utteranceId);
                post(current, new Runnable() {
                    public void run() {
                        current.onSpeakBegin();
                    }
                });
            }

            @Override
            public void onRangeStart(String utteranceId, final int start, final int end, int frame) {
                final SynthesizerListener current = listenerOf(utteranceId);
                final int length = Math.max(1, text.length());
                post(current, new Runnable() {
                    public void run() {
                        current.onSpeakProgress(100 * start / length, start, end);
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                final SynthesizerListener current = listenerOf(utteranceId);
                final int length = text.length();
                post(current, new Runnable() {
                    public void run() {
                        current.onSpeakProgress(100, length, length);
                        current.onCompleted(null);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, final int errorCode) {
                final SynthesizerListener current = listenerOf(utteranceId);
                post(current, new Runnable() {
                    public void run() {
                        current.onCompleted(new SpeechError(errorCode));
                    }
                });
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    /** A null value removes the parameter; the name "params" with a null value clears them all. */
    public boolean setParameter(String name, String value) {
        if ("params".equals(name) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
        // This stub accepts every name and always returns true. Only speed, pitch, volume and
        // stream_type change the speech; any other parameter is stored but has no effect here.
        return true;
    }

    /** speed and pitch run from 0 to 100, 50 being normal; volume is the percent of full volume. */
    public int startSpeaking(String text, SynthesizerListener listener) {
        this.text = text;
        this.listener = listener;
        tts.setSpeechRate(level("speed") / 50f);
        tts.setPitch(level("pitch") / 50f);
        Bundle options = new Bundle();
        options.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, level("volume") / 100f);
        String stream = params.get("stream_type");
        options.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream != null ? Integer.parseInt(stream) : AudioManager.STREAM_MUSIC);
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, options, String.valueOf(++utterance));
    }

    public void stopSpeaking() {
        listener = null;
        tts.stop();
    }

    public void destroy() {
        listener = null;
        tts.shutdown();
    }

    private int level(String name) {
        String value = params.get(name);
        return value != null ? Integer.parseInt(value) : 50;
    }

    /** Progress of an utterance that a later one has replaced is not reported. */
    private SynthesizerListener listenerOf(String utteranceId) {
        return String.valueOf(utterance).equals(utteranceId) ? listener : null;
    }

    private void post(SynthesizerListener current, Runnable report) {
        if (current != null) {
            mainHandler.post(report);
        }
    }
}
