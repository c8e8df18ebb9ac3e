/*
 * Shared base for the model objects: it turns a JSON string into a parsed object, records an error
 * code and description, and exposes the result to a cache. parse(String) builds the JSONObject and
 * keeps the raw text only through a weak reference. It then copies any top-level error fields,
 * hands this object to HttpHelper.parseSeverError and calls the subclass parse(JSONObject).
 * Subclasses call one of the two header checks first and stop when it returns true. isAvailable,
 * and through it isCacheable, is true only when the code equals OK.
 */
package com.ixderex.music.model;

import com.ixderex.cache.Cacheable;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseObject implements Cacheable, Serializable, Cloneable {

    /**
     * Top-level key whose value parse(String) copies into the error code; parserSNSResponseHeader
     * treats its mere presence as a failure.
     */
    public static final String ERROR_TAG = "error_code";

    public static final String ERROR_DESP = "error_msg";

    public static final int OK = 50000;

    /**
     * Starting and reset value of mErrorCode, so a fresh object is not available until something
     * sets OK.
     */
    public static final int NO_DATA = -800;

    /** 初始设置为没有数据 */
    protected int mErrorCode = NO_DATA;

    protected String mErrorDescription;

    /**
     * The field is transient, so the raw JSON is not serialized. Because the reference is weak,
     * the text can be reclaimed at any time, after which getJSON returns null.
     */
    private transient WeakReference<String> mJsonReference;

    protected static final String IMAGE_PATTERN = "image-pattern";

    // ==============下面这些参数值是自定义错误返回码======================
    public static final int ERROR_NETWORK_TIMEOUT = -901;

    public static final int ERROR_INVALID_DATA_FORMAT = -902;

    public static final int ERROR_INVALID_SERVER_STATE = -903;

    public static final int ERROR_INVALID_PARAMETER = -904;

    public static final int ERROR_AUTHORIZATION_FAIL = -905;

    public static final int ERROR_UNKNOWN_SERVER_ERROR = -906;

    public static final int ERROR_HTTP_REQUEST_ERROR = -907;

    public static final int ERROR_UNKNOWN_ERROR = -908;

    public static final int ERROR_OAUTH_ERROR = -909;

    public static final int ERROR_NOT_LOGIN = -1000;

    public static final int ERROR_NETWORK_UNAVAILABLE = -900;

    // ==================以下为HTTP SERVER 错误处理代码=====================

    public static final int ERROR_OAUTH_ERROR_THRESHOLD = 1000;

    public static final int ERROR_NO_TOKEN = 100;

    public static final int ERROR_RESULT_NOT_FOUND = 101;

    public static final int ERROR_SESSION_KEY_NOT_VALID = 102;

    public static final int ERROR_API_KEY_UNUSEFUL = 103;

    public static final int ERROR_INCORRECT_SIGN = 104;

    public static final int ERROR_SESSION_KEY_INVALIDE = 112;

    public static final int ERROR_INVALID_TOKEN = 110;

    public static final int ERROR_ACCESS_TOKEN_INVALIDE = 1202;

    // ==================以下为HTTP SNS SERVER 错误处理代码================
    public static final int ERROR_FAV_FAILED = 22001;

    public static final int ERROR_PARAM = 22005;

    public static final int INVALIDE_FACTORY_FOR_LOSSLESS = 22009;

    public static final int ERROR_FAV_FREQUENTLY = 22011;

    public static final int ERROR_FAV_REPEAT = 22322;

    public static final int ERROR_FAV_USER_LIMIT = 22331;

    public static final int ERROR_SONG_NO_LOSSLESS = 23300;

    public static final int ERROR_INSUFFICIENT_PERMISSIONS = 22466;

    public static final int ERROR_NON_PAYMENT_ACCOUNT = 22465;

    public static final int ERROR_MUSIC_PESSMISSION_DENY = 22467;

    public static final int SERVER_SUCCESS = 22000;

    public static final int ERROR_CACHE_TIMEOUT = 30000;

    public static final int ERROR_CACHE_UNCACHED = 30001;

    public static final int ERROR_AFP_OTHER_ERR = 22905;

    public static final int ERROR_AFP_DATA_INVALID = 22900;

    public static final int ERROR_AFP_SYS_BUSY = 22901;

    public static final int ERROR_AFP_SERVICE_CLOSED = 22902;

    public static final int ERROR_AFP_MATCH_FAIL = 22903;

    public static final int ERROR_AFP_PSVR_NORESULT = 22904;

    @Override
    public BaseObject parseCacheData(String json) {
        parse(json);
        return this;
    }

    @Override
    public String buildCacheData() {
        return getJSON();
    }

    protected abstract void parse(JSONObject json);

    /**
     * Returns true when the responseHeader reports a failure and the error fields were set, which
     * tells the caller to stop. Status "101" maps to ERROR_RESULT_NOT_FOUND, and an empty status
     * or any other non-zero value such as "5" maps to ERROR_UNKNOWN_ERROR. Status "0" returns
     * false. A missing responseHeader also returns false, so bodies without a header go on to be
     * parsed.
     */
    protected boolean parserResponseHeader(JSONObject json) {
        boolean errorCodeParser = true;
        try {
            JSONObject header = json.getJSONObject("responseHeader");
            String status = header.optString("status");
            if (TextUtil.isEmpty(status)) {
                setErrorCode(ERROR_UNKNOWN_ERROR);
                setErrorDescription(header.optString("errorinfo"));
            } else if (ERROR_RESULT_NOT_FOUND == Integer.parseInt(status)) {
                setErrorCode(ERROR_RESULT_NOT_FOUND);
                setErrorDescription(header.optString("errorinfo"));
            } else if (Integer.parseInt(status) != 0) {
                setErrorCode(ERROR_UNKNOWN_ERROR);
                setErrorDescription(header.optString("errorinfo"));
            } else {
                errorCodeParser = false;
            }
        } catch (JSONException e) {
            errorCodeParser = false;
        }
        return errorCodeParser;
    }

    /**
     * Only checks whether error_code is present and does not read its value. The code is set to
     * ERROR_UNKNOWN_ERROR, and the description comes from the error key, not error_msg.
     */
    protected boolean parserSNSResponseHeader(JSONObject json) {
        boolean errorCodeParser = false;
        if (json.has(ERROR_TAG)) {
            setErrorCode(ERROR_UNKNOWN_ERROR);
            setErrorDescription(json.optString("error"));
            errorCodeParser = true;
        }
        return errorCodeParser;
    }

    /**
     * Finds the first imagePathMap entry whose key matches and passes its value through
     * ImageUtil.createImageUrl. Null input or a missing array returns null without that call,
     * while an array with no match still passes a null url to it.
     */
    protected String getImagePath(JSONObject json, String key) {
        String url = null;
        if (json == null || key == null)
            return url;

        JSONArray array = json.optJSONArray("imagePathMap");

        if (array != null) {
            JSONObject temp = null;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                temp = array.optJSONObject(i);
                if (key.equals(temp.optString("key"))) {
                    url = temp.optString("value");
                    break;
                }
            }
        } else {
            return url;
        }

        return ImageUtil.createImageUrl(url);
    }

    /**
     * 解析JSON字符串，原始字符串只保留弱引用
     * 
     * @param json
     */
    public final void parse(String json) {
        // Empty input marks a format error and skips the subclass parse entirely.
        if (TextUtil.isEmpty(json)) {
            setErrorCode(ERROR_INVALID_DATA_FORMAT);
            return;
        }

        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e1) {
            // Malformed JSON is reported the same way; the weak reference below is set only for
            // text that parsed.
            setErrorCode(ERROR_INVALID_DATA_FORMAT);
            return;
        }
        mJsonReference = new WeakReference<String>(json);

        // Error fields are copied first, so they are already in place when
        // HttpHelper.parseSeverError receives this object; the subclass parse runs after both.
        if (object.has(BaseObject.ERROR_TAG)) {
            setErrorCode(object.optInt(BaseObject.ERROR_TAG));
        }

        if (object.has(BaseObject.ERROR_DESP)) {
            setErrorDescription(object.optString(BaseObject.ERROR_DESP));
        }

        HttpHelper.parseSeverError(this);

        if (object != null) {
            parse(object);
        }
    }

    /**
     * 返回原生JSON字符串, 注意如果 mJson为null的话，返回null....
     */
    public String getJSON() {
        if (mJsonReference != null) {
            return mJsonReference.get();
        } else {
            return null;
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.mErrorDescription = errorDescription;
    }

    /**
     * Only the code goes back to NO_DATA; the description and any parsed fields are kept.
     */
    public void resetState() {
        mErrorCode = NO_DATA;
    }

    public boolean isAvailable() {
        return mErrorCode == OK;
    }

    @Override
    public boolean isCacheable() {
        // Needs both a successful code and raw text that is still reachable through the weak
        // reference.
        return isAvailable() && !TextUtil.isEmpty(getJSON());
    }

    @Override
    public BaseObject clone() {
        BaseObject cloneObj = null;
        try {
            // Object.clone copies fields shallowly, so lists held by subclasses are shared with
            // the copy.
            cloneObj = (BaseObject) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloneObj;
    }

    @Override
    public String toString() {
        return "BaseObject [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + "]";
    }
}
