// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), written from its callers.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {

    void onBufferProgress(int progress, int beginPos, int endPos, String info);

    /** The error is null when the text was spoken whole. */
    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onSpeakResumed();
}
