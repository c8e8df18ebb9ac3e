// Stand-in for the Doreso music recognition SDK (com.mradar.sdk.record): the recognition service
// is not rebuilt. A run lasts the set duration, or until stop, and then ends with no track found.
package com.mradar.sdk.record;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class DoresoManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DoresoListener listener;
    private int duration;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onRecordEnd();
                listener.onFinish(new DoresoMusicTrack[0]);
            }
        }
    };

    public DoresoManager(Context context, String sdkKey) {
    }

    public void setListener(DoresoListener listener) {
        this.listener = listener;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start(File saveFile) {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, duration);
    }

    public void stop() {
        handler.removeCallbacks(finish);
        handler.post(finish);
    }

    public void cancel() {
        handler.removeCallbacks(finish);
    }

    /** Ends the run; nothing is reported after it. */
    public void flush() {
        handler.removeCallbacks(finish);
    }
}
