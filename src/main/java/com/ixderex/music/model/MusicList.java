/*
 * Builds a list of Music entries from JSON replies of several shapes and keeps a song count beside
 * it. parse checks the response header when one is present, finds the song array, hands it to
 * JSONHelper and stores the result through setItems; calculateMemSize then sums the items' own
 * estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 歌曲列表,用于传输或保存歌曲列表
 */
public class MusicList extends BaseObject {
	
	/** 
	 * 歌单类型 
	 */
	private String  mType;
	
	/**
	 * 列表里的歌曲总数
	 */
	public int      mCount;

	/**
	 * 歌曲元素列表
	 */
	public List<Music> mItems;

	@Override
	public long calculateMemSize() {
		long size = 0;

		size += mType == null ? 0 : mType.length();
		
		// Counts 4 for mCount while mType adds its length; null entries in mItems add nothing.
		size += 4; // int
		if (!CollectionUtil.isEmpty(mItems)) {
			for (Music item : mItems) {
				if (item != null) {
					size += item.calculateMemSize();
				}
			}
		}

		return size;
	}
	
	public int getCount() {
		return mCount;
	}

	public List<Music> getItems() {
		return mItems;
	}

	@Override
	protected void parse(JSONObject jsonObject) {
	
		if (jsonObject.has("responseHeader")) {
			boolean success = parserResponseHeader(jsonObject);
			if(success){
				return;
			}
		}
		
		List<Music> musicList=null;
		JSONArray array =null;
		
		if(jsonObject.has("response")){
			JSONObject responseObject=jsonObject.optJSONObject("response");
			if (responseObject.has("docs")) {

			
				// docs may be the song array itself or an object wrapping it; in the object case
				// playlistItems is tried first, then items, then stationItems, and if none is
				// present array stays null.
				Object docsObject = responseObject.opt("docs");				
				if (docsObject instanceof JSONArray) {
					array = (JSONArray) docsObject;
				} else if (docsObject instanceof JSONObject) {
					JSONObject object = (JSONObject) docsObject;
				
				
					if (object.has("playlistItems")) {
						array = object.optJSONArray("playlistItems");
					} else if (object.has("items")) {
						array = object.optJSONArray("items");
					} else if (object.has("stationItems")) {
						array = object.optJSONArray("stationItems");
					}
				}
				
				//解析得到歌曲列表
				JSONHelper<Music> helper = new JSONHelper<Music>();
				musicList = helper.parseJSONArray(array, new Music());
				
			}
		}
		
		// A top-level favourite_list replaces whatever list the response branch produced.
		if (jsonObject.has("favourite_list")) {
			array = jsonObject.optJSONArray("favourite_list");
			JSONHelper<Music> helper = new JSONHelper<Music>();
			musicList = helper.parseJSONArray(array, new Music());
		}

		
		// mCount is not read from the JSON, so it only takes the list size while still zero or
		// negative; with mCount 0 and three parsed songs it becomes 3, while a positive count set
		// beforehand stays.
		if (mCount <= 0 && !CollectionUtil.isEmpty(musicList)) {
			mCount = musicList.size();
		}
		
		setItems(musicList);
	}

	/**
	 * Appends to the list mItems already holds; no list is created here, so one must have been set
	 * first.
	 */
	public void addItem(Music music) {
		mItems.add(music);
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public void setItems(List<Music> musicList) {
		this.mItems=musicList;
	}

	@Override
	public String toString() {
		return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription 
				+ ", mItems=" + mItems + "]";
	}

}
