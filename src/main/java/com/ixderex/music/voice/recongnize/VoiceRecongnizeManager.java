package com.ixderex.music.voice.recongnize;

/**
 * 听歌识曲
 */
public class VoiceRecongnizeManager {

    public interface VoiceRecongnizeListener {

        void onRecongnizing();

        /**
         * result is null when no song was found.
         */
        void onFinished(SongRecognitionResult result);

        void onError(int errorCode);
    }
}
