/*
 * Data holder for a response with an integer code, an integer count and an openid string, each
 * stored and returned unchanged.
 */
package com.priderio.app.smartheadset.android.entities;

public class CheckSnRsp {
	private int code;
	private int nCount;
	private String openid;

	public int getCode() {
		return code;
	}

	public int getNCount() {
		return nCount;
	}

	public String getOpenid() {
		return openid;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setNCount(int nCount) {
		this.nCount = nCount;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

}
