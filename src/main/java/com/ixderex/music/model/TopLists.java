/*
 * Holds the chart entries read from a bill_list array, each parsed as a TopList through JSONHelper
 * and stored via setItems. calculateMemSize sums the sizes of the non-null entries. addItem
 * appends only to a list that parse or setItems has already set.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopLists extends BaseObject {
    
    public List<TopList> mItems;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (TopList topList : mItems) {
                if (topList != null) {
                    total += topList.calculateMemSize();
                }
            }
        }
        return total;
    }

    public void addItem(TopList item) {
        // Before parse or setItems, mItems is null and the item is dropped rather than a new list
        // being created.
        if (mItems != null) {
            mItems.add(item);
        }
    }
    
    public List<TopList> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // No response header is checked; optJSONArray gives null for a missing or non-array
        // bill_list, and that null is handed to JSONHelper as is.
        JSONArray jsonArray = jsonObject.optJSONArray("bill_list");
        JSONHelper<TopList> helper = new JSONHelper<TopList>();
        // Replaces whatever list was set before.
        setItems(helper.parseJSONArray(jsonArray, new TopList()));
    }

    public void setItems(List<TopList> items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TopLists [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", mItems=");
        builder.append(mItems);
        builder.append("]");
        return builder.toString();
    }
    
}
