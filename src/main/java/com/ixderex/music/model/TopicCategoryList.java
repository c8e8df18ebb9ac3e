/*
 * Holds the topic categories of a response. Once the inherited header check reports no early stop,
 * each element of the response.docs array is parsed as a TopicCategory through JSONHelper.
 * calculateMemSize adds up every category's size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicCategoryList extends BaseObject {
    
    List<TopicCategory> mItems;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (TopicCategory item : mItems) {
                total += item.calculateMemSize();
            }
        }
        return total;
    }

    public List<TopicCategory> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // Called without first checking for responseHeader; a true result ends parsing and mItems
        // stays null.
        if (parserResponseHeader(jsonObject)) {
            return;
        }
        JSONObject item = null;
        if (jsonObject.has("response")) {
            item = jsonObject.optJSONObject("response");
            // docs is read as an array; a present but non-array docs yields null from
            // optJSONArray, which is passed to JSONHelper.
            if (item.has("docs")) {
                JSONArray jsonArray = item.optJSONArray("docs");
                JSONHelper<TopicCategory> helper = new JSONHelper<TopicCategory>();
                mItems = helper.parseJSONArray(jsonArray, new TopicCategory());
            }
        }
    }

}
