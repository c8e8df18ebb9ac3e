// Stand-in for the Doreso music recognition SDK (com.mradar.sdk.record), written from its callers.
package com.mradar.sdk.record;

public interface DoresoListener {

    void onError(int errCode, String errInfo);

    void onFinish(DoresoMusicTrack[] tracks);

    void onVolumeChanged(double volume);

    void onRecordEnd();
}
