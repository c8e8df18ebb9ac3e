/*
 * Parses the docs array of a response into FocusCategory objects through JSONHelper, after the
 * shared response-header check. Its size is the sum of the categories' sizes.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FocusCategoryList extends BaseObject {

    /**
     * 从docs中解析出的分类列表
     */
    List<FocusCategory> mItems;

    @Override
    public long calculateMemSize() {
        if (!CollectionUtil.isEmpty(mItems)) {
            long mem = 0;
            for (FocusCategory focusCategory : mItems) {
                mem += focusCategory.calculateMemSize();
            }
            return mem;
        }
        return 0;
    }

    public List<FocusCategory> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject json) {
        JSONArray docs;
        JSONObject response;
        // Unlike in FocusCategory, the check runs unconditionally; a missing responseHeader
        // returns false, so parsing continues.
        if (parserResponseHeader(json)) {
            return;
        }
        if (json.has("response")) {
            response = json.optJSONObject("response");
            if (response.has("docs")) {
                // optJSONArray gives null when docs is an object rather than an array, and that
                // null is passed on to the helper.
                docs = response.optJSONArray("docs");
                JSONHelper<FocusCategory> helper = new JSONHelper<FocusCategory>();
                FocusCategory instance = new FocusCategory();
                mItems = helper.parseJSONArray(docs, instance);
            }
        }
    }

}
