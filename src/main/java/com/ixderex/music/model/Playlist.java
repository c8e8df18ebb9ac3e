/*
 * Represents one playlist category, optionally with its station entries, read from JSON. parse
 * accepts either a reply wrapped in response.docs or the category object itself: it checks the
 * header when present, parses docs.stations into PlaylistItems through JSONHelper, then reads the
 * category fields from docs, or from the top-level object when docs is not an object.
 * calculateMemSize adds string lengths, 4 per int field and each item's own estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playlist extends BaseObject {

	private static final String JPG_NXN_PLAYLIST = "JPG-NXN-STATION";
	private static final String JPG_320X320_PLAYLIST = "JPG-320X320-STATION";
	private static final String JPG_600X600_PLAYLIST = "JPG-600X600-STATION";
	
	private int mId;
	private String mCode;
	private String mType;
	private String mName;
	private String mDescription;
	private String mPic;
	private int mTotal;
	private int mHavemore;
	private List<PlaylistItems> mItems;

	@Override
	public long calculateMemSize() {
		long size = 0;

		// The three int fields add 12 in all; with code "01", name "Pop" and other strings empty
		// and no items the result is 12 + 2 + 3 = 17.
		size += 4; // mId
		size += mCode == null ? 0 : mCode.length(); // mCode
		size += mType == null ? 0 : mType.length();
		size += mName == null ? 0 : mName.length();
		size += mDescription == null ? 0 : mDescription.length();
		size += mPic == null ? 0 : mPic.length();
		size += 4; // mTotal
		size += 4; // mHavemore	
		
		if (!CollectionUtil.isEmpty(mItems)) {
			for (PlaylistItems item : mItems) {
				if (item != null) {
					size += item.calculateMemSize();
				}
			}
		}

		return size;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		
		if (jsonObject.has("responseHeader")) {
			boolean success = parserResponseHeader(jsonObject);
			if (success) {
				return;
			}
		}
		
		if (jsonObject.has("response")) {
			JSONObject responseObject = jsonObject.optJSONObject("response");
			if (responseObject != null) {
				Object docsObject = responseObject.opt("docs");
				if (docsObject instanceof JSONObject) {
					JSONObject docs = (JSONObject) docsObject;
				
					if (docs.has("stations")) {
						JSONArray array = docs.optJSONArray("stations");
						JSONHelper<PlaylistItems> helper = new JSONHelper<PlaylistItems>();
						mItems = helper.parseJSONArray(array, new PlaylistItems());
					}
					// Reassigning jsonObject makes the field reads below come from docs rather
					// than from the outer reply.
					jsonObject = docs;
				}
				
			}
		}
		
		// optInt and optString give 0 and "" for missing keys, so a category without categoryID
		// gets id 0.
		mId = jsonObject.optInt("categoryID");
		mCode = jsonObject.optString("categoryCode");
		mType = jsonObject.optString("categoryType");
		mName = jsonObject.optString("name");
		mDescription = jsonObject.optString("description");
		// Only the 600x600 name is used for the picture; it is passed with the object to the
		// inherited getImagePath.
		mPic = getImagePath(jsonObject, JPG_600X600_PLAYLIST);
		mTotal = jsonObject.optInt("total");
		mHavemore = jsonObject.optInt("havemore");
		
	}

	
	// getter
	public int getId() {
		return mId;
	}
	public String getCode() {
		return mCode;
	}
	public String getType() {
		return mType;
	}
	public String getName() {
		return mName;
	}
	public String getDescription() {
		return mDescription;
	}
	public int getTotal() {
		return mTotal;
	}
	public int getHavemore() {
		return mHavemore;
	}
	public List<PlaylistItems> getItems() {
		return mItems;
	}
	
	public String getPic() {
		return mPic;
	}
	
	/**
	 * Items, total and havemore can also be set by callers after parsing, replacing the parsed
	 * values.
	 */
	public void setItems(List<PlaylistItems> items) {
		mItems = items;
	}
	
	public void setTotal(int total) {
		mTotal = total;
	}

	public void setHavemore(int havemore) {
		mHavemore = havemore;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + "mTotal=" + mTotal  
				+ "mHavemore="+ mHavemore  
				+ ", mItems=" + mItems + "]";
	}


}
