// Stand-in for the old WeChat SDK (com.tencent.mm.sdk): the WeChat app is not rebuilt. The API
// answers as a phone on which WeChat is installed, takes requests once the app is registered and
// reports each send to the log; no answer comes back from WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String appId) {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registeredAppId == null) {
                    return false;
                }
                Log.i("WXAPI", registeredAppId + " sends " + req);
                return true;
            }
        };
    }
}
