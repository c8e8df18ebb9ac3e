/*
 * Holds one station entry of a playlist, with its id, title, tag, description, counters and two
 * picture paths, all read by parse from a single JSON object. calculateMemSize estimates its size
 * as the total characters of its strings plus 4 for each of the five int fields.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class PlaylistItems extends BaseObject {
	

	/**
	 * The 320x320 and 600x600 names are passed to getImagePath to fill mPic_300 and mPic_w300.
	 */
	private static final String JPG_NXN_PLAYLIST = "JPG-NXN-STATION";
	private static final String JPG_320X320_PLAYLIST = "JPG-320X320-STATION";
	private static final String JPG_600X600_PLAYLIST = "JPG-600X600-STATION";
	
	private int mLikeCount;
	/**
	 * Taken from the entry's categoryID and replaceable through setListId.
	 */
	private String mListid;
	private int mListenum;
	private int mCollectnum;
	private String mTitle;
	private String mPic_300;
	private String mTag;
	private String mPic_w300;
	private String mDescription;
	private int mWidth;
	private int mHeight;
	private String mLibraryID;

	@Override
	public long calculateMemSize() {
		long size = 0;

		// The five ints add 20; title "Jazz" and id "12" with every other string empty give 20 + 4
		// + 2 = 26.
		size += mListid == null ? 0 : mListid.length();
		size += 4; // mListenum
		size += 4; // mCollectnum
		size += 4; // likecount
		size += mTitle == null ? 0 : mTitle.length();
		size += mPic_300 == null ? 0 : mPic_300.length();
		size += mTag == null ? 0 : mTag.length();
		size += mPic_w300 == null ? 0 : mPic_w300.length();
		size += 4; // mWidth
		size += 4; // mHeight
		size += mDescription == null ? 0 : mDescription.length();
		size += mLibraryID == null ? 0 : mLibraryID.length();
		
		return size;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
		// Only opt methods read the keys, so missing string keys become "" and missing int keys 0.
		mListid = jsonObject.optString("categoryID");
		mTitle = jsonObject.optString("name");
		mLibraryID = jsonObject.optString("libraryID");
		mPic_300 = getImagePath(jsonObject, JPG_320X320_PLAYLIST);
		mPic_w300 = getImagePath(jsonObject, JPG_600X600_PLAYLIST);
		mTag = jsonObject.optString("tag");
		// Width and height are not read from JSON; parse resets both to 0.
		mWidth = 0;
		mHeight = 0;
		mListenum = jsonObject.optInt("listenCount");
		// The collect count is read from the key "favorivateCount" as spelled.
		mCollectnum = jsonObject.optInt("favorivateCount");
		mLikeCount = jsonObject.optInt("likeCount");
		mDescription = jsonObject.optString("description");
		
	}
	
	// getter
	public String getListid() {
		return mListid;
	}
	public int getListenum() {
		return mListenum;
	}
	public int getCollectnum() {
		return mCollectnum;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getPic_300() {
		return mPic_300;
	}
	public String getTag() {
		return mTag;
	}
	public String getPic_w300() {
		return mPic_w300;
	}
	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	public String getDescription() {
		return mDescription;
	}
	
	public int getLikeCount() {
		return mLikeCount;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public void setPic_w300(String pic_w300) {
		mPic_w300 = pic_w300;
	}
	
	
	public String getmLibraryID() {
		return mLibraryID;
	}
	public void setListId(String listId) {
		mListid = listId;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mListid=" + mListid 
				+ ", mListenum=" + mListenum + ", mCollectnum=" + mCollectnum
				+ ", mTitle=" + mTitle + ", mPic_300=" + mPic_300 + ", mTag="
				+ mTag + ", mPic_w300=" + mPic_w300 + ", mWidth=" + mWidth 
				+ ", mHeight=" + mHeight
				+ "]";
	}
	
}
