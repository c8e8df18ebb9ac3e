/*
 * Holds a list of playlists and its size, parsed from either of two JSON shapes: an array under
 * response.docs or an array under favourite_list. Each entry goes through JSONHelper with a
 * Songlist instance, and count is set from the resulting list size.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SonglistList extends BaseObject {

    public int count;
    public List<Songlist> songlists = new ArrayList<Songlist>();
    
    @Override
    public long calculateMemSize() {
        // Always 0; the playlists are not counted.
        return 0;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        if (jsonObject.has("responseHeader")) {
            if (parserResponseHeader(jsonObject)) {
                return;
            }
        }
        if (jsonObject.has("response")) {
            JSONObject objResponse = jsonObject.optJSONObject("response");
            // docs is used only when it is an array; an object or missing value leaves songlists
            // as the empty list it starts with.
            Object object = objResponse.opt("docs");
            if (object instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)object;
                JSONHelper<Songlist> helper = new JSONHelper<Songlist>();
                songlists = helper.parseJSONArray(jsonArray, new Songlist());
                // A null helper result gives count 0; otherwise count equals the list size, for
                // example 3 entries give 3.
                count = songlists == null ? 0 : songlists.size();
            }
        }
        // Checked after response, so when both keys exist the favourite_list result replaces the
        // response one.
        if (jsonObject.has("favourite_list")) {
            JSONArray jsonArray = jsonObject.optJSONArray("favourite_list");
            JSONHelper<Songlist> helper = new JSONHelper<Songlist>();
            songlists = helper.parseJSONArray(jsonArray, new Songlist());
            count = songlists == null ? 0 : songlists.size();
        }
    }

    public int getCount() {
        return count;
    }

    public List<Songlist> getSonglists() {
        return songlists;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SonglistList [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", count=");
        builder.append(count);
        builder.append(", songlists=");
        builder.append(songlists);
        return builder.toString();
    }

}
