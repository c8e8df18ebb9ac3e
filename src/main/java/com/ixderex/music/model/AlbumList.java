/*
 * Parses a page of albums from a response whose docs is either an object carrying total, havemore
 * and an albums array, or a bare array of albums. The parsed items set mCount, and
 * calculateMemSize sums the albums' estimates on top of a fixed base.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 专辑列表
 *
 */
public class AlbumList extends BaseObject {

    private int mCount;
    private int mTotal;
    private int mHavemore;
    private List<Album> mItems;
    
    @Override
    protected void parse(JSONObject json) {
        
        // A response key is required; a responseHeader is checked only when present, and a true
        // result from parserResponseHeader skips all parsing.
        if ((!json.has("responseHeader") || !parserResponseHeader(json)) && json.has("response")) {
            JSONObject jResponse = json.optJSONObject("response");
            if (jResponse.has("docs")) {
                Object object = jResponse.opt("docs");
                if (object instanceof JSONObject) {
                    JSONObject docs = (JSONObject) object;
                    
                    mTotal = docs.optInt("total");
                    mHavemore = docs.optInt("havemore");
                    if (docs.has("albums")) {
                        JSONArray albums = docs.optJSONArray("albums");
                        JSONHelper<Album> helper = new JSONHelper<Album>();
                        mItems = helper.parseJSONArray(albums, new Album());
                    }
                } else if (object instanceof JSONArray) {
                    JSONArray list = (JSONArray) object;
                    JSONHelper<Album> helper = new JSONHelper<Album>();
                    mItems = helper.parseJSONArray(list, new Album());
                }
                
                if (!CollectionUtil.isEmpty(mItems)) {
                    // mCount is left unchanged when no items were parsed, so it holds the parsed
                    // size only for a non-empty list.
                    mCount = mItems.size();
                }
            }
        }
    }
    
    @Override
    public long calculateMemSize() {
        long size = 4;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Album item : mItems) {
                if (null != item) {
                    size += item.calculateMemSize();
                }
            }
            
            // The extra 4 + 4 is added only when items exist. For example, two albums estimated at
            // 9 each give 4 + 18 + 8 = 30, while an empty list gives 4.
            size = size + 4 + 4;
        }
        
        return size;
    }

    @Override
    public String toString() {
        return "AlbumList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mCount=" + mCount + ", mTotal="
                + mTotal + ", mHavemore=" + mHavemore + ", mItems=" + mItems
                + "]";
    }

    public int getCount() {
        return mCount;
    }
    
    public void setCount(int count) {
        mCount = count;
    }

    public int getTotal() {
        return mTotal;
    }

    public int getHavemore() {
        return mHavemore;
    }

    public List<Album> getItems() {
        return mItems;
    }

    public void setItems(List<Album> items) {
        mItems = items;
    }

    public void addItem(Album item) {
        mItems.add(item);
    }
}
