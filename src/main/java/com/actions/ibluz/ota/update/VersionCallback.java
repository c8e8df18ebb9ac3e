package com.actions.ibluz.ota.update;

/**
 * <pre>
 * desc  : 设备版本信息回调
 * </pre>
 */
public interface VersionCallback {

    /**
     * Both strings are trimmed. moduleNum is "UNKNOWN" when the answer is 8 bytes or shorter.
     */
    void onVersion(String machineVersion, String moduleNum);
}
