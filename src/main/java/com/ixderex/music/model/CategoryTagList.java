/*
 * Parses the tage_list array of a tag response into CategoryTag objects through JSONHelper, after
 * an error_code check on the SNS path. Its memory size is the sum over the non-null tags.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTagList extends BaseObject {

    private List<CategoryTag> mItems;

    @Override
    public long calculateMemSize() {
        if (mItems != null) {
            long mem = 0;
            for (CategoryTag item : mItems) {
                if (item != null) {
                    mem += item.calculateMemSize();
                }
            }
            return mem;
        }
        // Returns 0 when nothing was parsed.
        return 0;
    }

    public List<CategoryTag> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject json) {
        if (parserSNSResponseHeader(json)) {
            return;
        }

        try {
            // getJSONArray throws when tage_list is absent, and the catch leaves mItems null.
            JSONArray array = json.getJSONArray("tage_list");
            JSONHelper<CategoryTag> helper = new JSONHelper<CategoryTag>();
            CategoryTag instance = new CategoryTag();
            mItems = helper.parseJSONArray(array, instance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
