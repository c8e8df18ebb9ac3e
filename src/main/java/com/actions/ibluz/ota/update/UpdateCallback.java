package com.actions.ibluz.ota.update;

/**
 * <pre>
 * desc  : OTA升级回调
 * </pre>
 */
public interface UpdateCallback {
    //进度更新
    void onProgress(int current, int total);

    //安装完成
    void onComplete();

    //状态或错误码
    void onStatus(int status);
}
