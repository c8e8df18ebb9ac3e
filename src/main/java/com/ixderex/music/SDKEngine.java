/*
 * Process-wide singleton that keeps the app credentials, OAuth scope and callback interface passed
 * to init, and returns them through getters. The getters return null until init has run. init
 * checks its arguments, splits the appkey into appkey and clientId, stores the rest, submits a job
 * to JobManager and then starts SNS authorization through snsAuthorize. destory shuts down the six
 * thread pools and leaves the stored fields and the singleton as they are.
 */
package com.ixderex.music;

import android.content.Context;

import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.DatabaseThreadPool;
import com.ixderex.music.manager.ImageThreadPool;
import com.ixderex.music.manager.InstantThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.JobManager;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.manager.StreamPlayerDownloadMusicThreadPool;
import com.ixderex.music.oauth.OAuthInterface;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.utils.TextUtil;

public class SDKEngine {
    private String appkey;
    private String clientId;
    private String secretKey;
    private String scope;
    private SDKInterface sdkInterface;
    /**
     * volatile lets the unlocked read in getInstance see a fully built engine once another thread
     * has assigned it.
     */
    private static volatile SDKEngine engine;

    public static SDKEngine getInstance() {
        // Fast path: after the first creation, callers return without taking the lock.
        if (engine != null) {
            return engine;
        }

        synchronized (SDKEngine.class) {
            // Checked again under the lock because another thread may have created the engine
            // between the first check and getting the lock. Without this check, two engines could
            // exist.
            if (engine == null) {
                engine = new SDKEngine();
            }
        }

        return engine;
    }

    /**
     * 销毁服务，关闭所有线程池
     */
    public void destory() {
        // Each pool is closed in turn. A later init does not reopen them here.
        DatabaseThreadPool.close();
        DataRequestThreadPool.close();
        ImageThreadPool.close();
        InstantThreadPool.close();
        MinPriorityThreadPool.close();
        StreamPlayerDownloadMusicThreadPool.close();
    }

    public String getAppkey() {
        return appkey;
    }

    public String getClientId() {
        return clientId;
    }

    public SDKInterface getInterface() {
        return sdkInterface;
    }

    public String getScope() {
        return scope;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * @param context 初始化环境
     * @param appkey appkey，不能为空，形如 appkey_clientId，下划线后的部分作为clientId。
     *            如果appkey为空，会抛出 {@link IllegalArgumentException}
     * @param secretKey 为该appkey对应的密钥, 不能为空，如果为空则抛出 {@link IllegalArgumentException} 异常.
     * @param scope OAuth的scope,为null时默认为""
     * @param sdkInterface sdk的回调接口
     * @throws IllegalArgumentException appkey或secretKey为空时抛出异常
     * @throws NullPointerException sdkInterface为null时抛出异常
     */
    public void init(Context context, String appkey, String secretKey, String scope, SDKInterface sdkInterface) {

        if (TextUtil.isEmpty(appkey) || TextUtil.isEmpty(secretKey)) {
            throw new IllegalArgumentException("the appkey or secretkey is invalid");
        }
        if (sdkInterface == null) {
            throw new NullPointerException("sdk interface is null");
        }

        // For example, "abc_123" gives appkey "abc" and clientId "123", and "a_b_c" keeps only "a"
        // and "b". An appkey made only of underscores, such as "_", splits to an empty array, so
        // neither field is set.
        String[] temp = appkey.split("_");
        if (temp.length > 0) {

            this.appkey = temp[0];
        }
        // With no underscore, clientId is not touched and keeps its earlier value, which is null
        // on the first init.
        if (temp.length > 1) {
            this.clientId = temp[1];
        }

        this.secretKey = secretKey;

        // A null scope is stored as "", so getScope never returns null after init.
        if (scope == null) {
            this.scope = "";
        } else {
            this.scope = scope;
        }
        this.sdkInterface = sdkInterface;
        JobManager.submit(new Job() {
            @Override
            protected void run() {

            }
        });
        // 初始化的时候去鉴权
        snsAuthorize(context);
    }
    /**
     * 鉴权无效时重新鉴权
     * @param context
     */
    public void snsAuthorize(Context context) {
        // The member id is read from the stored preferences. A context is needed on every call.
        PreferencesHelper helper = PreferencesHelper.getPreferences(context);
        String memberId = helper.getMemberId();

        // Authorization is skipped entirely when the stored member id equals the fixed value in
        // this check.
        if (!"64C1E08BA58D9DED".equals(memberId)) {
            OAuthManager oAuthManager = OAuthManager.getInstance(context);
            // Re-authorizes only when validateSNS returns zero or less. Any positive value makes
            // this method do nothing.
            if (oAuthManager.validateSNS() <= 0L) {

                oAuthManager.snsAuthorize(helper.getMemberId(), new OAuthInterface.onAuthorizeFinishListener() {

                    @Override
                    public void onAuthorizeFinish(int result) {

                    }
                });
            }
        }
    }
}
