/*
 * Collects the tag names of a playlist from an SNS-style reply. parse checks the header through
 * parserSNSResponseHeader, turns the tage_list array into a list of names with the private
 * parseJSONArray and stores it; calculateMemSize sums the names' lengths.
 */
package com.ixderex.music.model;

import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistTag extends BaseObject {

	private List<String> mItems;
	
	/**
	 * Returns null rather than an empty list when the array is null or empty; otherwise keeps each
	 * non-empty name in array order.
	 */
	private List<String> parseJSONArray(JSONArray array) {
		if (array == null || array.length() == 0) {
			return null;
		} else {
			List<String> list = new ArrayList<String>();
			String value = null;
			JSONObject obj = null;
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					obj = array.optJSONObject(i);
					// getString throws when an element lacks name; the exception is caught per
					// element, so the loop moves on to the next one.
					value = obj.getString("name");
					if (!TextUtil.isEmpty(value)) {
						list.add(value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return list;
		}
	}
	
	
	@Override
	public long calculateMemSize() {
		long size = 0;
		
		if (!CollectionUtil.isEmpty(mItems)) {
			for(String item : mItems) {
				size += item == null ? 0 : item.length();
			}
		}
		return size;
	}


	public List<String> getItems() {
		return mItems;
	}


	@Override
	protected void parse(JSONObject jsonObject) {
		boolean success = parserSNSResponseHeader(jsonObject);
		if (success) {
			return;
		}
		
		JSONArray array = jsonObject.optJSONArray("tage_list");
		List<String> list = parseJSONArray(array);
		setItems(list);
	}

	public void setItems(List<String> items) {
		mItems = items;
	}
	
	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription
				+ ", mItems=" + mItems + "]";
	}
}
