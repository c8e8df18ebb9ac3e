/*
 * Models a radio station and its track list. parse accepts a wrapped response, whose response.docs
 * object holds the station fields and a stationItems array of Music entries, or a bare station
 * object read from the top level. Either way the station fields are copied from the chosen object,
 * with the thumbnail taken from the 600x600 station image. calculateMemSize adds string lengths, 4
 * per int field and each track's own size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电台的数据结构
 */
public class Channel extends BaseObject {

    public String mName;

    public String mChannelId;

    public String mArtistId;

    public String mThumb;

    public String mMusicCount;

    /**
     * Stays null unless a docs object with stationItems was parsed or setItems was called.
     */
    public List<Music> mItems;

    public String mCode;

    public String mType;

    public String mDescription;

    public int mListenCount;

    public int mFavorivateCount;

    public int mLikeCount;

    public String mTag;

    public int mRank;

    public String mModifyDate;

    public int mHavemore;

    protected static final String JPG_600X600_STATION = "JPG-600X600-STATION";

    protected static final String JPG_NXN_STATION = "JPG-NXN-STATION";

    protected static final String JPG_320X320_STATION = "JPG-320X320-STATION";

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem = mem + (mName == null ? 0 : mName.length())
                + (mChannelId == null ? 0 : mChannelId.length())
                + (mArtistId == null ? 0 : mArtistId.length())
                + (mThumb == null ? 0 : mThumb.length())
                + (mMusicCount == null ? 0 : mMusicCount.length());

        // Each track is logged before its size is added, including null entries, which are
        // otherwise skipped.
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Music item : mItems) {
                LogUtil.d("caculateMemSize in Channel...music : " + item);
                if (item != null) {
                    mem = mem + item.calculateMemSize();
                }
            }
        }
        mem = mem + (mCode == null ? 0 : mCode.length()) + (mType == null ? 0 : mType.length())
                + 4 // favorivateCount
                + (mDescription == null ? 0 : mDescription.length())
                + 4 // listenCount
                + 4 // mLikeCount
                + 4 // mRank
                + (mTag == null ? 0 : mTag.length())
                + 4 // mHavemore
                + (mModifyDate == null ? 0 : mModifyDate.length())
                ;
        return mem;
    }

    public List<Music> getItems() {
        return mItems;
    }

    @Override
    protected void parse(JSONObject json) {
        // The header check runs only when a responseHeader exists, so bare station objects skip
        // it.
        if (json.has("responseHeader")) {
            if (parserResponseHeader(json)) {
                return;
            }
        }
        JSONArray musicListArray;
        JSONObject station = null;
        JSONObject response;
        if (json.has("response")) {
            response = json.optJSONObject("response");
            if (response.has("docs")) {
                Object docsValue = response.opt("docs");
                // docs must be an object; an array or any other value leaves station null, and the
                // top-level json is used instead.
                if (docsValue instanceof JSONObject) {
                    JSONObject docs = (JSONObject) docsValue;
                    if (docs.has("stationItems")) {
                        musicListArray = docs.optJSONArray("stationItems");
                        JSONHelper<Music> helper = new JSONHelper<Music>();
                        Music instance = new Music();
                        mItems = helper.parseJSONArray(musicListArray, instance);
                    }
                    // docs becomes the station source even without stationItems, in which case
                    // mItems keeps its earlier value.
                    station = docs;
                }
            }
        }
        if (station == null) {
            station = json;
        }
        // Set to "0" whatever the input contains.
        mArtistId = "0";
        mName = station.optString("name");
        // Numeric fields are read with optInt and turned into strings, so a missing categoryID or
        // total becomes "0".
        mChannelId = String.valueOf(station.optInt("categoryID"));
        mMusicCount = String.valueOf(station.optInt("total"));
        // Looks in the station object's imagePathMap and is null when that map is absent.
        mThumb = getImagePath(station, JPG_600X600_STATION);
        mCode = station.optString("categoryCode");
        mType = station.optString("categoryType");
        mDescription = station.optString("description");
        mFavorivateCount = station.optInt("favorivateCount");
        mListenCount = station.optInt("listenCount");
        mLikeCount = station.optInt("likeCount");
        mTag = station.optString("tag");
        mRank = station.optInt("rank");
        mModifyDate = station.optString("modifyDate");
    }

    public void setItems(List<Music> items) {
        this.mItems = items;
    }

    /**
     * Appends to the current list and requires mItems to be set already.
     */
    public void addItem(Music m) {
        mItems.add(m);
    }

    @Override
    public String toString() {
        return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + ", mName=" + mName + ", mChannelId=" + mChannelId + ", mArtistId=" + mArtistId
                + ", mThumb=" + mThumb + ", mCount=" + mMusicCount + ", mItems=" + mItems + "]";
    }
}
