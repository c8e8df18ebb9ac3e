/*
 * Callbacks PcmRecorder fires when a capture run begins and ends.
 */
package com.priderio.app.smartheadset.android.pwm.pcm;

public interface RecordListener
{
    void onRecordStart();
    void onRecordStop();

}
