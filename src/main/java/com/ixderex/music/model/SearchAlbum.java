/*
 * Maps one album from a search result, whose fields use capitalised keys, onto the Album fields.
 * The description and the 600, 240 and 1000 pixel cover URLs come from the nested Attribute object
 * and are left untouched when it is absent.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;

import org.json.JSONObject;

public class SearchAlbum extends Album {

	@Override
	protected void parse(JSONObject jsonObject) {
		mAlbumId = jsonObject.optString("AlbumID");
		mTitle = jsonObject.optString("Name");
		mPublishTime = jsonObject.optString("ReleaseDate");
		JSONObject jsonObj = jsonObject.optJSONObject("Attribute");
		if (jsonObj != null) {
			mDescription = jsonObj.optString("Description");
			mPicBig = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-600X600-ALBUM"));
			mPicSmall = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-240X240-ALBUM"));
			mPic1000 = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-1000X1000-ALBUM"));
		}
	}

}
