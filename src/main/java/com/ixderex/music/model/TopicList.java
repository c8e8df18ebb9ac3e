/*
 * Holds a category of station topics: id, title, total count and the topics themselves, parsed
 * from response.docs after the optional response-header check. Each entry of docs.stations is
 * parsed by Topic.parse through JSONHelper. The count is stored as text and converted to a number
 * on demand by getCount.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicList extends BaseObject {

    public String mId;
    public String mTitle;
    public String mCount;
    public List<Topic> mItems;

    @Override
    public long calculateMemSize() {
        long total = 0;
        // mId and mTitle are not counted, and null topics are skipped.
        total += (mCount == null ? 0 : mCount.length());
        if(!CollectionUtil.isEmpty(mItems)){
            for (Topic topic : mItems) {
                if (topic != null) {
                    total += topic.calculateMemSize();
                }
            }
        }
        return total;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TopicList [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", mTotalCount=");
        builder.append(mCount);
        builder.append(", mItems=");
        builder.append(mItems);
        builder.append("]");
        return builder.toString();
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        if (jsonObject.has("responseHeader")) {
            // A true result ends parsing with all fields unchanged.
            if (parserResponseHeader(jsonObject)) {
                return;
            }
        }
        JSONObject objResponse = null;
        if (jsonObject.has("response")) {
            objResponse = jsonObject.optJSONObject("response");
            if (objResponse.has("docs")) {
                JSONObject objDocs = objResponse.optJSONObject("docs");
                if (objDocs != null) {
                    // Numeric values are stored as strings; a missing categoryID or total gives
                    // "0".
                    mId = objDocs.optInt("categoryID") + "";
                    mTitle = objDocs.optString("name");
                    mCount = objDocs.optInt("total") + "";
                    // Without stations, mItems keeps its previous value.
                    if (objDocs.has("stations")) {
                        JSONArray jsonArray = objDocs.optJSONArray("stations");
                        JSONHelper<Topic> helper = new JSONHelper<Topic>();
                        mItems = helper.parseJSONArray(jsonArray, new Topic());
                    }
                }
            }
        }
    }

    public int getCount() {
        // A null or empty count gives 0; otherwise the text is parsed, for example "12" gives 12.
        // A count set by parse is always the text of an int, so it converts.
        return TextUtil.isEmpty(mCount) ? 0 : Integer.parseInt(mCount);
    }

    public List<Topic> getItems() {
        return mItems;
    }

    public void setItems(List<Topic> items) {
        this.mItems = items;
    }

    public void addItem(Topic item) {
        // mItems must already be set by parse or setItems, because no list is created here.
        mItems.add(item);
    }
    
}
