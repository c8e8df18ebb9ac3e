/*
 * Holds one chart entry: bill id, name and two flags kept as raw strings, read from a JSON object
 * with no response-header check. TopLists parses each entry of its bill_list into one of these,
 * and calculateMemSize sums the lengths of the four strings.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class TopList extends BaseObject {
    
    public String mBillId;
    public String mName;
    public String mInCata;
    public String mIsArtist;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        // Null fields add 0; for example bill id "2" and name "Hot" with the rest null give 4.
        total += (mBillId == null ? 0 : mBillId.length());
        total += (mName == null ? 0 : mName.length());
        total += (mInCata == null ? 0 : mInCata.length());
        total += (mIsArtist == null ? 0 : mIsArtist.length());
        return total;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // All four values stay strings and missing keys give empty strings, so in_cata and
        // is_artist are not converted to numbers or booleans.
        mBillId = jsonObject.optString("bill_id");
        mName = jsonObject.optString("name");
        mInCata = jsonObject.optString("in_cata");
        mIsArtist = jsonObject.optString("is_artist");
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TopList [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", mBillId=");
        builder.append(mBillId);
        builder.append(", mName=");
        builder.append(mName);
        builder.append(", mInCata=");
        builder.append(mInCata);
        builder.append(", mIsArtist=");
        builder.append(mIsArtist);
        builder.append("]");
        return builder.toString();
    }
    
}
