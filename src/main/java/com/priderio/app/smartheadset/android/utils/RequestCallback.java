/*
 * Receives the outcome of an HttpUtil request on the main thread.
 */
package com.priderio.app.smartheadset.android.utils;

public interface RequestCallback {
    void onSuccess(String result);

    void onFailure();
}
