/*
 * Holds a track search reply: the query, the numFound count as text, the tracks parsed from
 * response.docs with SearchMusic, and an optional artist and album parsed from their own objects
 * in the response. calculateMemSize adds the string lengths to the nested estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult extends BaseObject {
	public String mQuery;
	public List<Music> mItems;
	public String mCount;
	public Artist mArtist;
	public Album mAlbum;
	public String mRsWords;

	/**
	 * mItems starts as an empty list so addItem works before parse; a parse that reaches docs
	 * replaces it.
	 */
	public SearchResult(String query) {
		mQuery = query;
		mItems = new ArrayList<Music>();
	}

	public void addItem(Music m) {
		mItems.add(m);
	}

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}
		try {
			// A missing response or docs throws JSONException, which is caught and printed; mCount
			// stays set if only docs failed.
			JSONObject response = json.getJSONObject("response");
			mCount = response.optString("numFound");
			JSONArray jsonArrayItems = response.getJSONArray("docs");
			mItems = new JSONHelper<Music>().parseJSONArray(jsonArrayItems,
					new SearchMusic());
			if (response.optJSONObject("artist") != null) {
				mArtist = new Artist();
				JSONObject jsonObject = response.optJSONObject("artist");
				// The artist is passed to its parse as JSON text, while the album below is passed
				// as a JSONObject.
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

	@Override
	public long calculateMemSize() {
		long result = 0;

		result += ((null == mQuery) ? 0 : mQuery.length());
		result += ((null == mRsWords) ? 0 : mRsWords.length());
		result += ((null == mArtist) ? 0 : mArtist.calculateMemSize());
		result += ((null == mAlbum) ? 0 : mAlbum.calculateMemSize());
		result += ((null == mCount) ? 0 : mCount.length());
		if (!CollectionUtil.isEmpty(mItems)) {
			for (Music m : mItems) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}

		return result;
	}

	public List<Music> getItems() {
		return mItems;
	}
}
