/*
 * Holds one album parsed from JSON: ids, title, release date, track count, cover image paths, the
 * first publisher, the first artist and the parsed track list. parse takes the first element of
 * response.docs when that is a non-empty array and otherwise reads the given object directly, so
 * one class reads both a wrapped response and a bare album object. calculateMemSize adds the
 * string lengths, 4 for the int count and the tracks' own estimates.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Album extends BaseObject {

    protected static final String JPG_240X240_ALBUM = "JPG-240X240-ALBUM";
    protected static final String JPG_320X320_ALBUM = "JPG-320X320-ALBUM";
    protected static final String JPG_600X600_ALBUM = "JPG-600X600-ALBUM";
    protected static final String JPG_1000X1000_ALBUM = "JPG-1000X1000-ALBUM";
    
    public String mAlbumId;
    public String mArtistUid;
    public String mArtist;
    public String mTitle;
    public String mArtistId;
    public int mMusicCount;
    public String mDescription;
    public String mPublishTime;
    public String mPicSmall;
    public String mPicBig;
    public String mPic1000;
    public String mPublisher;
    public List<Music> mItems;
    
    @Override
    protected void parse(JSONObject json) {
        // The body runs only when there is no responseHeader or parserResponseHeader returns
        // false; a true result leaves every field unset.
        if (!json.has("responseHeader") || !parserResponseHeader(json)) {
            if (json.has("response")) {
                JSONObject jResponse = json.optJSONObject("response");
                if (jResponse.has("docs")) {
                    Object object = jResponse.opt("docs");
                    if (object instanceof JSONArray) {
                        JSONArray docs = (JSONArray) object;
                        // An empty docs array, or a docs value that is not an array, leaves json
                        // as the outer object, so the fields are read from it.
                        if (docs.length() > 0) {
                            json = docs.optJSONObject(0);
                        }
                    }
                }
            }
            
            mAlbumId = json.optString("albumID");
            if (null != mAlbumId) {
                mAlbumId = mAlbumId.trim();
            }
            mTitle = json.optString("name");
            mPublishTime = json.optString("releasedate");
            mMusicCount = json.optInt("totaltrack");
            mDescription = json.optString("description");
            
            mPicSmall = getImagePath(json, JPG_320X320_ALBUM);
            mPicBig = getImagePath(json, JPG_600X600_ALBUM);
            mPic1000 = getImagePath(json, JPG_1000X1000_ALBUM);
            
            JSONArray cpInfo = json.optJSONArray("cpInfo");
            if (null != cpInfo && cpInfo.length() > 0) {
                // Only the first cpInfo entry supplies the publisher; with a missing or empty
                // array, mPublisher keeps its earlier value.
                mPublisher = cpInfo.optJSONObject(0).optString("cpGroupName");
            }
            // mArtistUid is reset to empty on every parse, while the artist id and name come only
            // from the first artists entry.
            mArtistUid = "";
            JSONArray artistList = json.optJSONArray("artists");
            if (null != artistList && artistList.length() > 0) {
                JSONObject recommendItem = artistList.optJSONObject(0);
                mArtistId = recommendItem.optString("artistID");
                mArtist = recommendItem.optString("artistname");
            }
            if (json.has("songlist")) {
                JSONArray items = json.optJSONArray("songlist");
                JSONHelper<Music> helper = new JSONHelper<Music>();
                // Each songlist element is parsed with a fresh Music prototype; without a songlist
                // key, mItems keeps its previous value.
                mItems = helper.parseJSONArray(items, new Music());
            }
        }
    }
    
    @Override
    public long calculateMemSize() {
        // Each string counts its length and the int track count counts 4. For example, id "12" and
        // title "Abc" with every other string null give 2 + 3 + 4 = 9 before tracks are added.
        long size = (null == mAlbumId ? 0 : mAlbumId.length()) + (null == mArtistUid ? 0 : mArtistUid.length()) 
                + (null == mArtist ? 0 : mArtist.length())+ (null == mTitle ? 0 : mTitle.length())
                + (null == mArtistId ? 0 : mArtistId.length()) + 4 + (null == mDescription ? 0 : mDescription.length())
                + (null == mPublishTime ? 0 : mPublishTime.length()) + (null == mPicSmall ? 0 : mPicSmall.length())
                + (null == mPicBig ? 0 : mPicBig.length()) + (null == mPublisher ? 0 : mPublisher.length());
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Music music : mItems) {
                // Null tracks add nothing to the estimate.
                if (null != music) {
                    size += music.calculateMemSize();
                }
            }
        }
        
        return size;
    }

    @Override
    public String toString() {
        return "Album [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mAlbumId=" + mAlbumId
                + ", mArtistUid=" + mArtistUid + ", mArtist=" + mArtist
                + ", mTitle=" + mTitle + ", mArtistId=" + mArtistId
                + ", mMusicCount=" + mMusicCount + ", mDescription="
                + mDescription + ", mPublishTime=" + mPublishTime
                + ", mPicSmall=" + mPicSmall + ", mPicBig=" + mPicBig
                + ", mPublisher=" + mPublisher + ", mItems=" + mItems + "]";
    }

    public List<Music> getItems() {
        return mItems;
    }

    public void setItems(List<Music> items) {
        mItems = items;
    }

    public void addItem(Music item) {
        mItems.add(item);
    }
    
    /**
     * 返回专辑总曲目数
     * @return 专辑总曲目数
     */
    public int getTotalCount() {
        // Returns the totaltrack value read from JSON, not the size of mItems, so it can differ
        // from the number of parsed tracks.
        return mMusicCount;
    }
    
}
