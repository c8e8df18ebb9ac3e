/*
 * Parses the docs array of a response into AlbumCategory items and sums their memory estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专辑分类列表
 *
 */
public class AlbumCategoryList extends BaseObject {

    List<AlbumCategory> mItems;
    
    @Override
    protected void parse(JSONObject json) {
        // Items are set only when parserResponseHeader returns false and response.docs exists;
        // otherwise mItems keeps its previous value, possibly null.
        if (!parserResponseHeader(json)) {
            if (json.has("response")) {
                JSONObject jResponse = json.optJSONObject("response");
                if (jResponse.has("docs")) {
                    JSONArray docs = jResponse.optJSONArray("docs");
                    mItems = new JSONHelper<AlbumCategory>().parseJSONArray(docs, new AlbumCategory());
                }
            }
        }
    }
    
    public List<AlbumCategory> getItems() {
        return mItems;
    }

    @Override
    public long calculateMemSize() {
        // No fixed base is added, so an empty list estimates 0.
        long size = 0;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (AlbumCategory item : mItems) {
                size += item.calculateMemSize();
            }
        }
        
        return size;
    }

}
