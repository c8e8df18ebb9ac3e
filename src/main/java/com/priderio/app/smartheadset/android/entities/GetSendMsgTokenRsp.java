/*
 * Data holder for a response with an integer code, a token string and an openid string; toString
 * prints all three, token included, as a bracketed field list.
 */
package com.priderio.app.smartheadset.android.entities;

public class GetSendMsgTokenRsp {
	private int code;
	private String token;
	private String openid;

	public int getCode() {
		return code;
	}

	public String getOpenid() {
		return openid;
	}

	public String getToken() {
		return token;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "GetSendMsgTokenRsp [code=" + code + ", token=" + token + ", openid=" + openid + "]";
	}
	

}
