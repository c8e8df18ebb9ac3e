/*
 * Reads the recommended tracks from response.docs.playlistItems into a list of Music and sums
 * their size estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendMusic extends BaseObject {

	private List<Music> mItems;

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}

		// getJSONObject throws when response or docs is absent or is not an object; the exception
		// is caught and printed, which leaves mItems null. A missing playlistItems array is handed
		// to JSONHelper as null.
		try {
			JSONArray jsonArrayItems = json.getJSONObject("response")
					.getJSONObject("docs").optJSONArray("playlistItems");

			mItems = new JSONHelper<Music>().parseJSONArray(jsonArrayItems,
					new Music());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public List<Music> getItems() {
		return mItems;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}

	@Override
	public long calculateMemSize() {
		long result = 0;

		if (!CollectionUtil.isEmpty(mItems)) {
			for (Music m : mItems) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}

		return result;
	}
}
