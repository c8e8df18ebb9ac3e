/*
 * Holds one station topic: name, category code, description, modified time, three pictures, total
 * count and its songs. parse accepts either a full response, in which case the response.docs
 * object is used, or a bare station object, as TopicList passes for each entry of its stations
 * array. The fields are then read from whichever object is current. addMusic, setItems and
 * getMusicList let callers build or read the song list without parsing.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic extends BaseObject {

    /**
     * Size keys for getImagePath: the 320x320 key fills mPicSmall, the 600x600 key fills mPicture
     * and the NXN key fills mPic640.
     */
    protected static final String JPG_NXN_TOPIC = "JPG-NXN-STATION";
    protected static final String JPG_600X600_TOPIC = "JPG-600X600-STATION";
    protected static final String JPG_320X320_TOPIC = "JPG-320X320-STATION";
    
    public String mName;
    public String mPicture;
    public String mPicSmall;
    public String mPic640;
    public String mDescription;
    public int mItemCount;
    public String mCreateTime;
    public String mCode;
    public List<Music> mItems;

    @Override
    public long calculateMemSize() {
        // mPicSmall, mPic640 and mItemCount are not counted; null strings add 0 and null songs are
        // skipped.
        long total = 0;
        total += (mName == null ? 0 : mName.length());
        total += (mPicture == null ? 0 : mPicture.length());
        total += (mDescription == null ? 0 : mDescription.length());
        total += (mCreateTime == null ? 0 : mCreateTime.length());
        total += (mCode == null ? 0 : mCode.length());
        if(!CollectionUtil.isEmpty(mItems)){
            for (Music music : mItems) {
                if (music != null) {
                    total += music.calculateMemSize();
                }
            }
        }
        return total;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Topic [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        // Labels differ from the field names: mName prints as mAlbumName, mPicture as mAlbumPic,
        // mDescription as mDesc and mItems as mSongItems.
        builder.append(", mAlbumName=");
        builder.append(mName);
        builder.append(", mAlbumPic=");
        builder.append(mPicture);
        builder.append(", mDesc=");
        builder.append(mDescription);
        builder.append(", mCreateTime=");
        builder.append(mCreateTime);
        builder.append(", mCode=");
        builder.append(mCode);
        builder.append(", mSongItems=");
        builder.append(mItems);
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // The header check runs only when the key is present; a true result ends parsing with all
        // fields unchanged.
        if (jsonObject.has("responseHeader")) {
            if (parserResponseHeader(jsonObject)) {
                return;
            }
        }
        JSONObject objResponse = null;
        if (jsonObject.has("response")) {
            objResponse = jsonObject.optJSONObject("response");
            JSONObject objDocs;
            if (objResponse.has("docs")) {
                Object object = objResponse.opt("docs");
                if (object instanceof JSONObject) {
                    objDocs = (JSONObject)object;
                    // Rebinding makes the reads below use docs; if docs is missing or not an
                    // object they read the outer object, which is how a bare station object also
                    // parses.
                    jsonObject = objDocs;
                }
            }
        }
        mName = jsonObject.optString("name");
        // The numeric categoryID is stored as a string in mCode; a missing key gives "0".
        mCode = jsonObject.optInt("categoryID") + "";
        mDescription = jsonObject.optString("description");
        mCreateTime = jsonObject.optString("modifyDate");
        mPicSmall = getImagePath(jsonObject, JPG_320X320_TOPIC);
        mPicture = getImagePath(jsonObject, JPG_600X600_TOPIC);
        mPic640 = getImagePath(jsonObject, JPG_NXN_TOPIC);
        // The count comes from total and is read separately from the item list, so it need not
        // equal the number of parsed songs.
        mItemCount = jsonObject.optInt("total");
        // Without stationItems, mItems keeps its previous value.
        if (jsonObject.has("stationItems")) {
            JSONArray jsonArray = jsonObject.optJSONArray("stationItems");
            JSONHelper<Music> helper = new JSONHelper<Music>();
            mItems = helper.parseJSONArray(jsonArray, new Music());
        }
    }

    public void addMusic(Music item) {
        // The list is created on first use, so songs can be added before any parse.
        if (mItems == null) {
            mItems = new ArrayList<Music>();
        }
        mItems.add(item);
    }

    public List<Music> getMusicList() {
        return mItems;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setItems(List<Music> items) {
        this.mItems = items;
    }
}
