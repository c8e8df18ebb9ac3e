/*
 * Holds the list of Radio categories from a reply's response.docs array. parse fills mItems
 * through JSONHelper with a new Radio instance, and calculateMemSize totals the estimates of the
 * non-null entries.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioList extends BaseObject{
	private int mHavemore;

	private int mTotal;

	public List<Radio> mItems;

	public void addItem(Radio m) {
		mItems.add(m);
	}

	@Override
	protected void parse(JSONObject json) {
		// A true result from the header check ends parsing with mItems unset, so getItems then
		// returns null unless setItems was called.
		if(parserResponseHeader(json)) {
			return;
		}

		if (json.has("response")) {
			JSONObject jsonObject = json.optJSONObject("response");
			
			if (jsonObject.has("docs")) {
				JSONArray array = jsonObject.optJSONArray("docs");
				mItems = new JSONHelper<Radio>().parseJSONArray(array, new Radio());
			}
		}
	}

	@Override
	public long calculateMemSize() {
		long result = 0;

		if (!CollectionUtil.isEmpty(mItems)) {
			for (Radio m : mItems) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}

		// A null or empty list gives 0.
		return result;
	}

	@Override
	public String toString() {
		return "RadioList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}

	// getters and setters
	public List<Radio> getItems() {
		return mItems;
	}

	public void setItems(List<Radio> items) {
		this.mItems = items;
	}
	
	public int getHavemore() {
		return mHavemore;
	}
	
	public int getTotal() {
		return mTotal;
	}

}
