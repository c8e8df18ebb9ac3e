/*
 * Hands one file path and MIME type to MediaScannerConnection.scanFile and forwards the completion
 * to the listener that is set.
 */
package com.ixderex.music.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Adds a file to the media store and tells the listener when it is done.
 */
public class MediaScanner {

    public interface MediaScannerListener {
        void onScanCompleted(String path, Uri uri);
    }

    private Context mContext;

    private MediaScannerListener mListener;

    public MediaScanner(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setMediaScannerListener(MediaScannerListener listener) {
        mListener = listener;
    }

    public void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(mContext, new String[] {path}, new String[] {mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The listener is read when the scan finishes, not when scanFile is
                        // called. A listener set or cleared in between therefore takes effect, and
                        // null drops the result.
                        if (mListener != null) {
                            mListener.onScanCompleted(path, uri);
                        }
                    }
                });
    }
}
