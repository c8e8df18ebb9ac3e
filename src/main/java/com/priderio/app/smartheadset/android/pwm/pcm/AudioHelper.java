/*
 * Java side of the native AudioHelper library, loaded once when the class loads; a load failure is
 * only printed. Callers open, feed bytes through process, then close. Native code returns decoded
 * samples via callback, which forwards them to the registered PcmDecodeCallback, if any.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

public class AudioHelper {
    private long _audioHelperHandle;

    static {
        try {
            System.loadLibrary("AudioHelper");
        } catch (Error e1) {
            e1.printStackTrace();
        }
    }

    public native boolean open(int samplerate, int channleCount, int bitRatio);

    public native boolean process(byte[] audiodata, int dataLen);

    public native void close();

    private PcmDecodeCallback mCallBack;

    //解码后的数据回调,由native调用
    public void callback(int size, int[] decodedata) {
        if (mCallBack != null) {
            mCallBack.onPcmDecoded(size, decodedata);
        }
    }

    public void setPcmDecodeCallBack(PcmDecodeCallback callBack) {
        this.mCallBack = callBack;
    }

    public interface PcmDecodeCallback {
        void onPcmDecoded(int decodesize, int[] decodedata);
    }

}
