/*
 * Parses a category response into list fields plus FocusItem entries. parse first asks
 * parserResponseHeader whether to stop. Otherwise it goes into response.docs, builds items from
 * its "kvs" array through JSONHelper with a FocusItem prototype and prunes the ones whose validate
 * fails. It then reads the category fields from docs, or from the outer object when docs is not an
 * object. calculateMemSize follows the same fields and adds each non-null item's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusList extends BaseObject {
    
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
    private static final String JPG_NXN_FOCUS = "JPG-NXN-NODELIST";
    private static final String JPG_320X320_FOCUS = "JPG-320X320-NODELIST";
    private static final String JPG_600X600_FOCUS = "JPG-600X600-NODELIST";
    
    /**
     * The list starts empty so addItem works before any parse. parse and setItems replace it as a
     * whole, and setItems can store null, which is why validate and size check for null.
     */
    private List<FocusItem> mItems = new ArrayList<FocusItem>();
    
    /**
     * Removes entries in place through the iterator, which a for-each loop could not do without a
     * ConcurrentModificationException. Null entries are kept; only non-null items whose own
     * validate fails are dropped. The list must support removal.
     */
    private void validate(){
    	if (mItems != null) {
    		Iterator<FocusItem> iterator = mItems.iterator();
    		while (iterator.hasNext()) {
    			FocusItem item = iterator.next();
    			if (item != null && !item.validate()) {
    				iterator.remove();
    			}
    		}
    	}
    }
    
    /**
     * Appends without running validate, so entries added here are not filtered by type.
     */
    public void addItem(FocusItem item) {
    	mItems.add(item);
    }
	@Override
	public long calculateMemSize() {
		long size = 0;
	    // This 4 counts the int mId, and the three 4s below count mRank, mTotal and mHavemore.
	    // With every string null and no items the result is 16.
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
        	for (FocusItem item : mItems) {
        		// Null entries, which validate keeps, are skipped here.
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
	
	public List<FocusItem> getItems() {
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
		
        // When the header check returns true, parsing stops and every field keeps its previous
        // value.
        if (root.has("responseHeader") && parserResponseHeader(root)) {
            return;
        }
        
        if (root.has("response")) {
            JSONObject response = root.optJSONObject("response");
            if (response != null) {
                // docs is read with opt, so it may be of any type. Only a JSONObject replaces
                // root; otherwise the category fields below are read from the outer object and
                // come out as defaults.
                Object docs = response.opt("docs");
                if (docs instanceof JSONObject) {
                    root = (JSONObject) docs;
                    // Items are replaced only when "kvs" exists; otherwise mItems keeps its
                    // previous contents.
                    if (root.has("kvs")) {
                        JSONArray kvs = root.optJSONArray("kvs");
                        JSONHelper<FocusItem> helper = new JSONHelper<FocusItem>();
                        mItems = helper.parseJSONArray(kvs, new FocusItem());
                        validate();
                    }
                }
            }
        }
        
        
        // These reads run on every path past the header check. A missing key gives 0 for ints and
        // an empty string for text.
        mId = root.optInt("categoryID");
        mCode = root.optString("categoryCode");
        mType = root.optString("categoryType");
        mName = root.optString("name");
    	mDescription = root.optString("description");
    	mPic = getImagePath(root, JPG_NXN_FOCUS);
    	mRank = root.optInt("rank");
    	mTotal = root.optInt("total");
    	mHavemore = root.optInt("havemore");
    	mModifyDate = root.optString("modifydate");
    }
	
	public void setItems(List<FocusItem> items) {
		this.mItems = items;
	}
	
	/**
	 * Returns 0 when setItems has stored null.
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
