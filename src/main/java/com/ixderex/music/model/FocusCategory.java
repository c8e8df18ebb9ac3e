/*
 * Models one category node and the FocusList entries beneath it. parse accepts a wrapped response,
 * whose response.docs object supplies the category fields and a nodeLists array. It also accepts a
 * bare object, such as one element of FocusCategoryList's docs array, which is read directly. The
 * picture comes from the JPG-NXN-GENRE entry of imagePathMap. calculateMemSize counts 4 per int
 * field, the string lengths and each list's size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusCategory extends BaseObject {

    private int mId;

    private int mTotal;

    private String mCode;

    private String mType;

    private String mName;

    private String mDescription;

    private int mHavemore;

    private String mPic;

    private List<FocusList> mItems;

    private static final String JPG_600X600_FOCUS = "JPG-600X600-GENRE";

    private static final String JPG_NXN_FOCUS = "JPG-NXN-GENRE";

    private static final String JPG_320X320_FOCUS = "JPG-320X320-GENRE";

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem = mem + 4 // mId
                + (mCode == null ? 0 : mCode.length()) + (mType == null ? 0 : mType.length())
                + (mName == null ? 0 : mName.length())// mName
                + (mDescription == null ? 0 : mDescription.length()) + (mPic == null ? 0
                : mPic.length())// mPic
                + 4 // mTotal
                + 4 // mHavemore
                ;

        if (!CollectionUtil.isEmpty(mItems)) {
            for (FocusList list : mItems) {
                if (list != null) {
                    mem = mem + list.calculateMemSize();
                }
            }
        }
        return mem;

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

    public List<FocusList> getItems() {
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
    protected void parse(JSONObject json) {
        JSONArray musicListArray;
        JSONObject nodelist = null;
        JSONObject response;
        if (json.has("responseHeader")) {
            // Only wrapped responses carry a responseHeader; bare elements skip the check.
            if (parserResponseHeader(json)) {
                return;
            }
        }
        if (json.has("response")) {
            response = json.optJSONObject("response");
            if (response.has("docs")) {
                // optJSONObject returns null when docs is not an object, which sends the field
                // reads back to the top-level json.
                nodelist = response.optJSONObject("docs");
                if (nodelist instanceof JSONObject) {
                    JSONObject docs = nodelist;
                    if (docs.has("nodeLists")) {
                        // mItems stays null when nodeLists is absent.
                        musicListArray = docs.optJSONArray("nodeLists");
                        JSONHelper<FocusList> helper = new JSONHelper<FocusList>();
                        FocusList instance = new FocusList();
                        mItems = helper.parseJSONArray(musicListArray, instance);
                    }
                }
            }
        }
        // For a bare element this is the usual path, so its fields are read from the element
        // itself.
        if (nodelist == null) {
            nodelist = json;
        }
        mId = nodelist.optInt("categoryID");
        mCode = nodelist.optString("categoryCode");
        mType = nodelist.optString("categoryType");
        mName = nodelist.optString("name");
        mDescription = nodelist.optString("description");
        // Null when the chosen object has no imagePathMap; a map without the key still passes a
        // null value through ImageUtil.createImageUrl.
        mPic = getImagePath(nodelist, JPG_NXN_FOCUS);
        mTotal = nodelist.optInt("total");
        // Missing numeric keys read as 0 through optInt.
        mHavemore = nodelist.optInt("havemore");
    }
}
