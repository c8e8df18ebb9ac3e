/*
 * Reads the tage_list array of an SNS-style reply and joins the names into one comma-separated
 * string.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistTags extends BaseObject {

	private String tags;
	
	@Override
	public long calculateMemSize() {
		return 0;
	}

	public String getTags() {
		return tags;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		boolean success = parserSNSResponseHeader(jsonObject);
		if (success) {
			return;
		}
		
		try {
			JSONArray array = jsonObject.getJSONArray("tage_list");
			if (array != null && array.length() > 0) {
				StringBuilder builder = new StringBuilder();
				int len = array.length();
				for (int i = 0; i < len; i++) {
					builder.append(array.getJSONObject(i).optString("name")).append(",");
				}
				// Drops the trailing comma, so names "rock" and "pop" give "rock,pop"; with no
				// array or an empty one, tags stays null.
				tags = builder.deleteCharAt(builder.length() -1).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
