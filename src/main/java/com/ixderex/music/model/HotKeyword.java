/*
 * Parses one keyword category: list fields plus HotKeywordItem entries, in the same way FocusList
 * handles focus entries. parse stops if parserResponseHeader returns true. Otherwise it takes
 * response.docs as the new root, builds items from "kvs" through JSONHelper, removes entries whose
 * type is invalid, and reads the category fields from the new root. HotKeywordList creates one of
 * these for each element of its "nodeLists" array, and calculateMemSize is added to that list's
 * total.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotKeyword extends BaseObject {
    
    private int mId;
    private String mCode;
    private String mType;
    private String mName;
    private String mDescription;
    private String mPic;
    private int mRank;
    private int mTotal;//items count
    private int mHavemore;
    private String mModifyDate;
    private static final String JPG_NXN_HOTKEYWORD = "JPG-NXN-NODELIST";
    private static final String JPG_320X320_HOTKEYWORD = "JPG-320X320-NODELIST";
    private static final String JPG_600X600_HOTKEYWORD = "JPG-600X600-NODELIST";
    
    /**
     * The list starts empty so addItem works before parse. Parsing "kvs" replaces it, and setItems
     * may store null, which validate and size check for.
     */
    private List<HotKeywordItem> mItems = new ArrayList<HotKeywordItem>();
    
    /**
     * The iterator's remove deletes entries during the walk. Null entries are kept; only non-null
     * items with a type outside 1 to 5 are removed.
     */
    private void validate(){
    	if (mItems != null) {
    		Iterator<HotKeywordItem> iterator = mItems.iterator();
    		while (iterator.hasNext()) {
    			HotKeywordItem item = iterator.next();
    			if (item != null && !item.validate()) {
    				iterator.remove();
    			}
    		}
    	}
    }
    
    /**
     * Entries added here skip validate, so invalid types can stay in the list.
     */
    public void addItem(HotKeywordItem item) {
    	mItems.add(item);
    }
	@Override
	public long calculateMemSize() {
		long size = 0;
	    // This 4 counts mId, and the three later 4s count mRank, mTotal and mHavemore. With no
	    // strings and no items the sum is 16.
	    size += 4;
	    size += (mCode == null ? 0 : mCode.length());
        size += (mType == null ? 0 : mType.length());
        size += (mName == null ? 0 : mName.length());
        size += (mDescription == null ? 0 : mDescription.length());
        size += (mPic == null ? 0 : mPic.length());
        size += 4;
        size += 4;
        size += 4;
        size += (mModifyDate == null ? 0 : mModifyDate.length());
        if (!CollectionUtil.isEmpty(mItems)) {
        	for (HotKeywordItem item : mItems) {
        		// Null entries can survive validate, so they are skipped here.
        		if (item != null) {
        			size += item.calculateMemSize();
        		}
        	}
        }
		return size;
	}
    
	public String getCode() {
		return mCode;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getHavemore() {
		return mHavemore;
	}
	
	public int getId() {
		return mId;
	}
	
	public List<HotKeywordItem> getItems() {
		return mItems;
	}
	
	public String getModifyDate() {
		return mModifyDate;
	}


	public String getName() {
		return mName;
	}

	public String getPic() {
		return mPic;
	}

	public int getRank() {
		return mRank;
	}

	public int getTotal() {
		return mTotal;
	}
	
	public String getType() {
		return mType;
	}

	@Override
    protected void parse(JSONObject root) {
		
        // A true result from the header check ends parsing with all fields unchanged.
        if (root.has("responseHeader") && parserResponseHeader(root)) {
            return;
        }
        
        if (root.has("response")) {
            JSONObject response = root.optJSONObject("response");
            if (response != null) {
                // Only a JSONObject under "docs" moves root; an array or a missing value leaves
                // root as the outer object.
                Object docs = response.opt("docs");
                if (docs instanceof JSONObject) {
                    root = (JSONObject) docs;
                    // Without "kvs", the previous mItems is kept.
                    if (root.has("kvs")) {
                        JSONArray kvs = root.optJSONArray("kvs");
                        JSONHelper<HotKeywordItem> helper = new JSONHelper<HotKeywordItem>();
                        mItems = helper.parseJSONArray(kvs, new HotKeywordItem());
                        validate();
                    }
                }
            }
        }
        
        
        // These reads take the values from docs when it was an object; missing keys give 0 or an
        // empty string.
        mId = root.optInt("categoryID");
        mCode = root.optString("categoryCode");
        mType = root.optString("categoryType");
        mName = root.optString("name");
    	mDescription = root.optString("description");
    	mPic = getImagePath(root, JPG_NXN_HOTKEYWORD);
    	mRank = root.optInt("rank");
    	mTotal = root.optInt("total");
    	mHavemore = root.optInt("havemore");
    	mModifyDate = root.optString("modifydate");
    }
	
	public void setItems(List<HotKeywordItem> items) {
		this.mItems = items;
	}
	
	/**
	 * Counts null entries too, and returns 0 when the list itself is null.
	 */
	public int size(){
		return mItems == null ? 0 : mItems.size();
	}
	@Override
	public String toString() {
		return "TopicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mItems=" + mItems + "]";
	}
}
