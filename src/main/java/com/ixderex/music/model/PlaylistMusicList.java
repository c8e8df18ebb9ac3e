/*
 * Holds one playlist with its songs, read from a reply whose response.docs object carries the
 * playlist fields and a stationItems array. parse checks the response header first and returns
 * early when parserResponseHeader is true; otherwise it fills the fields and turns stationItems
 * into Music objects through JSONHelper. calculateMemSize adds 4 per int field, the string lengths
 * and each song's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistMusicList extends BaseObject {

	private static final String JPG_NXN_PLAYLIST = "JPG-NXN-STATION";
	private static final String JPG_320X320_PLAYLIST = "JPG-320X320-STATION";
	private static final String JPG_600X600_PLAYLIST = "JPG-600X600-STATION";
	
	private String mListid;
	private int mListenum;
	private int mCollectnum;
	private int mLikeCount;
	private String mTitle;
	private String mPic_300;
	private String mTag;
	private String mPic_w300;
	private int mWidth;
	/**
	 * parse sets this to null and there is no setter, so it stays null after parsing.
	 */
	private String mUrl;
	private String mDesc;
	private int mHeight;
	private List<Music> mItems;

	@Override
	public long calculateMemSize() {
		long size = 0;

		size += 4; // mListenum
		size += 4; // mCollectnum
		size += 4; // likecount
		size += 4; // mWidth
		size += 4; // mHeight
		// Title "Hits" and id "57" with no other strings and no songs give 20 + 4 + 2 = 26; mDesc
		// is left out in that case.
		size += mTitle == null ? 0 : mTitle.length();
		size += mListid == null ? 0 : mListid.length();
		size += mPic_300 == null ? 0 : mPic_300.length();
		size += mTag == null ? 0 : mTag.length();
		size += mPic_w300 == null ? 0 : mPic_w300.length();
		size += mUrl == null ? 0 : mUrl.length();
		
		if (!CollectionUtil.isEmpty(mItems)) {
			for(Music item : mItems) {
				if (item != null) {
					size += item.calculateMemSize();
				}
			}
			// 描述只在有歌曲时计入
			size += mDesc == null ? 0 : mDesc.length();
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
		
		try {
			// getJSONObject throws when response or docs is absent; the handler prints it and the
			// fields keep their previous values.
			JSONObject responseObject=jsonObject.getJSONObject("response");
			JSONObject docsObject = responseObject.getJSONObject("docs");
			// categoryID is read as an int and turned to text, so 57 becomes "57" and a missing ID
			// becomes "0".
			mListid = String.valueOf(docsObject.optInt("categoryID"));
			mTitle = docsObject.optString("name");
			
			mPic_300 = getImagePath(docsObject, JPG_320X320_PLAYLIST);
			mPic_w300 = getImagePath(docsObject, JPG_600X600_PLAYLIST);
			mUrl = null;
			mDesc = docsObject.optString("description");
			mTag = docsObject.optString("tag");
			mWidth = 0;
			mHeight = 0;
			mListenum = docsObject.optInt("listenCount");
			mCollectnum = docsObject.optInt("favorivateCount");
			mLikeCount = docsObject.optInt("likeCount");
	
			//歌曲条目
			JSONArray docsArray = docsObject.optJSONArray("stationItems");
			JSONHelper<Music> helper = new JSONHelper<Music>();
			mItems = helper.parseJSONArray(docsArray, new Music());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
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

	public String getUrl() {
		return mUrl;
	}

	public String getDesc() {
		return mDesc;
	}
	public int getHeight() {
		return mHeight;
	}
	public List<Music> getItems() {
		return mItems;
	}
	public int getLikeCount() {
		return mLikeCount;
	}
	

	public void setItems(List<Music> miTems) {
		mItems = miTems;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mListid=" + mListid 
				+ ", mListenum=" + mListenum + ", mCollectnum=" + mCollectnum
				+ ", mTitle=" + mTitle + ", mPic_300=" + mPic_300 + ", mTag="
				+ mTag + ", mPic_w300=" + mPic_w300 + ", mWidth=" + mWidth 
				+ ", mUrl=" + mUrl
				+ ", mItems=" + mItems + ", mHeight=" + mHeight
				+ "]";
	}
}
