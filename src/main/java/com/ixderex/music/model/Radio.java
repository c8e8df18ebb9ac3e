/*
 * Holds one radio category with its list of Channel stations, filled from a JSON reply by parse
 * and sized by calculateMemSize. parse accepts either a full reply whose response.docs object
 * carries the category, or a bare object with the category fields at the top level. It reads the
 * same fields in both cases. calculateMemSize adds the string lengths, a fixed 4 for each int
 * field and each channel's own estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Radio extends BaseObject{
	public String mPic;
	public String mCode;
	public String mType;
	public String mDescription;
	public int mTotal;
	public int mHavemore;
	public String mId;

	protected final static String JPG_600X600_GENRE = "JPG-600X600-GENRE";
	protected final static String JPG_320X320_GENRE = "JPG-320X320-GENRE";
	
	public String mTitle;
	public List<Channel> mItems;

	/**
	 * Appends to mItems as it stands; the list is only created by parse when stations are present,
	 * or by setItems.
	 */
	public void addItem(Channel m) {
		mItems.add(m);
	}

	@Override
	protected void parse(JSONObject json) {
		JSONObject jsonObject = json;
		
		// The header is checked only when the key is present, so a bare category object falls
		// through to the field reads below.
		if(json.has("responseHeader")) {
			if (parserResponseHeader(json)) {
				return;
			}
		}
		
		if(json.has("response")) {
			JSONObject response = json.optJSONObject("response");
			
			if(response != null) {
				Object jsonObj = response.opt("docs");
				
				// When docs is missing or is not an object, jsonObject stays the outer json and
				// the fields are read from it.
				if(jsonObj instanceof JSONObject) {
					jsonObject = (JSONObject) jsonObj;
					
					if(jsonObject.has("stations")) {
						JSONArray jsonArrayItems = jsonObject.optJSONArray("stations");
						mItems = new JSONHelper<Channel>().parseJSONArray(jsonArrayItems, new Channel());
					}
				}
			}
		}
		
		// categoryID is read as an int and turned into text, so a missing ID gives "0".
		mId = String.valueOf(jsonObject.optInt("categoryID"));
		mTitle = jsonObject.optString("name");
		mCode = jsonObject.optString("categoryCode");
		mType = jsonObject.optString("categoryType");
		mDescription = jsonObject.optString("description");
		mPic = getImagePath(jsonObject, JPG_600X600_GENRE);
		mTotal = jsonObject.optInt("total");
		mHavemore = jsonObject.optInt("havemore");
	}

	@Override
	public long calculateMemSize() {
		long result = 0;

		// Example: title "Pop", id "12", no channels and the other strings empty gives 3 + 2 + 4 +
		// 4 = 13.
		result += ((null == mTitle) ? 0 : mTitle.length());
		result += ((null == mId) ? 0 : mId.length());

		if (!CollectionUtil.isEmpty(mItems)) {
			for (Channel m : mItems) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}

		result += ((null == mCode) ? 0 : mCode.length());
		result += ((null == mType) ? 0 : mType.length());
		result += ((null == mDescription) ? 0 : mDescription.length());
		result += ((null == mPic) ? 0 : mPic.length());
		result += 4; // mHavemore
		result += 4; // mTotal

		return result;
	}

	@Override
	public String toString() {
		return "Radio [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mTitle=" + mTitle + ", mId="
				+ mId + ", mItems=" + mItems + "]";
	}

	
	// getters and setters
	public List<Channel> getItems() {
		return mItems;
	}

	public void setItems(List<Channel> items) {
		this.mItems = items;
	}

}
