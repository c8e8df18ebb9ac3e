/*
 * Holds one shared music item read from a JSON response. parse lets the inherited response-header
 * check end parsing early. Otherwise it copies the text fields from response.docs and resolves
 * three album image paths, one per size key. calculateMemSize sums the character lengths of the
 * eight string fields as a rough size, isValid reports whether an item id was read, and toString
 * prints the error state and all fields for logging.
 */
package com.ixderex.music.model;

import com.ixderex.utils.TextUtil;

import org.json.JSONObject;

public class ShareMusic extends BaseObject {
    
    /**
     * Size keys passed to the inherited getImagePath, largest to smallest; each one fills one of
     * the three picture fields.
     */
    private static final String JPG_1000X1000_ALBUM = "JPG-1000X1000-ALBUM";
    private static final String JPG_600X600_ALBUM = "JPG-600X600-ALBUM";
    private static final String JPG_320X320_ALBUM = "JPG-320X320-ALBUM";
    
    public String mItemId;
    public String mPicPremium;
    public String mPicBig;
    public String mPicSmall;
    public String mName;
    public String mDescription;
    public String mItemUrl;
    public String mPlayerUrl;
    
    @Override
    public long calculateMemSize() {
        // Counts characters, not bytes, and a null field adds 0; for example mItemId "123" and
        // mName "Song" with the rest null gives 3 + 4 = 7.
        long total = 0;
        total += (mItemId == null ? 0 : mItemId.length());
        total += (mPicPremium == null ? 0 : mPicPremium.length());
        total += (mPicBig == null ? 0 : mPicBig.length());
        total += (mPicSmall == null ? 0 : mPicSmall.length());
        total += (mName == null ? 0 : mName.length());
        total += (mDescription == null ? 0 : mDescription.length());
        total += (mItemUrl == null ? 0 : mItemUrl.length());
        total += (mPlayerUrl == null ? 0 : mPlayerUrl.length());
        return total;
    }

    /**
     * Zero and negative ids are rejected; for example 0 gives false and 1 gives true.
     */
    public static boolean isValidId(long id) {
        return id > 0;
    }

    public boolean isValid() {
        // Validity rests on the item id alone; parse leaves it null when response or docs is
        // absent.
        return !TextUtil.isEmpty(mItemId);
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // The header check runs only when the key is present; a true result ends parsing with
        // every field left as it was.
        if (jsonObject.has("responseHeader")) {
            if (parserResponseHeader(jsonObject)) {
                return;
            }
        }
        // A missing or non-object response or docs returns early, leaving all fields unchanged, so
        // a fresh object stays invalid.
        JSONObject response = jsonObject.optJSONObject("response");
        if (response == null) {
            return;
        }
        JSONObject docs = response.optJSONObject("docs");
        if (docs == null) {
            return;
        }
        // optString yields an empty string for a missing key, so once docs exists these fields
        // become empty rather than null.
        mItemId = docs.optString("itemID");
        mName = docs.optString("name");
        mDescription = docs.optString("description");
        mItemUrl = docs.optString("itemURL");
        mPlayerUrl = docs.optString("playerURL");

        mPicPremium = getImagePath(docs, JPG_1000X1000_ALBUM);
        mPicBig = getImagePath(docs, JPG_600X600_ALBUM);
        mPicSmall = getImagePath(docs, JPG_320X320_ALBUM);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Music [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        // The item id is printed under the label mSongId.
        builder.append(", mSongId=");
        builder.append(mItemId);
        builder.append(", mPicPremium=");
        builder.append(mPicPremium);
        builder.append(", mPicBig=");
        builder.append(mPicBig);
        builder.append(", mPicSmall=");
        builder.append(mPicSmall);
        builder.append(", name=");
        builder.append(mName);
        builder.append(", description=");
        builder.append(mDescription);
        builder.append(", itemUrl=");
        builder.append(mItemUrl);
        builder.append(", playerUrl=");
        builder.append(mPlayerUrl);
        builder.append("]");
        return builder.toString();
    }

}
