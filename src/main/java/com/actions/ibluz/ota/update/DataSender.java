package com.actions.ibluz.ota.update;

/**
 * <pre>
 * desc  : OTA数据发送接口
 * </pre>
 */
public interface DataSender {

    /**
     * Receives complete frames, header included, as built by Protocol.buildFrame.
     */
    void send(byte[] data);

}
