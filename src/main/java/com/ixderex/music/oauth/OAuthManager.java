package com.ixderex.music.oauth;

import android.content.Context;

import com.ixderex.music.SDKEngine;

public class OAuthManager {

	private static volatile OAuthManager	instance	= null;

	private Context				context		= null;

	private OAuthManager(Context context) {
		this.context = context;
	}

	/**
	 * get one shot instance.
	 * 
	 * @param context
	 * @return
	 */
	public static OAuthManager getInstance(Context context) {
		// Only the context passed on the first call is kept; contexts passed on later calls are
		// ignored.
		OAuthManager tmp = instance;
		if (tmp != null)
			return tmp;

		synchronized (OAuthManager.class) {
			// Checked again under the lock so that two threads racing on the first call still
			// create a single instance.
			if (instance == null) {
				instance = new OAuthManager(context);
			}
		}
		return instance;
	}

	/**
	 * get access token with this interface. the result is delivered to the
	 * given listener.
	 * 
	 * @param callback
	 */
	public void authorize(OAuthInterface.onAuthorizeFinishListener callback) {

		// Key, secret and scope are read from SDKEngine on every call, so changes there apply to
		// the next request.
		OAuthHelper.requestClientCredentialsToken(context,
				SDKEngine.getInstance().getAppkey(),
				SDKEngine.getInstance().getSecretKey(),
				SDKEngine.getInstance().getScope(), callback);
	}

	/**
	 * get access token with this interface.
	 * 
	 * @return 0 on success, otherwise the error code of the failure
	 */
	public int authorizeSync() {

		// Blocks the calling thread. A failure comes back as the exception's error code instead of
		// being thrown.
		try {
			OAuthHelper
					.requestClientCredentialsToken(context, SDKEngine
							.getInstance().getAppkey(), SDKEngine.getInstance()
							.getSecretKey(),
							SDKEngine.getInstance().getScope());
		} catch (OAuthException e) {
			return e.getErrorCode();
		}
		return 0;
	}

	/**
	 * refresh the client credentials token.
	 */
	public void refreshToken(OAuthInterface.onRefreshTokenFinishListener callback) {

		// Unlike authorize, no scope is sent with the refresh request.
		OAuthHelper.requestClientRefreshToken(context, SDKEngine.getInstance()
				.getAppkey(), SDKEngine.getInstance().getSecretKey(), callback);
	}

	/**
	 * get access token with this interface.
	 * 
	 * @param type
	 */
	public void snsAuthorize(String type) throws OAuthException {

		OAuthHelper.requestSNSToken(context, type, SDKEngine.getInstance()
				.getAppkey(), SDKEngine.getInstance().getSecretKey(),
				SDKEngine.getInstance().getScope());
	}

	/**
	 * get access token with this interface.
	 * 
	 * @param type
	 * @param callback
	 */
	public void snsAuthorize(String type, OAuthInterface.onAuthorizeFinishListener callback) {

		OAuthHelper.requestSNSToken(context, type, SDKEngine.getInstance()
				.getAppkey(), SDKEngine.getInstance().getSecretKey(),
				SDKEngine.getInstance().getScope(), callback);
	}

	/**
	 * refresh the SNS token.
	 */
	public void snsRefreshToken() throws OAuthException {

		OAuthHelper.requestSNSRefreshToken(context, SDKEngine.getInstance()
				.getAppkey(), SDKEngine.getInstance().getSecretKey());

	}

	/**
	 * refresh the SNS token.
	 */
	public void snsRefreshToken(OAuthInterface.onRefreshTokenFinishListener callback) {

		OAuthHelper.requestSNSRefreshToken(context, SDKEngine.getInstance()
				.getAppkey(), SDKEngine.getInstance().getSecretKey(), callback);

	}

	public long validate() {

		// The stored token is looked up under this key, separate from the SNS token checked by
		// validateSNS.
		return OAuthHelper.validate(context,
				"ting_public_client_credentials_token");
	}

	public long validateSNS() {

		return OAuthHelper.validate(context, "ting_user_sns_token");
	}

}
