/*
 * Parses a lyric response: when the header check lets it continue, it takes response.docs.content
 * as the text, and calculateMemSize counts its characters.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LrcFile extends BaseObject {
    private String mContent;


    @Override
    public long calculateMemSize() {
        long size = 0;
        size += (mContent == null ? 0 : mContent.length());
        return size;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    protected void parse(JSONObject root) {
        // The header check runs without first testing for "responseHeader"; a true result leaves
        // mContent unchanged.
        if (parserResponseHeader(root)) {
            return;
        }
        
        try {
            // getJSONObject throws when "response" or "docs" is missing or not an object; the
            // exception is printed and mContent keeps its previous value.
            mContent = root.getJSONObject("response").getJSONObject("docs").optString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setContent(String content) {
        this.mContent = content;
    }

    @Override
    public String toString() {
        return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + ", content=" + mContent + "]";
    }

}
