/*
 * Parses artists from response.docs, which may be a bare array or an object holding an artists
 * array, and records the item count as the string mNum. getTotalCount turns that string back into
 * an int, and calculateMemSize sums the artists' estimates over a base of 4.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 艺人列表
 *
 */
public class ArtistList extends BaseObject {

    private String mNum;
    private List<Artist> mItems;
    
    @Override
    protected void parse(JSONObject json) {
        // Everything below runs only when parserResponseHeader returns false.
        if (!parserResponseHeader(json)) {
            if (json.has("response")) {
                JSONObject jResponse = json.optJSONObject("response");
                if (jResponse.has("docs")) {
                    Object object = jResponse.opt("docs");
                    if (object instanceof JSONArray) {
                        JSONArray docs = (JSONArray) object;
                        // Each array element is parsed with a fresh Artist prototype.
                        mItems = new JSONHelper<Artist>().parseJSONArray(docs, new Artist());
                    } else if (object instanceof JSONObject) {
                        JSONObject docs = (JSONObject) object;
                        if (docs.has("artists")) {
                            JSONArray artists = docs.optJSONArray("artists");
                            mItems = new JSONHelper<Artist>().parseJSONArray(artists, new Artist());
                        }
                    }
                    if (!CollectionUtil.isEmpty(mItems)) {
                        // Set only for a non-empty list, so otherwise mNum keeps its previous
                        // value, null on a new object, and getTotalCount returns 0.
                        mNum = String.valueOf(mItems.size());
                    }
                }
            }
        }
    }

    public List<Artist> getItems() {
        return mItems;
    }

    /**
     * 返回艺人列表总数
     * @return 艺人列表总数
     */
    public int getTotalCount() {
        int count = 0;
        // For example, three parsed artists give mNum "3" and a count of 3; a non-numeric mNum is
        // printed as an exception and yields 0.
        if (!TextUtil.isEmpty(mNum)) {
            try {
                count = Integer.parseInt(mNum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
           
        }
        
        return count;
    }
    
    public void setItems(List<Artist> items) {
        mItems = items;
    }
    
    public void addItem(Artist item) {
        mItems.add(item);
    }

    @Override
    public long calculateMemSize() {
        // The base of 4 is always counted, so an empty or null list estimates 4.
        long size = 4;
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Artist item : mItems) {
                if (null != item) {
                    size += item.calculateMemSize();
                }
            }
        }
        
        return size;
    }

    @Override
    public String toString() {
        return "ArtistList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mNum=" + mNum + ", mItems=" + mItems
                + "]";
    }
    
}
