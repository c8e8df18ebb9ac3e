package com.ixderex.music.model;

/**
 * SNS服务器返回的错误码
 */
public class ErrorCode {

    /**
     * （服务端定义）
     * 
     * @代码1001
     */
    public static final int PAYMENT_FAILED = 1001;

    /**
     * （服务端定义）
     * 
     * @代码1000
     */
    public static final int PAYMENT_SUCCESS = 1000;

    /**
     * （服务端定义） Token无效的错误码，需要重新获取
     */
    public static final int INVALID_TOKEN = -100;

    /**
     * （服务端定义） 1002 此类音乐需要购买专辑方式购买
     * 
     */
    public static final int INVALIDE_FACTORY_FOR_LOSSLESS = 1002;

    /**
     * （服务端定义） 1001 无权限（用户无此权限）
     * 
     */
    public static final int ACCOUNT_INSUFFICIENT_PERMISSIONS = 1001;

    /**
     * （服务端定义） 1100 无权限（未开VIP用户）
     * 
     */
    public static final int NON_PAYMENT_ACCOUNT = 1100;

}
