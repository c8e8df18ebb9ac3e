/*
 * Holds one tag, an id and a name read as strings from a JSON object; calculateMemSize sums their
 * character lengths as a rough size.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class Tag extends BaseObject {
    
    public String mId;
    public String mName;
    
    @Override
    public long calculateMemSize() {
        long total = 0;
        // Null fields add 0; for example id "7" and name "Rock" give 5.
        total += (mId == null ? 0 : mId.length());
        total += (mName == null ? 0 : mName.length());
        return total;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // No response header is checked here; TagList passes each entry of its tage_list array to
        // this method, and missing keys give empty strings.
        mId = jsonObject.optString("id");
        mName = jsonObject.optString("name");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TagList [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", Id=");
        builder.append(mId);
        builder.append(", Name=");
        builder.append(mName);
        builder.append("]");
        return builder.toString();
    }
}
