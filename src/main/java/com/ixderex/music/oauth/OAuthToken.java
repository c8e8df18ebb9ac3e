/*
 * Holds the fields of one OAuth token as plain values: the getters are public, while the setters
 * are protected, so only code in this package or a subclass can fill a token in. Nothing is
 * checked on the way in, so any field left unset reads back as null, or 0 for the expiry time.
 */
package com.ixderex.music.oauth;

public class OAuthToken {

	private String mAccessToken;
	private String mClientId;
	private String mClientSecret;
	/**
	 * Stored as the raw long given to setExpiresTime; this class never compares it with the clock.
	 */
	private long mExpiresTime;

	private String mRefreshToken;

	private String mScope;
	private String mSessionKey;
	private String mSessionSecret;
	private String mTokenSecret;

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getScope() {
		return mScope;
	}

	public String getSessionKey() {
		return mSessionKey;
	}

	public String getSessionSecret() {
		return mSessionSecret;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	protected void setAccessToken(String access_token) {
		mAccessToken = access_token;
	}

	protected void setClientId(String client_id) {
		mClientId = client_id;
	}

	protected void setClientSecret(String client_secret) {
		mClientSecret = client_secret;
	}

	protected void setExpiresTime(long expires_time) {
		mExpiresTime = expires_time;
	}

	protected void setRefreshToken(String refresh_token) {
		mRefreshToken = refresh_token;
	}

	protected void setScope(String scope) {
		mScope = scope;
	}

	protected void setSessionKey(String session_key) {
		mSessionKey = session_key;
	}

	protected void setSessionSecret(String session_secret) {
		mSessionSecret = session_secret;
	}

	protected void setTokenSecret(String token_secret) {
		mTokenSecret = token_secret;
	}

	/**
	 * Joins seven of the nine fields, one per line, and leaves out the client id and client
	 * secret; unset fields print as "null".
	 */
	@Override
	public String toString() {
		return "expired_Time: " + mExpiresTime + "\n" + "token_secret: "
				+ mTokenSecret + "\n" + "access_token: " + mAccessToken + "\n"
				+ "refresh_token: " + mRefreshToken + "\n" + "session_secret: "
				+ mSessionSecret + "\n" + "session_key: " + mSessionKey + "\n"
				+ "scope: " + mScope;
	}
}
