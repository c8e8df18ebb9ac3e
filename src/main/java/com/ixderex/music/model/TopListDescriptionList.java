/*
 * Holds one chart category and its stations. parse handles two shapes: a full response whose
 * response.docs object carries a stations array plus the category fields, or a bare category
 * object, as ToplistCategoryList passes for each element of its docs array. The category fields
 * are read last from whichever object is current, so the stations and the category details come
 * from the same docs object. calculateMemSize adds the string lengths and then each station's
 * size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopListDescriptionList extends BaseObject {
    
    private static final String JPG_NXN_TOPLIST = "JPG-NXN-STATION";
    private static final String JPG_600X600_TOPLIST = "JPG-600X600-STATION";
    private static final String JPG_320X320_TOPLIST = "JPG-320X320-STATION";
    
    public String mId;
    public String mTitle;
    public String mCode;
    public String mType;
    public String mDescription;
    public String mPic;
    public List<TopListDescription> mItems;
    
    @Override
    public long calculateMemSize() {
        // Null strings add 0 and null stations are skipped; for example title "Top" and code "ab"
        // with no stations give 5.
        long total = 0;
        total += (mId == null ? 0 : mId.length());
        total += (mTitle == null ? 0 : mTitle.length());
        total += (mCode == null ? 0 : mCode.length());
        total += (mType == null ? 0 : mType.length());
        total += (mDescription == null ? 0 : mDescription.length());
        total += (mPic == null ? 0 : mPic.length());
        if (!CollectionUtil.isEmpty(mItems)) {
            for (TopListDescription item : mItems) {
                if (item != null) {
                    total += item.calculateMemSize();
                }
            }
        }
        return total;
    }
    
    public void addItem(TopListDescription item) {
        // mItems is null until parse, setItems or the first addItem assigns it.
        if (mItems == null) {
            mItems = new ArrayList<TopListDescription>();
        }
        mItems.add(item);
    }

    public List<TopListDescription> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // Called without first checking for responseHeader; when it returns true nothing is parsed
        // and every field keeps its value.
        if (parserResponseHeader(jsonObject)) {
            return;
        }
        JSONObject objResponse = null;
        if (jsonObject.has("response")) {
            objResponse = jsonObject.optJSONObject("response");
            if (objResponse != null) {
                Object object = objResponse.opt("docs");
                if (object instanceof JSONObject) {
                    // Rebinding jsonObject to docs makes the field reads below use docs; if docs
                    // is absent or not an object, they read the outer object instead.
                    jsonObject = (JSONObject)object;
                    if (jsonObject.has("stations")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("stations");
                        JSONHelper<TopListDescription> helper = new JSONHelper<TopListDescription>();
                        // Each station is parsed by TopListDescription.parse; a missing stations
                        // key leaves mItems unchanged.
                        mItems = helper.parseJSONArray(jsonArray, new TopListDescription());
                    }
                }
            }
        }
        // A missing categoryID gives "0", and missing string keys give empty strings.
        mId = jsonObject.optInt("categoryID") + "";
        mTitle = jsonObject.optString("name");
        mCode = jsonObject.optString("categoryCode");
        mType = jsonObject.optString("categoryType");
        mDescription = jsonObject.optString("description");
        // Only the 600x600 key is used for the picture.
        mPic = getImagePath(jsonObject, JPG_600X600_TOPLIST);
    }
    
    public void setItems(List<TopListDescription> items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TopListDescriptionList [mItems=");
        builder.append(mItems);
        builder.append("]");
        return builder.toString();
    }

}
