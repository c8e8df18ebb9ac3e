/*
 * Holds one entry of a featured list, parsed from a JSON object. parse turns the contentType
 * string into a numeric type through getType, copies the text fields and resolves three image
 * paths through getImagePath. When an "item" key is present, it also parses a nested Music.
 * validate accepts only types 1 to 5, so an unrecognized contentType makes the entry invalid, and
 * FocusList uses validate to drop such entries. calculateMemSize adds up string lengths, counts 4
 * for the type and adds the nested Music's own estimate.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class FocusItem extends BaseObject {
    
	public Music mItem;
	public String mImageUrl;
    public String mImageUrl_320;//320x320
    public String mImageUrl_600;//600x600
    public String mTitle;//name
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
     * Compares against each CT_ constant in turn and returns 0 when none matches. The argument
     * must be non-null; parse passes an optString result, which is empty rather than null for a
     * missing key, so a missing key also gives 0.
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
     * The range is inclusive, 1 to 5; for example, contentType "CT_VIDEO" maps to 0 in getType and
     * fails here.
     */
    public boolean validate() {
    	if (mType < FOCUS_IMAGE_TYPE_ARTIST || mType > FOCUS_IMAGE_TYPE_SONGLIST) {
    		return false;
    	}
    	return true;
    }
	@Override
	public long calculateMemSize() {
	    // The estimate is in characters, and null strings add nothing: a title "Hits", a code "42"
	    // and everything else null gives 4 + 4 + 2 = 10.
	    long size = 0; 
	    size += (mImageUrl == null ? 0 : mImageUrl.length());
	    size += (mDescription == null ? 0 : mDescription.length());
	    size += 4;//type
	    size += (mTitle == null ? 0 : mTitle.length());
	    size += (mCode == null ? 0 : mCode.length());
	    size += (mImageUrl_320 == null ? 0 : mImageUrl_320.length());
	    size += (mImageUrl_600 == null ? 0 : mImageUrl_600.length());
	    if (mItem != null) {
	    	size += mItem.calculateMemSize();
	    }
		return size;
	}
    @Override
    protected void parse(JSONObject root) {
        mType = getType(root.optString("contentType"));
        mDescription = root.optString("description");
        // The ID is read as an int and then turned into text, so a missing or non-numeric
        // contentID becomes "0".
        mCode = String.valueOf(root.optInt("contentID"));
        mTitle = root.optString("name");
        mImageUrl = getImagePath(root, JPG_NXN_KV);
        mImageUrl_320 = getImagePath(root, JPG_320X320_KV);
        mImageUrl_600 = getImagePath(root, JPG_600X600_KV);
        // mItem stays null unless the key exists, and calculateMemSize checks for that.
        if (root.has("item")) {
        	JSONObject itemObject = root.optJSONObject("item");
        	mItem = new Music();
        	mItem.parse(itemObject);
        }
        
    }
    
	@Override
	public String toString() {
		// The text leaves out the 320 and 600 image paths and the nested item.
		return "FocusthisData [mImageUrl=" + mImageUrl + ", mTitle" + mTitle + ", mDescription="
				+ mDescription + ", mType=" + mType + ", mCode=" + mCode + "]";
	}
	

   


}
