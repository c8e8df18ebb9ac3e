/*
 * Holds one artist parsed from JSON: area and country derived from region, name, description,
 * birthday, counts kept as strings, and avatar paths at several sizes. parse reads the first
 * element of response.docs when that is a non-empty array and otherwise the given object itself,
 * so it serves both a wrapped response and a bare artist entry. calculateMemSize adds up the
 * string lengths.
 */
package com.ixderex.music.model;

import com.ixderex.utils.RegionAndSexUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 艺人
 *
 */
public class Artist extends BaseObject {
    
    protected static final String JPG_240X240_ARTIST = "JPG-240X240-ARTIST";
    protected static final String JPG_320X320_ARTIST = "JPG-320X320-ARTIST";
    protected static final String JPG_600X600_ARTIST = "JPG-600X600-ARTIST";
    protected static final String JPG_1000X1000_ARTIST = "JPG-1000X1000-ARTIST";
    
    public String mUid;
    public String mName;
    public String mArea;
    public String mCountry;
    public String mArtistId;
    public String mAvatarBig;
    public String mAvatarMiddle;
    public String mAvatarSmall;
    public String mAvatarMini;
    public String mCompany;
    /**
     * Kept as the raw itemcount string rather than a number, as is mAlbumCount.
     */
    public String mMusicCount;
    public String mAlbumCount;
    public String mBirthday;
    public String mConstellation;
    public String mIntro;
    public String mHeight;
    public String mWeight;
    public String mBloodType;
    public String mPic1000;
    
    @Override
    protected void parse(JSONObject json) {
        // Parsing runs only when there is no responseHeader or parserResponseHeader returns false;
        // otherwise all fields stay unset.
        if (!json.has("responseHeader") || !parserResponseHeader(json)) {
            if (json.has("response")) {
                JSONObject jResponse = json.optJSONObject("response");
                if (jResponse.has("docs")) {
                    Object object = jResponse.opt("docs");
                    if (object instanceof JSONArray) {
                        JSONArray docs = (JSONArray) object;
                        // An empty docs array, or a docs value that is not an array, leaves json
                        // as the outer object.
                        if (docs.length() > 0) {
                            json = docs.optJSONObject(0);
                        }
                    }
                }
            }
            
            mArtistId = json.optString("artistID");
            // One region value feeds both RegionAndSexUtil lookups, so area and country come from
            // the same source field.
            String region = json.optString("region");
            mArea = RegionAndSexUtil.getRegionType(region);  //地区
            mCountry = RegionAndSexUtil.getCountry(region);  //国家
            mName = json.optString("name");
            mIntro = json.optString("description");
            mBirthday = json.optString("birthday");
            mMusicCount = json.optString("itemcount");//条目数
            mAlbumCount = json.optString("albumcount");//专辑数
            
            // The small and mini avatars request the same 240x240 key.
            mAvatarSmall = getImagePath(json, JPG_240X240_ARTIST);
            mAvatarMini = getImagePath(json, JPG_240X240_ARTIST);
            mAvatarMiddle = getImagePath(json, JPG_320X320_ARTIST);
            mAvatarBig = getImagePath(json, JPG_600X600_ARTIST);
            mPic1000 = getImagePath(json, JPG_1000X1000_ARTIST);
            
        }
    }
    
    @Override
    public long calculateMemSize() {
        // The estimate counts only string lengths, with no fixed part, since every field is a
        // String. For example, name "Ann" and artistId "42" with the rest null give 3 + 2 = 5.
        long size = (null == mUid ? 0 : mUid.length()) + (null == mName ? 0 : mName.length()) 
                + (null == mArea ? 0 : mArea.length()) + (null == mCountry ? 0 : mCountry.length())
                + (null == mArtistId ? 0 : mArtistId.length()) + (null == mAvatarBig ? 0 : mAvatarBig.length())
                + (null == mAvatarMiddle ? 0 : mAvatarMiddle.length()) + (null == mAvatarSmall ? 0 : mAvatarSmall.length())
                + (null == mAvatarMini ? 0 : mAvatarMini.length()) + (null == mCompany ? 0 : mCompany.length())
                + (null == mAlbumCount ? 0 : mAlbumCount.length()) + (null == mMusicCount ? 0 : mMusicCount.length())
                + (null == mBirthday ? 0 : mBirthday.length()) + (null == mPic1000 ? 0 : mPic1000.length())
                + (null == mConstellation ? 0 : mConstellation.length()) + (null == mIntro ? 0 : mIntro.length())
                + (null == mHeight ? 0 : mHeight.length()) + (null == mWeight ? 0 : mWeight.length()) 
                + (null == mBloodType ? 0 : mBloodType.length());
        
        return size;
    }

    @Override
    public String toString() {
        return "Artist [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mUid=" + mUid + ", mName=" + mName
                + ", mArea=" + mArea + ", mCountry=" + mCountry
                + ", mAvatarBig=" + mAvatarBig + ", mAvatarMiddle="
                + mAvatarMiddle + ", mAvatarSmall=" + mAvatarSmall
                + ", mAvatarMini=" + mAvatarMini + ", mCompany=" + mCompany
                + ", mAlbumCount=" + mAlbumCount + ", mMusicCount="
                + mMusicCount + ", mBirth=" + mBirthday + ", mConstellation="
                + mConstellation + ", mIntro=" + mIntro + ", mHeight="
                + mHeight + ", mWeight=" + mWeight + ", mBloodType="
                + mBloodType + ", mArtistId=" + mArtistId + "]";
    }

}
