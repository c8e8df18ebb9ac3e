package com.priderio.app.smartheadset.android.entities;

/**
 * The error fields every WeChat server answer carries; errcode 0 means success.
 */
public class WXBaseResp {

	private long errcode;
	private String errmsg;

	public long getErrcode() {
		return errcode;
	}

	public void setErrcode(long errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	@Override
	public String toString() {
		return "WXBaseResp [errcode=" + errcode + ", errmsg=" + errmsg + "]";
	}
}
