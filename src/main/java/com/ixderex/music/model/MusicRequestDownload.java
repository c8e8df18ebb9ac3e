/*
 * Reads the order id from the response.docs object of a download request reply; its size estimate
 * is always 0.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRequestDownload extends BaseObject{
	
	/**
	 * 订单id
	 */
	private String mOrderId;

	@Override
	public long calculateMemSize() {
		long size = 0;
		
		
		return size;
	}
	
	@Override
	protected void parse(JSONObject jsonObject) {
		//先解析返回头
		boolean success = parserResponseHeader(jsonObject);
		if (success) {
			return;
		}
		try {
			JSONObject responseObject=jsonObject.getJSONObject("response");
			JSONObject docsObject=responseObject.getJSONObject("docs");
			// getString throws when orderid is missing; the exception is printed and mOrderId
			// keeps its earlier value, null on a fresh object.
			mOrderId=docsObject.getString("orderid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	public String getOrderId() {
		return mOrderId;
	}

	
}
