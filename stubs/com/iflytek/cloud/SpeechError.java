// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud): the error handed to SynthesizerListener.onCompleted.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(int errorCode) {
        super("speech error " + errorCode);
    }
}
