/*
 * Parses a genre-style category whose docs hold a "nodeLists" array, with each element parsed as a
 * HotKeyword. Unlike FocusList, it does no type filtering here, and mItems stays null until a
 * parse finds "nodeLists". parse stops early when parserResponseHeader returns true; otherwise it
 * reads the category fields from docs, or from the outer object when docs is not an object.
 * calculateMemSize follows the fields and adds each non-null HotKeyword's estimate, which in turn
 * includes its items.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotKeywordList extends BaseObject {
    
    private int mId;
    private String mCode;
    private String mType;
    private String mName;
    private String mDescription;
    private String mPic;
    private int mTotal;//items count
    private int mHavemore;
    
    private static final String JPG_NXN_HOTKEYWORD = "JPG-NXN-GENRE";
    private static final String JPG_320X320_HOTKEYWORD = "JPG-320X320-GENRE";
    private static final String JPG_600X600_HOTKEYWORD = "JPG-600X600-GENRE";
    
    /**
     * No initial list, so getItems returns null until "nodeLists" is parsed.
     */
    private List<HotKeyword> mItems;
    
	@Override
	public long calculateMemSize() {
		long size = 0;
	    // This 4 counts mId, and the two 4s below count mTotal and mHavemore, so with nothing else
	    // set the size is 12.
	    size += 4;
	    size += (mCode == null ? 0 : mCode.length());
        size += (mType == null ? 0 : mType.length());
        size += (mName == null ? 0 : mName.length());
        size += (mDescription == null ? 0 : mDescription.length());
        size += (mPic == null ? 0 : mPic.length());
        size += 4;
        size += 4;
        if (!CollectionUtil.isEmpty(mItems)) {
        	for (HotKeyword item : mItems) {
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
	
	public List<HotKeyword> getItems() {
		return mItems;
	}


	public String getName() {
		return mName;
	}

	public String getPic() {
		return mPic;
	}

	public int getTotal() {
		return mTotal;
	}
	
	public String getType() {
		return mType;
	}

	@Override
    protected void parse(JSONObject root) {
		
        // When the header check returns true, every field keeps its previous value.
        if (root.has("responseHeader") && parserResponseHeader(root)) {
            return;
        }
        
        if (root.has("response")) {
            JSONObject response = root.optJSONObject("response");
            // "response" must hold an object, because has is called on it directly.
            if (response.has("docs")) {
                JSONObject docs = response.optJSONObject("docs");
                // optJSONObject gives null for a non-object value, and instanceof is false for
                // null, so root then stays the outer object.
                if (docs instanceof JSONObject) {
                    root = docs;
                    if (root.has("nodeLists")) {
                        JSONArray kvs = root.optJSONArray("nodeLists");
                        JSONHelper<HotKeyword> helper = new JSONHelper<HotKeyword>();
                        // Entries are not run through validate here; each HotKeyword filters its
                        // own items while parsing.
                        mItems = helper.parseJSONArray(kvs, new HotKeyword());
                    }
                }
            }
        }
        
        // Missing keys give 0 or an empty string.
        mId = root.optInt("categoryID");
        mCode = root.optString("categoryCode");
        mType = root.optString("categoryType");
        mName = root.optString("name");
    	mDescription = root.optString("description");
    	mPic = getImagePath(root, JPG_NXN_HOTKEYWORD);
    	mTotal = root.optInt("total");
    	mHavemore = root.optInt("havemore");
    }
	
}
