/*
 * Holds one sub-category node read directly from its JSON object, with no response unwrapping or
 * header check, and estimates its size from string lengths plus 4 for the int id.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

/**
 * 专辑分类节点信息
 */
public class AlbumNodelist extends BaseObject {

    private int mId;
    private String mPic;
    private String mType;
    private String mCode;
    private String mName;
    private String mDescription;
    
    public int getId() {
        return mId;
    }

    public String getPic() {
        return mPic;
    }

    public String getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    protected void parse(JSONObject json) {
        mId = json.optInt("categoryID");
        mCode = json.optString("categoryCode");
        mType = json.optString("categoryType");
        mName = json.optString("name");
        mDescription = json.optString("description");
       
        // As in AlbumCategory, the image path is requested with no size key.
        mPic = getImagePath(json, null);
    }

    @Override
    public long calculateMemSize() {
        // For example, name "Rock" and code "7" with the rest null give 4 + 1 + 4 = 9.
        return 4 + (null == mCode ? 0 : mCode.length()) + (null == mType ? 0 : mType.length())
                + (null == mName ? 0 : mName.length()) + (null == mDescription ? 0 : mDescription.length())
                + (null == mPic ? 0 : mPic.length());
    }
    
}
