/*
 * Reads facts about the phone. The instance methods need the Context given at construction to
 * reach system services, while the model and release strings come from static Build fields and
 * need no instance.
 */
package com.ixderex.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ixderex.android.common.util.DeviceId;

/**
 * 手机信息
 */
public class DeviceUtil {

    private Context mContext;

    public DeviceUtil(Context context) {
        mContext = context;
    }

    /**
     * "GSM", "CDMA", "SIP" or "NONE".
     */
    public String getPhoneType() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated like a phone with no radio, so the switch falls
        // through to "NONE" instead of throwing.
        int type = manager == null ? TelephonyManager.PHONE_TYPE_NONE : manager.getPhoneType();
        switch (type) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }

    public String getDeviceId() {
        return DeviceId.getIMEI(mContext);
    }

    /**
     * 手机型号
     */
    public static String getPhoneVersion() {
        return Build.MODEL;
    }

    /**
     * 系统版本, e.g. "15"
     */
    public static String getSdkVersion() {
        return Build.VERSION.RELEASE;
    }
}
