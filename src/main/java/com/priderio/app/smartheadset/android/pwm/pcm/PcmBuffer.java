/*
 * Holds one chunk of audio bytes: a data array sized to the constructor length, how many bytes are
 * valid, and a timestamp.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

public class PcmBuffer {
    public byte[] data;
    public int validLength = 256;
    public long timestamp = 0;
    public int capacity = 256;

    public PcmBuffer(int length) {
        this.capacity = length;
        if (data == null) {
            data = new byte[length];
        }
    }


    public void setValidLength(int length) {
        validLength = length;
    }

}
