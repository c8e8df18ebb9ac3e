/*
 * Collects the object_id of each entry in a resource_list array into one comma-separated string,
 * after the SNS header check.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceList extends BaseObject {

	private String itemIds;

	@Override
	protected void parse(JSONObject json) {
		if (parserSNSResponseHeader(json)) {
			return;
		}

		try {

			JSONArray jsonArrayItems = json.getJSONArray("resource_list");

			if (null == jsonArrayItems) { return; }

			// Example: ids 5 and 9 build "5,9,", and the trailing comma is removed to leave "5,9".
			// An empty array leaves itemIds null.
			StringBuilder sburl = new StringBuilder();
			JSONObject jsonObject;
			for (int i = 0, length = jsonArrayItems.length(); i < length; i++) {
				jsonObject = jsonArrayItems.optJSONObject(i);
				// optInt yields 0 for an entry without object_id.
				sburl.append(jsonObject.optInt("object_id"));
				sburl.append(",");
			}
			if (sburl.length() > 0) {
				sburl.deleteCharAt(sburl.length() - 1);
				itemIds = sburl.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public long calculateMemSize() {
		long result = 0;
		result += ((null == itemIds) ? 0 : itemIds.length());
		return result;
	}

	@Override
	public String toString() {
		return "TagList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", ItemIds=" + itemIds + "]";
	}

	// getters and setters
	public String getItemIds() {
		return itemIds;
	}

}
