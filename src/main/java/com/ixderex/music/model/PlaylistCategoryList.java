/*
 * Parses a reply whose response.docs array holds playlist categories into a list of Playlist
 * objects through JSONHelper, after parserResponseHeader has had the first look.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistCategoryList extends BaseObject{

	List<Playlist> mItems;

	@Override
	public long calculateMemSize() {
		long size = 0;
		if (!CollectionUtil.isEmpty(mItems)) {
			for (Playlist item : mItems) {
				// The total is the sum of each category's estimate, which includes its own station
				// items.
				size += item.calculateMemSize();
			}
		}
		return size;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		//先解析返回头
		boolean success = parserResponseHeader(jsonObject);
		if (success) {
			return;
		}
		if (jsonObject.has("response")) {
			JSONObject responseObject = jsonObject.optJSONObject("response");
			if (responseObject.has("docs")) {
				// optJSONArray gives null when docs is not an array, and that null is what reaches
				// parseJSONArray.
				JSONArray array = responseObject.optJSONArray("docs");
				JSONHelper<Playlist> helper = new JSONHelper<Playlist>();
				mItems = helper.parseJSONArray(array, new Playlist());
			}
		}
		
	}
	
	public List<Playlist> getItems() {
		return mItems;
	}

}
