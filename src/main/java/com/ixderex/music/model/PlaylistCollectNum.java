/*
 * Builds a map from object id to like count out of the object_list array of an SNS-style reply,
 * after parserSNSResponseHeader has checked the header.
 */
package com.ixderex.music.model;

import java.util.HashMap;
import com.ixderex.utils.TextUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistCollectNum extends BaseObject {

	private Map<String, Integer> mNumMap; 
	
	@Override
	public long calculateMemSize() {
		return 0;
	}

	public Map<String, Integer> getCollectNumMap() {
		return mNumMap;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		boolean success = parserSNSResponseHeader(jsonObject);
		if (success) {
			return;
		}
		
		try {
			// getJSONArray throws when object_list is missing; the handler prints it and mNumMap
			// keeps its earlier value.
			JSONArray array = jsonObject.getJSONArray("object_list");
			if (array != null && array.length() > 0) {
				// The map is created only for a non-empty array, so with no entries
				// getCollectNumMap returns null on a fresh object.
				mNumMap = new HashMap<String, Integer>();
				JSONObject obj = null;
				String key = null;
				String value = null;
				int numVal = 0;
				int len = array.length();
				for (int i = 0; i < len; i++) {
					obj = array.getJSONObject(i);
					key = obj.optString("object_id");
					value = obj.optString("likes");
					// An empty likes value counts as 0; for a repeated object_id the later entry
					// overwrites the earlier, so likes "7" then "" for the same id leaves 0.
					if (TextUtil.isEmpty(value)) {
						numVal = 0;
					} else {
						numVal = Integer.parseInt(value);
					}
					if (key != null) {
						mNumMap.put(key, numVal);
					}
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
