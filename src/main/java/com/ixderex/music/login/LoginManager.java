/*
 * Logs a user in through the SSO endpoints, either by partner UID or by ticket, stores the
 * returned account fields in preferences, and logs out. Each login has two forms. The synchronous
 * form builds the request parameters and returns the User from DataAcquirer. The listener form
 * runs the synchronous form as a Job on DataRequestThreadPool, then runs SNS authorization and
 * OAuthManager.validateSNS, and saves the user only when validation returns a positive value.
 * Logout clears the local token and user, then queues the server call on the same pool.
 */
package com.ixderex.music.login;

import android.content.Context;
import android.widget.Toast;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.User;
import com.ixderex.music.oauth.OAuthException;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

/**
 * 登录\注销操作类
 */
public class LoginManager{

    private static final String TAG = LoginManager.class.getName();
    /**
     * 获取用户验证码成功
     */
    public static final int CHECKUSER_CODE_OK = 0;
    /**
     * 获取用户验证码失败
     */
    public static final int CHECKUSER_CODE_ERROR = 8;
    /**
     * 用户已绑定
     */
    public static final int USER_NORMALIZE_HAS_BIND = 23200;
    /**
     * 用户未绑定百度账号
     */
    public static final int USER_NO_BIND_BAIDU = 23201;
    /**
     * 手机号不正确
     */
    public static final int USER_WRONG_PHONE = 23202;
    /**
     * 手机号已被使用
     */
    public static final int USER_PHONE_USED = 23203;
    /**
     * 邮箱已被使用
     */
    public static final int USER_EMAIL_USED = 23204;
    /**
     * 邮箱不正确
     */
    public static final int USER_WRONG_EMAIL = 23205;
    /**
     * 邮箱验证码不正确
     */
    public static final int USER_NORMALIZE_WRONG_CAPTCHA = 23206;
    /**
     * 密码安全等级过低
     */
    public static final int USER_NORMALIZE_WEAK_PASSWORD = 23207;

    /**
     * The Context from the first getInstance call; saveUser and the token clearing in logout use
     * it.
     */
    private Context mContext;

    /**
     * Volatile so a thread reading it outside the lock in getInstance sees a fully built object.
     */
    private static volatile LoginManager instance;
    
    /**
     * Uses double-checked locking. Only the first caller's context is stored, and contexts passed
     * on later calls are ignored.
     */
    public static LoginManager getInstance(Context context){
        if(null != instance){
            return instance;
        }else{
            synchronized (LoginManager.class) {
                if(null == instance ){
                    instance = new LoginManager(context);
                }
            }
        }
        return instance;
    }

    private LoginManager(Context context) {
        super();
        mContext = context;
    };

    /**
     * Sends memberid to the SSO logout endpoint with a null result object and ignores the return
     * value, so the response is never read. Only the Job queued by the public logout calls it.
     */
    private void logout(Context context,String memberId) {
        LogUtil.d(TAG, "logout");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberid", memberId);

        DataAcquirer<?> helper = new DataAcquirer<>();
        helper.acquire(context,
                "https://api.music-service.example/ContentServiceWS/SSO/logout?",
                params, null);

    }

    /**
     * Member id and library id are written only when non-empty, and the plan id only when above 0,
     * so a response without them keeps the stored values. VIP end time and the monthly download
     * limit are always overwritten.
     */
    private void saveUser(User user) {
        PreferencesHelper pHelper = PreferencesHelper.getPreferences(mContext);
        if (!TextUtil.isEmpty(user.getMemberId())) {
            pHelper.setMemberId(user.getMemberId());
        }
        if (!TextUtil.isEmpty(user.getLibraryID())) {
            pHelper.setLibraryId(user.getLibraryID());
        }
        if (user.getSubscriptionplanId() > 0) {
            pHelper.setSubscriptionplanId(user.getSubscriptionplanId());
        }
        pHelper.setVipEndTime(user.getVipEndTime());
        pHelper.setMonthlyDLLimitCount(user.getMonthlyDLLimitCount());
    }

    
    
