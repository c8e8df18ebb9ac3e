/*
 * Holds the chart categories of a response. Once the inherited header check reports no early stop,
 * each element of the response.docs array is parsed as a TopListDescriptionList through
 * JSONHelper. Each element is a bare category object, so that class reads its fields from the
 * element directly. calculateMemSize adds up every category's size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToplistCategoryList extends BaseObject {
    
    List<TopListDescriptionList> mItems;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (TopListDescriptionList item : mItems) {
                total += item.calculateMemSize();
            }
        }
        return total;
    }

    public List<TopListDescriptionList> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // Called without first checking for responseHeader; a true result ends parsing and mItems
        // stays null.
        if (parserResponseHeader(jsonObject)) {
            return;
        }
        if (jsonObject.has("response")) {
            JSONObject item = jsonObject.optJSONObject("response");
            if (item.has("docs")) {
                // A docs value that is not an array yields null from optJSONArray, which is passed
                // to JSONHelper as is.
                JSONArray jsonArray = item.optJSONArray("docs");
                JSONHelper<TopListDescriptionList> helper = new JSONHelper<TopListDescriptionList>();
                mItems = helper.parseJSONArray(jsonArray, new TopListDescriptionList());
            }
        }
    }

}
