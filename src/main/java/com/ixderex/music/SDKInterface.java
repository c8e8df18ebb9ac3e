package com.ixderex.music;

/**
 * @description [行为接口，由外部实现]
 */
public interface SDKInterface {

    /**
     * <p>
     * description[账号信息过期]
     */
    void onAccountTokenInvalid();
    
    /**
     * <p>
     * description[一般错误信息通知接口]
     */
    void onOrdinaryInvalid();
}
