/*
 * Parses a search reply the same way as SearchResult, but with no query, and the docs array is
 * handed to JSONHelper with a plain Music instance instead of SearchMusic.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultByName extends SearchResult {

	/**
	 * Passes a null query, which calculateMemSize counts as 0.
	 */
	public SearchResultByName() {
		super(null);
	}

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}
		try {
			JSONObject response = json.getJSONObject("response");
			mCount = response.optString("numFound");
			JSONArray jsonArrayItems = response.getJSONArray("docs");
			mItems = new JSONHelper<Music>().parseJSONArray(jsonArrayItems,
					new Music());
			if (response.optJSONObject("artist") != null) {
				mArtist = new Artist();
				JSONObject jsonObject = response.optJSONObject("artist");
				mArtist.parse(jsonObject.toString());
			}
			if (response.optJSONObject("album") != null) {
				mAlbum = new Album();
				JSONObject jsonObject = response.optJSONObject("album");
				mAlbum.parse(jsonObject);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
