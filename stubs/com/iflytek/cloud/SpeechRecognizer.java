// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud): the cloud recognition service is not
// rebuilt, so listening always fails to start.
package com.iflytek.cloud;

public class SpeechRecognizer {

    /** Non-zero: there is no recognition service to listen with. */
    private static final int ERROR_NO_SERVICE = -1;

    public int startListening(RecognizerListener listener) {
        return ERROR_NO_SERVICE;
    }

    public void cancel() {
    }
}
