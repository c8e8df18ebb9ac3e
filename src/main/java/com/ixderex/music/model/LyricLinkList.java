/*
 * Holds one page of lyric-link search results: the query, the total and rn_num from the pages
 * object, and the lrcys_list array, which JSONHelper parses into LyricLink items using a LyricLink
 * prototype. calculateMemSize adds the lengths of the three strings to each non-null item's own
 * size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LyricLinkList extends BaseObject
{

    public String mQuery;

    public String mTotal;

    public String mRnNum;

    public List<LyricLink> mItems;

    @Override
    public long calculateMemSize()
    {
        long mem = 0;

        mem += mQuery != null ? mQuery.length() : 0;
        mem += mTotal != null ? mTotal.length() : 0;
        mem += mRnNum != null ? mRnNum.length() : 0;

        if (! CollectionUtil.isEmpty(mItems)) {
            for (LyricLink ld : mItems) {
                if (ld != null) {
                    mem += ld.calculateMemSize();
                }
            }
        }

        return mem;
    }

    public List<LyricLink> getItems()
    {
        return mItems;
    }

    @Override
    protected void parse(JSONObject json)
    {
        mQuery = json.optString("query");
        JSONObject pages = json.optJSONObject("pages");
        if (pages != null)
        {
            // Without a pages object, mTotal and mRnNum keep their earlier values.
            mTotal = pages.optString("total");
            mRnNum = pages.optString("rn_num");
        }

        JSONArray items = json.optJSONArray("lrcys_list");

        JSONHelper<LyricLink> helper = new JSONHelper<LyricLink>();

        setItems(helper.parseJSONArray(items, new LyricLink()));
    }

    public void setItems(List<LyricLink> items)
    {
        this.mItems = items;
    }

    public void addItem(LyricLink item)
    {
        // Adds straight to mItems, so parse or setItems must have set a list first.
        mItems.add(item);
    }
}