    /**
     * Returns the service's User. If the client-credentials OAuth check fails, it instead returns
     * the placeholder built from PUID with an error code and sends no request.
     */
    public User loginByPartnerUID(Context context, String PUID){
        // 先做服务器OAuth验证，验证失败则直接返回带错误码的用户
        User user = new User(PUID);

        PreferencesHelper pHelper = PreferencesHelper.getPreferences(context);

        // 关闭推荐注册标记
        pHelper.setBoolean("recommend_register",
                false);
        
        DataAcquirer<User> helper = new DataAcquirer<User>();
        if (!helper.validateOAuth(context)) {
            // Server auth error
            user.setErrorCode(-909);
            user.setErrorDescription("server oauth error");
            return user;
        }

        String imei = DeviceId.getIMEI(context);
        String accessToken = OAuthHelper.getToken(context,
                "ting_public_client_credentials_token").getAccessToken();
        // PKey is the MD5 of the access token, PUID and IMEI joined with no separator. For
        // example, token "t1", PUID "p9" and IMEI "123" give the MD5 of "t1p9123".
        String pKey = MD5Util.encode(new StringBuilder(accessToken)
                .append(PUID).append(imei).toString());
        
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("PUID", PUID);
        params.put("DeviceCode", imei);
        params.put("PKey", pKey);
       
        // The returned User replaces the placeholder and is passed back without checking its error
        // code; the listener form decides success by its member id.
        user = helper.acquire(context,
                "https://api.music-service.example/ContentServiceWS/SSO/userLogingByPartnerUID?", params, user, 
                0, 3);
               
        return user;
    }
    
    /**
     * 
     * @param context
     * @param PUID
     * @param listener
     */
    public void loginByPartnerUID(final Context context, final String PUID, final LoginInterface listener){
        DataRequestThreadPool.submit(new Job() {
            // Stays null unless SNS validation passes, and onPostRun treats null as a failed
            // login.
            User mUser;
            @Override
            protected void run() {
                                
                User user = loginByPartnerUID(context, PUID);

                // Authorization is attempted even for an error user; snsAuthorize skips an empty
                // member id.
                snsAuthorize(context, user.getMemberId());
                // SNS校验通过后才保存用户信息
                long validateServer = OAuthManager.getInstance(context)
                        .validateSNS();
                
                // Only a positive result counts as success. Zero or a negative value leaves mUser
                // null and nothing saved.
                if (validateServer > 0) {
                    mUser = user;
                    saveUser(mUser);
                    LogUtil.w("LibraryID",
                            mUser.getLibraryID());
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    // A validated user with an empty member id is also reported as a failure.
                    if (null == mUser || TextUtil.isEmpty(mUser.getMemberId())) {
                        listener.onLoginFailed();
                    }else{
                        listener.onLoginSuccess(mUser);
                    }
                }
            }
        });
        
    }
    
