/*
 * Data holder for a response holding a list of BlueToothProduct entries and a string error code;
 * the setter stores the list reference as given.
 */
package com.priderio.app.smartheadset.android.entities;

import java.util.List;

public class BlueToothProductRsp {
	private List<BlueToothProduct> addrs;
	private String ErrCode;

	public List<BlueToothProduct> getAddrs() {
		return addrs;
	}

	public String getErrCode() {
		return ErrCode;
	}

	public void setAddrs(List<BlueToothProduct> addrs) {
		this.addrs = addrs;
	}

	public void setErrCode(String errCode) {
		ErrCode = errCode;
	}

}
