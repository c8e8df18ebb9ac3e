/*
 * Fills a caller-supplied result object either from a cache or from the network, keyed by an MD5
 * digest of the URL plus its parameter string. When given a positive lifetime, acquire checks the
 * cache first and falls back to aquireFromNet when the entry is expired or absent; a lifetime of 0
 * or less skips the cache. aquireFromNet checks connectivity and authorization, runs the request
 * and parses the body. It then caches usable results and reports a rejected token through the SDK
 * interface.
 */
package com.ixderex.music.helper;

import android.content.Context;

import com.ixderex.cache.CacheExpiredException;
import com.ixderex.cache.CacheUncachedException;
import com.ixderex.cache.DataCache;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

public class DataAcquirer<T extends BaseObject> {

    private static final String TAG = "DataAcquirer";

    /**
     * Default cache lifetime in milliseconds: 1000 * 60 * 30 = 1,800,000, which is 30 minutes.
     */
    private static final long VALID_TIME = 1000 * 60 * 30;

    private T aquireFromNet(Context context, String url, int source, Map<String, String> params, T data, long validTime, String cacheKey) {
        if (data != null) {
            if (!NetworkUtil.isNetworkConnected(context)) {
                // Error codes -900 and -909 are set on data itself, so callers read failures from
                // the returned object rather than from an exception.
                data.setErrorCode(-900);
                data.setErrorDescription("local network error");
                return data;
            }

            if (!validateOAuth(context)) {
                data.setErrorCode(-909);
                data.setErrorDescription("server oauth error");
                return data;
            }

            data.resetState();
            LogUtil.d("load from net key : " + url + HttpHelper.buildParamsString(params));
            String result = HttpHelper.execute(context, url, params, data);
            LogUtil.d("load from net result : " + result);

            // A failed request has set its code (-905 for HTTP 401, and so on) and left no body.
            if (data.getErrorCode() == BaseObject.NO_DATA) {
                data.parse(result);
            }
            if (data.isAvailable()) {
                // Only usable results are cached, under cacheKey for validTime milliseconds, so a
                // failed result is fetched again on the next call.
                DataCache.getInstance(context).put(cacheKey, data, validTime);
            }
            // -905: the token used for this request is no longer valid
            if (data.getErrorCode() == -905) {
                // source tells which token was used. It is 1 for the ordinary token (the default
                // from the shorter acquire overloads) and 2 for the account token; other values
                // raise no callback.
                if (source == 1){
                    LogUtil.d(TAG, "the ordinary  token is invalid");
                    SDKEngine.getInstance().getInterface().onOrdinaryInvalid();
                }
                else if (source == 2){
                    LogUtil.d(TAG, "the account  token is invalid");
                    SDKEngine.getInstance().getInterface().onAccountTokenInvalid();
                }
            }
        }
        return data;
    }

    private String createCacheKey(String urlString, Map<String, String> params) {
        // clear must be given the same URL and parameters as acquire to derive the same key and
        // remove that entry.
        return MD5Util.encode(new StringBuilder()
                .append(urlString)
                .append(HttpHelper.buildParamsString(params)).toString());
    }

    public static long getCacheTime(boolean hasCache) {
        // true gives the 30-minute VALID_TIME. false gives 0, which makes acquire bypass the
        // cache.
        return hasCache ? VALID_TIME : 0;
    }

    public T acquire(Context context, String url, Map<String,String> params, T data) {
        return this.acquire(context, url, params, data, VALID_TIME);
    }

    public T acquire(Context context, String url, Map<String,String> params, T data, long validTime) {
        return this.acquire(context, url, params, data, validTime, 1);
    }

    public T acquire(Context context, String url, Map<String,String> params, T data, long validTime, int source) {
        // A null data or empty URL returns data unchanged and makes no request.
        if (data == null || TextUtil.isEmpty(url)) {
            return data;
        }
        String cacheKey;
        if (validTime <= 0) {
            data = aquireFromNet(context, url, source,params, data, validTime, null);
        } else {
            cacheKey = createCacheKey(url, params);
            try {
                // data is replaced by whatever the cache returns; expiry and absence are signalled
                // by the two exceptions below.
                data = (T) DataCache.getInstance(context).get(cacheKey, data);
            } catch (CacheExpiredException e) {
                data = aquireFromNet(context, url, source, params, data, validTime, cacheKey);
            } catch (CacheUncachedException e) {
                data = aquireFromNet(context, url, source, params, data, validTime, cacheKey);
            }
        }
        return data;
    }

    public void clear(Context context, String url, HashMap<String,String> params) {
        String cacheKey = createCacheKey(url, params);
        DataCache.getInstance(context).clearCache(cacheKey);
    }

    public boolean validateOAuth(Context context) {
        OAuthManager authManager = OAuthManager.getInstance(context);
        long validDate = authManager.validate();
        boolean valid = true;
        // A validity of 0 or less triggers a synchronous authorization. State 0 counts as success,
        // and any other value makes validateOAuth return false.
        if (validDate <= 0){
            int state = authManager.authorizeSync();
            if (state == 0){
                OAuthHelper.getToken(context, "ting_public_client_credentials_token").getAccessToken();
            }else{
                LogUtil.e(DataAcquirer.TAG,"授权失败，请重试!");
                valid = false;
            }
        }
        return valid;
    }

}
