/*
 * Holds one radio station's playlist: its name, description, category ID, track count, three cover
 * image paths and the Music entries. parse takes either a full reply whose response.docs object
 * holds the station, or a bare station object, and reads every field from whichever object it ends
 * on. Getters and setters expose the fields. calculateMemSize sums the string lengths, 4 for the
 * track count and each track's estimate.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServRadio extends BaseObject {
    private String mStatus;
    private String mChName;
    private String mChSname;
    private String mPlaylistID;
    private List<Music> mItems;
    private int mTotalSong;
    private String mPicBig;
    private String mPicSmall;
    private String mPicKV;

    /**
     * These image keys use the GENRE suffix and are looked up in the station object through
     * getImagePath.
     */
    private static final String JPG_600X600_SERVRADIO = "JPG-600X600-GENRE";
    private static final String JPG_320X320_SERVRADIO = "JPG-320X320-GENRE";
    private static final String JPG_NXN_SERVRADIO = "JPG-NXN-GENRE";

    @Override
    protected void parse(JSONObject json) {

        JSONObject jsonObject = json;

        // The header is only checked when the key is present, so bare station objects skip it.
        if (json.has("responseHeader")) {
            if (parserResponseHeader(json)) {
                return;
            }
        }

        if (json.has("response")) {
            JSONObject response = json.optJSONObject("response");

            if (response != null) {
                // Only an object under docs is used; any other docs value leaves the outer json as
                // the source.
                if (response.opt("docs") instanceof JSONObject) {
                        jsonObject = response.optJSONObject("docs");
                }
            }
        }

        // mStatus is set to "0" on every parse that gets past the header check, whatever the reply
        // holds.
        mStatus = "0";
        mChName = jsonObject.optString("name");
        mChSname = jsonObject.optString("description");
        // categoryID is read as an int, so a missing value gives "0".
        mPlaylistID = String.valueOf(jsonObject.optInt("categoryID"));
        mTotalSong = jsonObject.optInt("total");
        mPicSmall = getImagePath(jsonObject, JPG_320X320_SERVRADIO);
        mPicBig = getImagePath(jsonObject, JPG_600X600_SERVRADIO);
        mPicKV = getImagePath(jsonObject, JPG_NXN_SERVRADIO);

        // Without stationItems, mItems keeps its previous value, which is null for a new instance.
        if (jsonObject.has("stationItems")) {
            JSONArray jsonArrayItems = jsonObject.optJSONArray("stationItems");
            mItems = new JSONHelper<Music>().parseJSONArray(jsonArrayItems,
                    new Music());
        }
    }

    // getters and setters
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * ch_name in these accessor names maps to mChName, and ch_sname maps to mChSname, which parse
     * fills from description.
     */
    public String getCh_name() {
        return mChName;
    }

    public void setCh_name(String ch_name) {
        this.mChName = ch_name;
    }

    public String getCh_sname() {
        return mChSname;
    }

    public void setCh_sname(String ch_sname) {
        this.mChSname = ch_sname;
    }

    public String getPlaylistID() {
        return mPlaylistID;
    }

    public void setPlaylistID(String mPlaylistID) {
        this.mPlaylistID = mPlaylistID;
    }

    public List<Music> getItems() {
        return mItems;
    }

    public void setItems(List<Music> items) {
        this.mItems = items;
    }

    public int getTotalSong() {
        return mTotalSong;
    }

    public void setTotalSong(int totalSong) {
        this.mTotalSong = totalSong;
    }

    public String getPicBig() {
        return mPicBig;
    }

    public String getPicSmall() {
        return mPicSmall;
    }

    public String getPicKV() {
        return mPicKV;
    }

    @Override
    public String toString() {
        return "MusicList [mErrorCode=" + mErrorCode + ", mErrorDescription="
                + mErrorDescription + ", mStatus=" + mStatus + ", mChName="
                + mChName + ", mChSname=" + mChSname + ", mItems=" + mItems
                + "]";
    }

    @Override
    public long calculateMemSize() {
        long result = 0;

        result += ((null == mStatus) ? 0 : mStatus.length());
        result += ((null == mChName) ? 0 : mChName.length());
        result += ((null == mChSname) ? 0 : mChSname.length());
        result += ((null == mPlaylistID) ? 0 : mPlaylistID.length());
        // This 4 accounts for mTotalSong.
        result += 4;
        result += ((null == mPicBig) ? 0 : mPicBig.length());
        result += ((null == mPicSmall) ? 0 : mPicSmall.length());
        result += ((null == mPicKV) ? 0 : mPicKV.length());
        if (!CollectionUtil.isEmpty(mItems)) {
            for (Music m : mItems) {
                if (null != m) {
                    result += m.calculateMemSize();
                }
            }
        }

        return result;
    }

}
