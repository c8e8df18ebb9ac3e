// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud): the cloud account is not rebuilt, so the
// utility holds nothing.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