    /**
     * 登出：清除本地token和用户信息，并通知服务器注销
     */
    public void logout(Context context){
        LogUtil.d(TAG, "logout");
        // Cleared before the login check, so the token is removed even when no user is logged in.
        OAuthHelper.clearToken(mContext, "ting_user_sns_token");

        PreferencesHelper pHelper = PreferencesHelper.getPreferences(context);

        // Read before clearUser so the queued server call still receives the id.
        final String memberId = pHelper.getMemberId();

        // A null id compares unequal to the fixed value, so it takes the logged-in path.
        if (!"64C1E08BA58D9DED".equals(memberId))// 等于此MemberId表示未登录
        {
            // 本地清除用户的信息
            pHelper.clearUser();

            // Local state is already cleared, so a failing server request does not restore it.
            DataRequestThreadPool.submit(new Job() {

                @Override
                protected void onPostRun() {

                }

                @Override
                protected void run() {
                    logout(context, memberId);
                }

            });
            // Shown right after the call is queued, without waiting for the server.
            Toast.makeText(context, "用户已注销", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SNS授权
     * @param context
     * @param memberId
     */
    public void snsAuthorize(final Context context,final String memberId){
        // An OAuthException is dropped, so callers learn the outcome only from
        // OAuthManager.validateSNS, as both listener logins do.
        if(!TextUtil.isEmpty(memberId)){
            OAuthManager oauthManager = OAuthManager.getInstance(context);
            try {
                oauthManager.snsAuthorize(memberId);
            } catch (OAuthException e) {
                // 授权失败时忽略
            }           
        }
    }
    
    /**
     * 灵犀登陆
     * @param context
     * @param lpsust
     */
    public User userLoginByLXTicket(Context context, String lpsust){
        // Follows the partner-UID pattern without the OAuth pre-check or signed key. The ticket
        // and IMEI are the only parameters, and the returned User replaces the placeholder.
        PreferencesHelper pHelper = PreferencesHelper.getPreferences(context);
        // 关闭推荐注册标记
        pHelper.setBoolean("recommend_register",
                false);
        String deviceCode = DeviceId.getIMEI(context);
        User user = new User(lpsust);

        HashMap<String, String> params = new HashMap<String, String>();

        params.put("lpsust", lpsust);
        params.put("devicecode", deviceCode);

        DataAcquirer<User> helper = new DataAcquirer<User>();
        user = helper.acquire(context,
                "https://api.music-service.example/ContentServiceWS/SSO/userLoginByLXTicket?", params, user, 
                0, 3);
        
        return user;
    }
    
    /**
     * 灵犀登陆
     * @param context
     * @param lpsust
     * @param listener
     */
    public void userLoginByLXTicket(final Context context, final String lpsust,final LoginInterface listener){
        // Same order as the partner-UID listener flow: login, SNS authorization, save only on a
        // positive validateSNS result, then report through onPostRun.
        DataRequestThreadPool.submit(new Job() {
            User mUser;

            @Override
            protected void run() {

                User user = userLoginByLXTicket(context, lpsust);
                snsAuthorize(context, user.getMemberId());
                // SNS校验通过后才保存用户信息
                long validateServer = OAuthManager.getInstance(context)
                        .validateSNS();

                if (validateServer > 0) {
                    mUser = user;
                    saveUser(mUser);
                }
               
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    if (null == mUser || TextUtil.isEmpty(mUser.getMemberId())) {
                        listener.onLoginFailed();
                    }else{
                        listener.onLoginSuccess(mUser);
                    }
                }
            }
        });
        
    }

    /**
     * 用户绑定监听器
     */
    public static interface UserBindListener {
        /**
         * 发生绑定验证码成功或失败
         * 
         * @param errorCode :
         * 0:绑定成功
         * 8:绑定失败
         * 23200:用户已绑定
         * 23201:用户未绑定百度
         * 23202:手机号不正确
         * 23203:手机号已被使用
         *
         * @see LoginManager#CHECKUSER_CODE_ERROR
         * @see LoginManager#USER_NORMALIZE_HAS_BIND
         * @see LoginManager#USER_NO_BIND_BAIDU
         */
        void onSendBindCode(int errorCode);

        /**
         * 用户绑定验证成功或失败
         * 
         * @param errorCode 8:绑定失败,0:绑定成功
         */
        void onBindCode(int errorCode);

        /**
         * 检查用户信息
         * 
         * @param errorCode 8:绑定失败,0:绑定成功
         */
        void onCheckUserInfo(int errorCode);
    }
    /**
     * 登录接口定义
     */
    public static interface LoginInterface{
        /**
         * Receives the user that saveUser has already written to preferences.
         */
        public void onLoginSuccess(User user);
        public void onLoginFailed();
        public void onCancel();
    }
    
}
