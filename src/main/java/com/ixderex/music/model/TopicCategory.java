/*
 * Holds one topic category read from a JSON object: numeric id, code, type, name, description and
 * picture, exposed through getters only. TopicCategoryList parses each element of its docs array
 * into one of these.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class TopicCategory extends BaseObject {

    private int mId;
    private String mCode;
    private String mType;
    private String mName;
    private String mDescription;
    private String mPic;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        // Counts 4 for the int id, then each string's length, with null strings adding 0; for
        // example code "ab" and name "Pop" give 4 + 2 + 3 = 9.
        total += 4;
        total += (mCode == null ? 0 : mCode.length());
        total += (mType == null ? 0 : mType.length());
        total += (mName == null ? 0 : mName.length());
        total += (mDescription == null ? 0 : mDescription.length());
        total += (mPic == null ? 0 : mPic.length());
        return total;
    }

    public int getId() {
        return mId;
    }

    public String getCode() {
        return mCode;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPic() {
        return mPic;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // A missing categoryID gives 0, and missing string keys give empty strings.
        mId = jsonObject.optInt("categoryID");
        mCode = jsonObject.optString("categoryCode");
        mType = jsonObject.optString("categoryType");
        mName = jsonObject.optString("name");
        mDescription = jsonObject.optString("description");
        // The size key is passed as null, so the choice of image is left to getImagePath.
        mPic = getImagePath(jsonObject, null);
    }

}
