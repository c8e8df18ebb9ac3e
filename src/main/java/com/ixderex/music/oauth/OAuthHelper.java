/*
 * Obtains, refreshes and stores OAuth tokens for two authorities: a public client-credentials
 * token and a per-user SNS token. Each request method builds a query URL, fetches it through
 * executeOAuthRequest, turns the body into an OAuthToken with parseToken(String), stamps the
 * client id and secret, and writes it to the SharedPreferences file named by the authority string.
 * The refresh paths read the refresh token saved by an earlier request, so a token must be saved
 * first or the refresh fails with ERROR_INVALID_RESQ. Each blocking request has a listener variant
 * that runs it as a pooled Job and reports 0 or an error code.
 */
package com.ixderex.music.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.utils.EntityUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OAuth 处理类.
 * 
 */
public class OAuthHelper {
    private static final String TAG = "OAuthHelper";

    /**
     * validate returns this when no save time or expiry time is stored for the authority.
     */
    public static final int INVALID_TOKEN = -1;
    
    /**
     * These keys name the SharedPreferences entries. ACCESS_TOKEN, REFRESH_TOKEN, EXPIRES_IN and
     * TOKEN_SECRET also name fields read from server JSON.
     */
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String CLIENT_BASE_INFO = "client_base_info";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String SCOPE = "scope";
    private static final String SAVE_TIME = "save_time";
    private static final String EXPIRE_TIME = "expire_time";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    public static String REDIRECT_URI = "bdconnect://success";
    private static final String SESSION_KEY = "session_key";
    private static final String SESSION_SECRET = "session_secret";
    private static final String TOKEN_SECRET = "token_secret";

    
    /**
     * Both authority strings double as SharedPreferences file names, so each authority keeps its
     * own independent set of token keys.
     */
    public static final String PUBLIC_AUTHORITY = "ting_public_client_credentials_token";
    public static final String SNS_AUTHORITY = "ting_user_sns_token";
    
