/*
 * Holds one tag's id, name, number and category, read as strings from a single JSON object;
 * CategoryTagList hands a blank instance to JSONHelper for its elements.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class CategoryTag extends BaseObject {

    private String mId;

    private String mName;

    private String mNumber;

    private String mCategory;

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem = mem + (mId == null ? 0 : mId.length()) + (mName == null ? 0 : mName.length())
                + (mNumber == null ? 0 : mNumber.length())
                + (mCategory == null ? 0 : mCategory.length());
        return mem;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String Number() {
        return mNumber;
    }

    @Override
    protected void parse(JSONObject json) {
        // No header check is made, so element objects are read directly and missing keys become
        // empty strings.
        mId = json.optString("id");
        mName = json.optString("name");
        mNumber = json.optString("number");
        mCategory = json.optString("category");
    }
}
