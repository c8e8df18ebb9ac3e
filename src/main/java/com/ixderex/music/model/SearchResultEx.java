/*
 * Holds a combined search reply with separate lists of tracks, artists and albums. These are read
 * from the Items, Artists and Albums arrays of response.docs using SearchMusic, SearchArtist and
 * SearchAlbum. calculateMemSize adds the query and mRsWords lengths, 4 for each of the three count
 * fields, and the estimates of every non-null element.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultEx extends BaseObject {
	public String mQuery;
	public List<Music> mMusics;
	public List<Artist> mArtists;
	public List<Album> mAlbums;
	public String mRsWords;
	public int mMusicCount;
	public int mArtistCount;
	public int mAlbumCount;

	public SearchResultEx(String query) {
		mQuery = query;
	}

	@Override
	public long calculateMemSize() {
		long result = 0;

		result += ((null == mQuery) ? 0 : mQuery.length());
		result += ((null == mRsWords) ? 0 : mRsWords.length());
		// This 4 stands for mMusicCount; the same is added below for mArtistCount and mAlbumCount.
		result += 4;
		if (!CollectionUtil.isEmpty(mMusics)) {
			for (Music m : mMusics) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}
		result += 4;
		if (!CollectionUtil.isEmpty(mArtists)) {
			for (Artist m : mArtists) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}
		result += 4;
		if (!CollectionUtil.isEmpty(mAlbums)) {
			for (Album m : mAlbums) {
				if (null != m) {
					result += m.calculateMemSize();
				}
			}
		}

		return result;
	}

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}

		JSONObject response = json.optJSONObject("response");
		// A missing response or docs is replaced by an empty object, so each array read below
		// yields null rather than throwing.
		JSONObject docs = (null == response) ? null : response.optJSONObject("docs");
		if (null == docs) {
			docs = new JSONObject();
		}

		JSONArray items = docs.optJSONArray("Items");
		mMusics = new JSONHelper<Music>().parseJSONArray(items,
				new SearchMusic());

		JSONArray artists = docs.optJSONArray("Artists");
		mArtists = new JSONHelper<Artist>().parseJSONArray(artists,
				new SearchArtist());

		JSONArray albums = docs.optJSONArray("Albums");
		mAlbums = new JSONHelper<Album>().parseJSONArray(albums,
				new SearchAlbum());

	}
}
