/*
 * Holds the tags read from a tage_list array. Parsing proceeds only after the inherited SNS
 * response-header check reports no early stop, and each entry is parsed as a Tag through
 * JSONHelper. calculateMemSize adds up the sizes of the tags, while addItem, setItems and getItems
 * let callers build or replace the list directly.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mItems starts null and is set by parse, setItems or the first addItem.
 */
public class TagList extends BaseObject{
    
    private List<Tag> mItems;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        // A null or empty list gives 0, and null entries are skipped.
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Tag tag : mItems) {
                if (tag != null) {
                    total += tag.calculateMemSize();
                }
            }
        }
        return total;
    }

    public void addItem(Tag item) {
        if (mItems == null) {
            mItems = new ArrayList<Tag>();
        }
        mItems.add(item);
    }
    
    public List<Tag> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // This uses parserSNSResponseHeader and calls it unconditionally; the array is read only
        // when it returns false.
        if (!parserSNSResponseHeader(jsonObject)) {
            try {
                // getJSONArray throws when tage_list is absent or not an array; the catch then
                // prints the trace and mItems keeps its previous value.
                JSONArray jsonArray = jsonObject.getJSONArray("tage_list");
                JSONHelper<Tag> helper = new JSONHelper<Tag>();
                mItems = helper.parseJSONArray(jsonArray, new Tag());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setItems(List<Tag> items) {
        this.mItems = items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TagList [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", mItems=");
        builder.append(mItems);
        builder.append("]");
        return builder.toString();
    }
}