   /**
    * Signs the client-credentials request with an upper-cased MD5 of clientId, the fixed consumer
    * id, the device IMEI and clientSecret, concatenated in that order. It returns null without any
    * network call when clientId or clientSecret is empty, and the caller turns that null into
    * ERROR_INVALID_RESQ.
    */
   private static String getOAuthCcResult(Context context,
            String clientId, String clientSecret, String scope)
            throws SSLPeerUnverifiedException {
        String json = null;
        if (!TextUtil.isEmpty(clientId)
                && !TextUtil.isEmpty(clientSecret)) {
                
            String consumerClientId = "AndroidClient";
            String getConsumerClientSecret = DeviceId.getIMEI(context);
            String consumerSign = MD5Util
                    .encode(clientId + consumerClientId + getConsumerClientSecret
                            + clientSecret).toUpperCase();
            StringBuilder consumerBuilder = new StringBuilder();
            consumerBuilder
                    .append("https://api.music.example/ContentServiceWS/OAuth/getAccessTokenSig?");
            consumerBuilder.append("oauth_consumer_key=");
            consumerBuilder.append(clientId);
            consumerBuilder.append("&oauth_consumer_sig=");
            consumerBuilder.append(consumerSign);
            consumerBuilder.append("&clientid=");
            consumerBuilder.append(consumerClientId);
            consumerBuilder.append("&clientsecret=");
            consumerBuilder.append(getConsumerClientSecret);   
            
            json = executeOAuthRequest(consumerBuilder.toString());            
        }

        return json;
    }
    /**
     * True SNS OAuth
     * @param context
     * @param memberId
     * @param clientId
     * @param clientSecret
     * @param scope
     * @return
     * @throws SSLPeerUnverifiedException
     */
    private static String getSNSOAuthResult(Context context,String memberId,
    		String clientId, String clientSecret, String scope)
    		throws SSLPeerUnverifiedException {
    	String json = null;
    	// This is a password grant: memberId is sent as the username and the device IMEI as the
    	// password, so the password sent depends on the device the call runs on.
    	if (!TextUtil.isEmpty(clientId)
    			&& !TextUtil.isEmpty(clientSecret)) {
    		StringBuilder builder = new StringBuilder();
    		builder.append("https://snsauth.music.example/oauth2/token.do?");
    		builder.append("grantType=password");
    		builder.append("&username=");
    		builder.append(memberId);
    		builder.append("&password=");
    		builder.append(DeviceId.getIMEI(context));
    		builder.append("&clientId=");
    		builder.append(clientId);
    		builder.append("&clientSecret=");
    		builder.append(clientSecret);
    		builder.append("&scope=basic");
    		builder.append("&origin=mobile");
    		json = executeOAuthRequest(builder.toString());    
    	}

    	return json;
    }
    /**
     * Token刷新
     * @param context
     * @param clientId
     * @param clientSecret
     * @return
     * @throws SSLPeerUnverifiedException
     */
    private static String getSNSRefreshResult(Context context,
    		String clientId, String clientSecret)
    		throws SSLPeerUnverifiedException {
    	String json = null;
    	if (!TextUtil.isEmpty(clientId)
    			&& !TextUtil.isEmpty(clientSecret)) {
    		// Reads the refresh token saved by an earlier SNS request. retrieveToken yields ""
    		// when none is stored, so with no saved token this returns null and makes no request.
    		String mRefreshToken = OAuthHelper.getToken(context,SNS_AUTHORITY).getRefreshToken();
    		if(TextUtil.isEmpty(mRefreshToken))
    			return null;
    		StringBuilder builder = new StringBuilder();
    		builder.append("https://snsauth.music.example/oauth2/token.do?");
    		builder.append("grantType=refresh_token");
    		builder.append("&refreshToken=");
    		builder.append(mRefreshToken);
    		builder.append("&clientId=");
    		builder.append(clientId);
    		builder.append("&clientSecret=");
    		builder.append(clientSecret);
    		builder.append("&scope=basic");
    		json = executeOAuthRequest(builder.toString());    
    	}

    	return json;
    }
    /**
     * Refreshes the public token. It needs both the refresh token and the token secret saved under
     * PUBLIC_AUTHORITY, and signs with the upper-cased MD5 of clientId + refreshToken +
     * tokenSecret + clientSecret.
     */
    private static String getRefreshTokenResult(Context context,
    		String clientId, String clientSecret)
    		throws SSLPeerUnverifiedException {
    	String json = null;
    	if (!TextUtil.isEmpty(clientId)
    			&& !TextUtil.isEmpty(clientSecret)) {            

    		
    		String mRefreshToken = OAuthHelper.getToken(context,PUBLIC_AUTHORITY).getRefreshToken();
    		String mTokenSecret = OAuthHelper.getToken(context,PUBLIC_AUTHORITY).getTokenSecret();
    		if(TextUtil.isEmpty(mRefreshToken)||TextUtil.isEmpty(mTokenSecret))
    			return null;
    		String consumerSign = MD5Util.encode(clientId + mRefreshToken+mTokenSecret
    				+ clientSecret).toUpperCase();
    		StringBuilder consumerBuilder = new StringBuilder();
    		consumerBuilder
    		.append("https://api.music.example/ContentServiceWS/OAuth/refreshAccessTokenSig?");
    		consumerBuilder.append("oauth_consumer_key=");
    		consumerBuilder.append(clientId);
    		consumerBuilder.append("&oauth_consumer_sig=");
    		consumerBuilder.append(consumerSign);
    		consumerBuilder.append("&refresh_token=");
    		consumerBuilder.append(mRefreshToken);
    		consumerBuilder.append("&token_secret=");
    		consumerBuilder.append(mTokenSecret);
    		
    		json = executeOAuthRequest(consumerBuilder.toString());            
    	}

    	return json;
    }
    
