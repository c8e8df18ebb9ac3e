/*
 * Parses an artist-image response into a picture URL, the artist name and the reported size
 * strings. parse stops early when the shared response-header check reports an error. Otherwise it
 * reads only the first entry of response.docs and picks the picture from the artist images. It
 * falls back to the album images when no artist URL comes out.
 */
package com.ixderex.music.model;

import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.TextUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Avatar extends BaseObject {

    public String mUrl;

    public String mAuthor;

    public String mHeight;

    public String mWidth;

    @Override
    public long calculateMemSize() {
        long mem = 0;
        mem = mem + (mUrl == null ? 0 : mUrl.length()) + (mAuthor == null ? 0 : mAuthor.length())
                + (mHeight == null ? 0 : mHeight.length())
                + (mWidth == null ? 0 : mWidth.length());
        return mem;
    }

    @Override
    protected void parse(JSONObject json) {
        if (parserResponseHeader(json)) {
            return;
        }
        JSONArray docs = null;
        JSONObject response = null;
        try {
            // getJSONObject throws when response is missing, and the catch below then leaves every
            // field unset.
            response = json.getJSONObject("response");
            docs = response.optJSONArray("docs");
            if (docs != null) {
                // Only the first doc is used; any further entries are ignored.
                JSONObject artistJSON = docs.optJSONObject(0);
                if (artistJSON != null) {
                    mAuthor = artistJSON.optString("Name");
                    JSONObject attribute = artistJSON.optJSONObject("Attribute");
                    if (attribute != null) {
                        mUrl = findArtistPic(attribute);
                        // Album pictures are the fallback. For example, an attribute holding only
                        // JPG-320X320-ALBUM yields that URL once the artist chain returns an empty
                        // one.
                        if (TextUtil.isEmpty(mUrl)) {
                            mUrl = findAlbumPic(attribute);
                        }
                        mWidth = attribute.optString("sizew");
                        mHeight = attribute.optString("sizeh");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private String findArtistPic(JSONObject json) {
        String url = null;
        // The chain tries the 600, then 320, then 240 artist sizes. optString returns an empty
        // string for a missing key, which is what the emptiness checks catch.
        url = json.optString("JPG-600X600-ARTIST");
        if (TextUtil.isEmpty(url))
            url = json.optString("JPG-320X320-ARTIST");
        if (TextUtil.isEmpty(url))
            url = json.optString("JPG-240X240-ARTIST");
        url = ImageUtil.createImageUrl(url);
        return url;
    }

    private String findAlbumPic(JSONObject json) {
        String url = null;
        url = json.optString("JPG-600X600-ALBUM");
        if (TextUtil.isEmpty(url))
            url = json.optString("JPG-320X320-ALBUM");
        if (TextUtil.isEmpty(url))
            url = json.optString("JPG-240X240-ALBUM");
        url = ImageUtil.createImageUrl(url);
        return url;
    }

    @Override
    public String toString() {
        return "Avatar [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription
                + ", mUrl=" + mUrl + ", mAuthor=" + mAuthor + ", mHeight=" + mHeight + ", mWidth="
                + mWidth + "]";
    }

}
