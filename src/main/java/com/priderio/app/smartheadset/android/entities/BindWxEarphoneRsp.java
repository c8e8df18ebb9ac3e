/*
 * Plain data holder for a response carrying an integer code and an integer count, with a getter
 * and setter for each.
 */
package com.priderio.app.smartheadset.android.entities;

public class BindWxEarphoneRsp {
	private int code;
	private int nCount;

	public int getCode() {
		return code;
	}

	public int getNCount() {
		return nCount;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setNCount(int nCount) {
		this.nCount = nCount;
	}

}
