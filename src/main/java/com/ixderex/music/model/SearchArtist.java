/*
 * Maps one artist from a search result onto the Artist fields, reading the ID and name at the top
 * level and the rest from the nested Attribute object. The counts are kept as strings. Each
 * picture field is built with ImageUtil.createImageUrl from the image key of its size, and
 * mAvatarSmall and mAvatarMini both take the 240 pixel key.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;

import org.json.JSONObject;

public class SearchArtist extends Artist {

	@Override
	protected void parse(JSONObject jsonObject) {
		mArtistId = jsonObject.optString("ArtistID");
		mName = jsonObject.optString("Name");
		JSONObject jsonObj = jsonObject.optJSONObject("Attribute");
		if (jsonObj != null) {
			mIntro = jsonObj.optString("Description");
			mAlbumCount = jsonObj.optString("AlbumCount");
			mMusicCount = jsonObj.optString("ItemCount");
			mBirthday = jsonObj.optString("Birthday");
			mPic1000 = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-1000X1000-ARTIST"));
			mAvatarBig = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-600X600-ARTIST"));
			mAvatarMiddle = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-320X320-ARTIST"));
			mAvatarSmall = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-240X240-ARTIST"));
			mAvatarMini = ImageUtil.createImageUrl(jsonObj
					.optString("JPG-240X240-ARTIST"));
		}
	}

}
