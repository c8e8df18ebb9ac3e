// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), written from its callers.
package com.iflytek.cloud;

public interface InitListener {

    /** Code 0 means the engine is ready. */
    void onInit(int code);
}
