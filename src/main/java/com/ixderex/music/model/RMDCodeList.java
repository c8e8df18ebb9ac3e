/*
 * Holds a list of code entries parsed from response.docs, together with a code string given at
 * construction that parse never changes. parse checks the response header and returns when
 * parserResponseHeader is true; otherwise it hands the docs array to JSONHelper.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMDCodeList extends BaseObject {

	private String mRmdCode;
	private List<RMDCode> mCodes;
	
	public RMDCodeList(String rmdCode) {
		mRmdCode = rmdCode;
	}
	
	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mCodes)) {
			for (RMDCode item : mCodes) {
				if (item != null) {
					size += item.calculateMemSize();
				}
			}
		}
		return (size);
	}
	
	public String getRMDCode() {
		return mRmdCode;
	}

	public List<RMDCode> getRMDCodes() {
		return mCodes;
	}

	
    @Override
	protected void parse(JSONObject jsonObject) {
    	
    	//先解析返回头
		boolean success = parserResponseHeader(jsonObject);
		if (success) {
			return;
		}
		
		JSONArray array = null;
    	try {
    		JSONObject responseObject=jsonObject.getJSONObject("response");
    		// getJSONArray throws if docs is missing or not an array; the handler prints it and
    		// mCodes keeps its prior value.
    		array = responseObject.getJSONArray("docs");
    		JSONHelper<RMDCode> helper = new JSONHelper<RMDCode>();
    		mCodes = helper.parseJSONArray(array, new RMDCode());
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

				
	}

    
    
}
