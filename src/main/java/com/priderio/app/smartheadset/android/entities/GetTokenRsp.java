/*
 * Data holder for a token response with an integer code, an access_token string and a long
 * expires_in. Field names keep their underscores, and toString prints all three, including the
 * token value.
 */
package com.priderio.app.smartheadset.android.entities;

public class GetTokenRsp {
	private int code;
	private String access_token;
	private long expires_in;

	public String getAccess_token() {
		return access_token;
	}

	public int getCode() {
		return code;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	@Override
	public String toString() {
		return "GetTokenRsp [code=" + code + ", access_token=" + access_token + ", expires_in=" + expires_in + "]";
	}
}
