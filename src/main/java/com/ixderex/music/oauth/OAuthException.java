/*
 * Carries an OAuth failure as an integer code plus a message, so that callbacks can report a
 * single int status where 0 means success. A code arrives either directly through the int
 * constructor or by translating a server error name through a fixed string table. Any name the
 * table does not match falls to ERROR_UNKNOWN (255).
 */
package com.ixderex.music.oauth;

/**
 * OAuth 异常.
 */
public class OAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    /** 未知异常. */
    public static final int ERROR_UNKNOWN = 255;
    /** 错误的请求. */
    public static final int ERROR_INVALID_RESQ = 1;
    /** 无效的客户端. */
    public static final int ERROR_INVALID_CLIENT = 2;
    /** 非法授权. */
    public static final int ERROR_INVALID_GRANT = 3;
    /** 未认证的客户端. */
    public static final int ERROR_UNAUTH_CLIENT = 4;
    /** 不支持的授权类型. */
    public static final int ERROR_UNSUPPORTED_GRANT = 5;
    /** 非法的授权范围. */
    public static final int ERROR_INVALID_SCOPE = 6;
    /** 授权已经过期. */
    public static final int ERROR_EXPIRED_TOKEN = 7;
    /** 重定向 URI 不匹配. */
    public static final int ERROR_REDIRECT_URI_MISMATCH = 8;
    /** 不支持的 response_type. */
    public static final int ERROR_UNSUPPORTED_RESPONSE = 9;
    /** 用户拒绝授权. */
    public static final int ERROR_ACCESS_DENIED = 16;
    /**证书已过期或证书安装失败*/
    public static final int ERROR_CERTIFICATE_ERROR = 17;
    /** 成功. */
    public static final int SUCCESS = 0;

    private int mErrorCode;
    /**
     * Only the name constructor assigns this, so it stays null when the int constructor was used.
     */
    private String mErrorName;

    /**
     * 根据错误码和错误信息初始化异常.
     * @param errorCode
     *            错误码.
     * @param message
     *            错误信息.
     */
    public OAuthException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * 根据错误名称和错误信息初始化异常.
     * @param errorName
     *            错误名称.
     * @param message
     *            错误信息.
     */
    public OAuthException(String errorName, String message) {
        super(message);
        mErrorName = errorName;
        // The name is resolved once here, so getErrorCode() later returns the stored mapped value.
        // For example, a server status of "01" matches no entry and yields 255.
        mErrorCode = getErrorCode(mErrorName);
    }

    /**
     * Uses exact, case-sensitive equals comparisons against the listed error names. A null
     * errorName throws NullPointerException at the first comparison.
     */
    private static int getErrorCode(String errorName) {
        if(errorName.equals("invalid_request")) {
            return ERROR_INVALID_RESQ;
        } else if(errorName.equals("invalid_client")) {
            return ERROR_INVALID_CLIENT;
        } else if(errorName.equals("invalid_grant")) {
            return ERROR_INVALID_GRANT;
        } else if(errorName.equals("unauthorized_client")) {
            return ERROR_UNAUTH_CLIENT;
        } else if(errorName.equals("unsupported_grant_type")) {
            return ERROR_UNSUPPORTED_GRANT;
        } else if(errorName.equals("invalid_scope")) {
            return ERROR_INVALID_SCOPE;
        } else if(errorName.equals("expired_token")) {
            return ERROR_EXPIRED_TOKEN;
        } else if(errorName.equals("redirect_uri_mismatch")) {
            return ERROR_REDIRECT_URI_MISMATCH;
        } else if(errorName.equals("unsupported_response_type")) {
            return ERROR_UNSUPPORTED_RESPONSE;
        } else if(errorName.equals("access_denied")) {
            return ERROR_ACCESS_DENIED;
        }else if(errorName.equals("certificate_erorr")) {
            return ERROR_CERTIFICATE_ERROR;
        } else  {
            // Any string that is not listed, including numeric status strings, lands here.
            return ERROR_UNKNOWN;
        }
    }

    /**
     * 获取错误码.
     *
     * @return 错误码.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 获取错误名称.
     * @return 错误名称.
     */
    public String getErrorName() {
        // Returns null for exceptions built from an int code.
        return mErrorName;
    }
}
