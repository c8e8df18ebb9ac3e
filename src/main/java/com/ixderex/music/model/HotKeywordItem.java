/*
 * Holds one hot-keyword entry parsed from a JSON object. parse maps the contentType string to a
 * number in 1 to 5, or 0 when unknown, copies the description and ID, resolves one image path and,
 * when "item" is present, parses a nested Music into mItem. validate lets HotKeyword keep only
 * entries with a known type. calculateMemSize adds the string lengths, 4 for the type and the
 * nested Music's estimate.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class HotKeywordItem extends BaseObject {
    
	
    public String mImageUrl;
    public String mDescription;//description
    public int mType;//contenttype
    public String mCode;//contentid
    
    
    public static final int FOCUS_IMAGE_TYPE_ARTIST = 1;
    public static final int FOCUS_IMAGE_TYPE_ALBUM = 2;
    public static final int FOCUS_IMAGE_TYPE_TOPIC = 3;
    public static final int FOCUS_IMAGE_TYPE_MUSIC = 4;
    public static final int FOCUS_IMAGE_TYPE_SONGLIST = 5;
   
    
    private static final String CT_ARTIST = "CT_ARTIST";
    private static final String CT_ALBUM = "CT_ALBUM";
    private static final String CT_SUBJECT = "CT_SUBJECT";
    private static final String CT_SONG	= "CT_SONG";
    private static final String CT_SONGLIST	= "CT_SONGLIST";
    
    private static final String JPG_NXN_KV = "JPG-NXN-KV";
    private static final String JPG_320X320_KV = "JPG-320X320-KV";
    private static final String JPG_600X600_KV = "JPG-600X600-KV";
    
    /**
     * An unmatched string, including the empty string optString gives for a missing key, returns
     * 0. A null argument would throw, but parse never passes one.
     */
    private int getType(String type) {
    	if (type.equals(CT_ARTIST)) {
    		return FOCUS_IMAGE_TYPE_ARTIST;
    	}
    	if (type.equals(CT_ALBUM)) {
    		return FOCUS_IMAGE_TYPE_ALBUM;
    	}
    	if (type.equals(CT_SUBJECT)) {
    		return FOCUS_IMAGE_TYPE_TOPIC;
    	}
    	if (type.equals(CT_SONG)) {
    		return FOCUS_IMAGE_TYPE_MUSIC;
    	}
    	if (type.equals(CT_SONGLIST)) {
    		return FOCUS_IMAGE_TYPE_SONGLIST;
    	}
    	return 0;
    }
    
    /**
     * Both ends of the range 1 to 5 are valid; 0 from getType fails.
     */
    public boolean validate() {
    	if (mType < FOCUS_IMAGE_TYPE_ARTIST || mType > FOCUS_IMAGE_TYPE_SONGLIST) {
    		return false;
    	}
    	return true;
    }
	@Override
	public long calculateMemSize() {
	    // The size is in characters; with only mCode "7" set the result is 1 + 4 = 5.
	    long size = 0; 
	    size += (mImageUrl == null ? 0 : mImageUrl.length());
	    size += (mDescription == null ? 0 : mDescription.length());
	    size += 4;//type
	    size += (mCode == null ? 0 : mCode.length());
	    if (mItem != null) {
	    	size += mItem.calculateMemSize();
	    }
		return size;
	}
    @Override
    protected void parse(JSONObject root) {
        mType = getType(root.optString("contentType"));
        mDescription = root.optString("description");
        // A missing or non-numeric contentID becomes the text "0".
        mCode = String.valueOf(root.optInt("contentID"));
        mImageUrl = getImagePath(root, JPG_NXN_KV);
        // mItem is set only when the key exists, so it may stay null.
        if (root.has("item")) {
        	JSONObject itemObject = root.optJSONObject("item");
        	mItem = new Music();
        	mItem.parse(itemObject);
        }
        
    }
    
	@Override
	public String toString() {
		return "FocusthisData [mImageUrl=" + mImageUrl + ", mDescription="
				+ mDescription + ", mType=" + mType + ", mCode=" + mCode + "]";
	}

	/**
	 * The nested Music is set by parse and counted in calculateMemSize when not null.
	 */
	public Music mItem;
}