    /**
     * Returns the response body for HTTP 200 or 400 and null for any other status. I/O and
     * number-format failures are logged and also yield null, while a certificate failure is
     * rethrown so that callers can map it to ERROR_CERTIFICATE_ERROR.
     */
    private static String executeOAuthRequest(String url)
            throws SSLPeerUnverifiedException {
        String json = null;
        HttpURLConnection connection=null;
        try { 
           connection=HttpHelper.openConnection(url);
            int statusCode = connection.getResponseCode();
            LogUtil.d("ExecuteOAuthRequest", "response.getStatusLine().getStatusCode() : " + statusCode);
            // 400 responses carry an error body that parseToken evaluates
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                json = EntityUtil.toString(connection);
            }
        } catch (NumberFormatException e) {
            LogUtil.d(TAG, "NumberFormatException : " + e.getMessage().toString());
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
            throw e;
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
        	// Runs on every path, including the rethrow. The connection is still null only when
        	// openConnection itself threw.
        	if(connection!=null)
        		connection.disconnect();
        }
        return json;
    }

    /**
     * Reads token fields from a Bundle of strings. expires_in must be a numeric string, because
     * Long.parseLong throws NumberFormatException on null or non-digits and this overload does not
     * catch it.
     */
    private static OAuthToken parseToken(Bundle values) {
        OAuthToken token = null;
        if (values != null) {
            token = new OAuthToken();
            token.setExpiresTime(Long.parseLong(values.getString(EXPIRES_IN)));
            token.setAccessToken(values.getString(ACCESS_TOKEN));
            token.setRefreshToken(values.getString(REFRESH_TOKEN));
            token.setSessionSecret(values.getString(SESSION_SECRET));
            token.setSessionKey(values.getString(SESSION_KEY));
            token.setScope(values.getString(SCOPE));
        }

        return token;
    }

    /**
     * Accepts two response shapes: a wrapped one with responseHeader.status and response.docs, and
     * a flat one with access_token at the top level. Empty input and JSON failures both end in
     * ERROR_INVALID_RESQ, so callers never receive null.
     */
    private static OAuthToken parseToken(String json) throws OAuthException {
        OAuthToken token = null;
        if (!TextUtil.isEmpty(json)) {
            token = new OAuthToken();
            try {
                JSONObject resultObject = new JSONObject(json);
                // A header status other than "00" becomes an OAuthException through the name
                // constructor, so a status such as "01" maps to ERROR_UNKNOWN (255). That
                // exception leaves the method, because the catches below handle only JSONException
                // and NumberFormatException.
                if (resultObject.has("responseHeader")) {
                    JSONObject responseHeaderObject = resultObject.optJSONObject("responseHeader");
                    String status = responseHeaderObject.optString("status");
                    if (!"00".equals(status)) {
                        String errorinfo = responseHeaderObject.optString("errorinfo");
                        OAuthException exception = new OAuthException(status, errorinfo);
                        throw exception;
                    }
                }
                if (resultObject.has("response")) {
                    JSONObject responseObject = resultObject.optJSONObject("response");
                    // If response has no docs object, the token is returned with no fields taken
                    // from the body and no error is raised.
                    if (responseObject.has("docs")) {
                        JSONObject docsObject = responseObject.optJSONObject("docs");
                        // optLong and optString fall back to 0 and "" for missing keys, so absent
                        // fields are stored as empty instead of failing.
                        long time = docsObject.optLong(EXPIRES_IN);
                        token.setExpiresTime(time);
                        token.setAccessToken(docsObject.optString(ACCESS_TOKEN));
                        token.setRefreshToken(docsObject.optString(REFRESH_TOKEN));
                        token.setTokenSecret(docsObject.optString(TOKEN_SECRET));
                    }
                } else {
                    // In the flat shape, a body without access_token counts as an error. For
                    // example, {"error":"invalid_grant"} from a 400 response raises
                    // ERROR_INVALID_RESQ, not ERROR_INVALID_GRANT.
                    if (!resultObject.has(ACCESS_TOKEN)) {
                        throw new OAuthException(OAuthException.ERROR_INVALID_RESQ, "invalid_request");
                    }
                    long time = resultObject.optLong(EXPIRES_IN);
                    token.setExpiresTime(time);
                    token.setAccessToken(resultObject.optString(ACCESS_TOKEN));
                    token.setRefreshToken(resultObject.optString(REFRESH_TOKEN));
                }
            } catch (JSONException e) {
                // Malformed JSON discards the partly filled token, so the null check below reports
                // invalid_request.
                e.printStackTrace();
                token = null;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                token = null;
            }
        }

        if (token == null) {
            throw new OAuthException(OAuthException.ERROR_INVALID_RESQ, "invalid_request");
        }
        return token;
    }

    /**
     * Removes every key that saveToken writes for that authority, committing synchronously.
     * Afterwards validate returns INVALID_TOKEN and retrieveToken yields empty fields.
     */
    public static void clearToken(Context context, String authorize) {
        SharedPreferences data = context.getSharedPreferences(authorize, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.remove(CLIENT_ID);
        editor.remove(CLIENT_SECRET);
        editor.remove(SCOPE);
        editor.remove(ACCESS_TOKEN);
        editor.remove(REFRESH_TOKEN);
        editor.remove(SESSION_KEY);
        editor.remove(SESSION_SECRET);
        editor.remove(TOKEN_SECRET);
        editor.remove(SAVE_TIME);
        editor.remove(EXPIRE_TIME);
        editor.commit();
    }
    /**
     * True SNS Token
     * @param context
     * @param userName 用户唯一标识
     * @param clientId
     * @param clientSecret
     * @param scope
     * @param listener
     */
    public static void requestSNSToken(final Context context, final String userName, final String clientId,
            final String clientSecret, final String scope, final OAuthInterface.onAuthorizeFinishListener listener) {
        // Runs the blocking overload as a Job. The status field carries SUCCESS (0), or the error
        // code caught in run(), into onPostRun, which calls the listener when one was given.
        DataRequestThreadPool.submit(new Job() {
            private int status = OAuthException.SUCCESS;

            @Override
            public void run() {
                try {
                    OAuthHelper.requestSNSToken(context, userName, clientId, clientSecret, scope);
                } catch (OAuthException e) {
                    status = e.getErrorCode();
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onAuthorizeFinish(status);
                }
            }
        });
    }
    /**
     * Blocking SNS token request. The response carries no client id or secret, so they are stamped
     * from the arguments before the token is saved under SNS_AUTHORITY, replacing any earlier SNS
     * token.
     */
    public static void requestSNSToken(Context context, String userName,String clientId,
            String clientSecret, String scope) throws OAuthException {
        LogUtil.d(TAG, "requestClientCredentialsToken appkey : " + clientId);
        String json;
        try {
            json = getSNSOAuthResult(context,userName, clientId, clientSecret, scope);
        } catch (SSLPeerUnverifiedException e) {
            // Certificate failures become code 17. Network errors and responses other than 200 or
            // 400 come back as empty json and surface below as ERROR_INVALID_RESQ.
            throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
                    e.getMessage());
        }
        if (TextUtil.isEmpty(json)) {
            LogUtil.d(TAG, "getClientCredentialsToken json is empty.");
            throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
                    "invalid_request");
        }
        OAuthToken token = parseToken(json);
        token.setClientId(clientId);
        token.setClientSecret(clientSecret);
        saveToken(context, SNS_AUTHORITY, token);
    }
    /**
     * Blocking client-credentials request. On success the new token, with a fresh save time,
     * replaces whatever PUBLIC_AUTHORITY held.
     */
    public static void requestClientCredentialsToken(Context context, String clientId,
            String clientSecret, String scope) throws OAuthException {
        LogUtil.d(TAG, "requestClientCredentialsToken appkey : " + clientId);
        String json;
        try {
            json = getOAuthCcResult(context, clientId, clientSecret, scope);
        } catch (SSLPeerUnverifiedException e) {
            throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
                    e.getMessage());
        }
        if (TextUtil.isEmpty(json)) {
            LogUtil.d(TAG, "getClientCredentialsToken json is empty.");
            throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
                    "invalid_request");
        }
        OAuthToken token = parseToken(json);
        token.setClientId(clientId);
        token.setClientSecret(clientSecret);
        saveToken(context, PUBLIC_AUTHORITY, token);
    }
    
    public static void requestClientCredentialsToken(final Context context, final String clientId,
            final String clientSecret, final String scope,
            final OAuthInterface.onAuthorizeFinishListener listener) {
        // Uses the same Job and status hand-off as the SNS token variant.
        DataRequestThreadPool.submit(new Job() {
            private int status = OAuthException.SUCCESS;

            @Override
            public void run() {
                try {
                    OAuthHelper.requestClientCredentialsToken(context, clientId, clientSecret, scope);
                } catch (OAuthException e) {
                    status = e.getErrorCode();
                }
            }

            @Override
            protected void onPostRun() {
                if (listener != null) {
                    listener.onAuthorizeFinish(status);
                }
            }
        });
    }

    public static void requestClientRefreshToken(final Context context, final String clientId,
    		final String clientSecret, final OAuthInterface.onRefreshTokenFinishListener listener) {
    	// Uses the same Job pattern, but reports through onRefreshTokenFinish.
    	DataRequestThreadPool.submit(new Job() {
    		private int status = OAuthException.SUCCESS;

    		@Override
    		protected void run() {
    			try {
    				OAuthHelper.requestClientRefreshToken(context, clientId, clientSecret);
    			} catch (OAuthException e) {
    				status = e.getErrorCode();
    			}
    		}

    		@Override
    		protected void onPostRun() {
    			if (listener != null) {
    				listener.onRefreshTokenFinish(status);
    			}
    		}
    	});
    }
    /**
     * Blocking public refresh. It fails with ERROR_INVALID_RESQ before any network call when no
     * refresh token or token secret is stored. On success the whole PUBLIC_AUTHORITY entry is
     * rewritten from the new token.
     */
    public static void requestClientRefreshToken(Context context, String clientId,
    		String clientSecret) throws OAuthException {
    	LogUtil.d(TAG, "requestClientRefreshToken appkey : " + clientId);
    	String json;
    	try {
    		json = getRefreshTokenResult(context, clientId, clientSecret);
    	} catch (SSLPeerUnverifiedException e) {
    		throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
    				e.getMessage());
    	}
    	if (TextUtil.isEmpty(json)) {
    		LogUtil.d(TAG, "getRefreshTokenResult json is empty.");
    		throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
    				"invalid_request");
    	}
    	OAuthToken token = parseToken(json);
    	token.setClientId(clientId);
    	token.setClientSecret(clientSecret);
    	saveToken(context, PUBLIC_AUTHORITY, token); 
    }
    /**
     * 刷新REFRESH_TOKEN
     * @param context
     * @param clientId
     * @param clientSecret
     * @param listener
     */
    public static void requestSNSRefreshToken(final Context context, final String clientId,
    		final String clientSecret, final OAuthInterface.onRefreshTokenFinishListener listener) {
    	// Uses the same Job pattern as the public refresh variant.
    	DataRequestThreadPool.submit(new Job() {
    		private int status = OAuthException.SUCCESS;

    		@Override
    		protected void run() {
    			try {
    				OAuthHelper.requestSNSRefreshToken(context, clientId, clientSecret);
    			} catch (OAuthException e) {
    				status = e.getErrorCode();
    			}
    		}

    		@Override
    		protected void onPostRun() {
    			if (listener != null) {
    				listener.onRefreshTokenFinish(status);
    			}
    		}
    	});
    }
    /**
     * Blocking SNS refresh. It takes its refresh token from the SNS_AUTHORITY entry and writes the
     * result back to that same entry.
     */
    public static void requestSNSRefreshToken(Context context, String clientId,
    		String clientSecret) throws OAuthException {
    	LogUtil.d(TAG, "requestClientCredentialsToken appkey : " + clientId);
    	String json;
    	try {
    		json = getSNSRefreshResult(context, clientId, clientSecret);
    	} catch (SSLPeerUnverifiedException e) {
    		throw new OAuthException(OAuthException.ERROR_CERTIFICATE_ERROR,
    				e.getMessage());
    	}
    	if (TextUtil.isEmpty(json)) {
    		LogUtil.d(TAG, "getClientCredentialsToken json is empty.");
    		throw new OAuthException(OAuthException.ERROR_INVALID_RESQ,
    				"invalid_request");
    	}
    	OAuthToken token = parseToken(json);
    	token.setClientId(clientId);
    	token.setClientSecret(clientSecret);
    	saveToken(context, SNS_AUTHORITY, token);        
    }

    /**
     * Accepts only the two authority names and returns null for any other name. A known name
     * always returns a token object, with empty fields if nothing was saved.
     */
    public static OAuthToken getToken(Context context,String name) {
        OAuthToken token=null;
        if(name.equals(PUBLIC_AUTHORITY)){
            token=retrieveToken(context, PUBLIC_AUTHORITY);
        }else if(name.equals(SNS_AUTHORITY)){
            token=retrieveToken(context, SNS_AUTHORITY);
        }
        return token;
    }

    /**
     * Writes the client credentials to their own client_base_info file, separate from both token
     * files.
     */
    public static void saveClientBaseinfo(Context context, String clientId,
            String clientSecret, String scope) {
        SharedPreferences data = context.getSharedPreferences(CLIENT_BASE_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        editor.putString(CLIENT_ID, clientId);
        editor.putString(CLIENT_SECRET, clientSecret);
        editor.putString(SCOPE, scope);
        editor.commit();
    }

    /**
     * Missing keys read as "" and an expiry of 0, so the result is never null and callers test
     * fields with TextUtil.isEmpty.
     */
    private static OAuthToken retrieveToken(Context context, String authorize) {
        OAuthToken token = new OAuthToken();
        SharedPreferences data = context.getSharedPreferences(authorize, Context.MODE_PRIVATE);
        token.setAccessToken(data.getString(ACCESS_TOKEN, ""));
        token.setClientId(data.getString(CLIENT_ID, ""));
        token.setClientSecret(data.getString(CLIENT_SECRET, ""));
        token.setRefreshToken(data.getString(REFRESH_TOKEN, ""));
        token.setScope(data.getString(SCOPE, ""));
        token.setSessionKey(data.getString(SESSION_KEY, ""));
        token.setSessionSecret(data.getString(SESSION_SECRET, ""));
        token.setTokenSecret(data.getString(TOKEN_SECRET, ""));
        token.setExpiresTime(data.getLong(EXPIRE_TIME, 0));
        return token;
    }

    /**
     * SAVE_TIME is stamped in seconds. validate adds EXPIRE_TIME to it, so expiry values are
     * treated as seconds.
     */
    private static void saveToken(Context context, String authorize, OAuthToken token) {
        if (token != null) {
            SharedPreferences data = context.getSharedPreferences(authorize, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = data.edit();
            editor.putString(CLIENT_ID, token.getClientId());
            editor.putString(CLIENT_SECRET, token.getClientSecret());
            editor.putString(SCOPE, token.getScope());
            editor.putString(ACCESS_TOKEN, token.getAccessToken());
            editor.putString(REFRESH_TOKEN, token.getRefreshToken());
            editor.putString(SESSION_KEY, token.getSessionKey());
            editor.putString(SESSION_SECRET, token.getSessionSecret());
            editor.putString(TOKEN_SECRET, token.getTokenSecret());
            editor.putLong(SAVE_TIME, System.currentTimeMillis() / 1000);
            editor.putLong(EXPIRE_TIME, token.getExpiresTime());
            editor.commit();
        }
    }

    /**
     * Returns the seconds left before expiry. For example, saved at 1000 with expiry 3600 and now
     * 4000 gives 600. Zero or a negative value means expired, and INVALID_TOKEN (-1) is returned
     * when nothing is stored.
     */
    public static long validate(Context context,String authorize) {
    	
        SharedPreferences data = context.getSharedPreferences(authorize, Context.MODE_PRIVATE);
        long saveTime = data.getLong(SAVE_TIME, -1);
        long expTime = data.getLong(EXPIRE_TIME, -1);
        if (saveTime == -1 || expTime == -1) {
            return INVALID_TOKEN;
        }

        long now = System.currentTimeMillis() / 1000;
        return saveTime + expTime - now;
    }

}
