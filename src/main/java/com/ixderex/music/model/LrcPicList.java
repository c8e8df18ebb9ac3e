/*
 * Parses a list response by turning the response.docs array into LrcPic entries through
 * JSONHelper, after the header check lets it continue.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LrcPicList extends BaseObject {

	private List<LrcPic> mItems;


	private void setItems(List<LrcPic> items) {
		mItems = items;
	}


	public List<LrcPic> getItems() {
		return mItems;
	}

	@Override
	public long calculateMemSize() {
		// Always returns 0, whatever the list holds.
		return 0;
	}

	@Override
    protected void parse(JSONObject root) {
		if (parserResponseHeader(root)) {
			return;
		}
		
		try {
			// A missing "response" throws a JSONException, which is printed, and the previous
			// items stay in place.
			JSONObject response = root.getJSONObject("response");
			JSONArray docs = response.optJSONArray("docs");
			JSONHelper<LrcPic> helper = new JSONHelper<LrcPic>();
			setItems(helper.parseJSONArray(docs, new LrcPic()));
		
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
