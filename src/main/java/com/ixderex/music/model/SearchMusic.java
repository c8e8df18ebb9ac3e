/*
 * Maps one track from a search result onto the Music fields. Artist and album IDs and names may
 * come either as a single string or as a JSON array, and arrays are joined into one
 * comma-separated string. It then sets a fixed list of four bitrate codes and a lyric link keyed
 * by the track ID. A JSONException from reading an array element is caught and printed, and any
 * fields set before it keep their values.
 */
package com.ixderex.music.model;

import java.util.ArrayList;

import com.ixderex.utils.TextUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMusic extends Music {

    @Override
    protected void parse(JSONObject jsonObject) {
        try {
            mId = jsonObject.optString("ItemID");
            mTitle = jsonObject.optString("Name");
            // The integer Rating is stored in bitrate as text; a missing value becomes "0".
            bitrate = String.valueOf(jsonObject.optInt("Rating"));
            mExclusivity = jsonObject.optInt("Exclusivity");
            JSONObject jsonObj = jsonObject.optJSONObject("Attribute");
            if (jsonObj != null) {
                mArea = jsonObj.optString("label");
                mDescription = jsonObj.optString("Description");
                mFileDuration = jsonObj.optString("Duration");
            }
            // For any other type, including an absent key, mArtistId keeps its previous value.
            Object jo = jsonObject.opt("ArtistID");
            if (jo instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) jo;
                StringBuilder mArtistSb = new StringBuilder();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // Each entry is followed by a comma, so ["12","34"] builds "12,34," before
                    // TextUtil.dropTrailingComma is applied to the builder.
                    mArtistSb.append(jsonArray.getString(i)).append(",");
                }
                TextUtil.dropTrailingComma(mArtistSb);
                mArtistId = mArtistSb.toString();
            } else if (jo instanceof String) {
                mArtistId = String.valueOf(jo);
            }
            // Artist转为拼接起来
            jo = jsonObject.opt("ArtistName");
            if (jo instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) jo;
                StringBuilder mArtistSb = new StringBuilder();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    mArtistSb.append(jsonArray.getString(i)).append(",");
                }
                TextUtil.dropTrailingComma(mArtistSb);
                mArtist = mArtistSb.toString();
            } else if (jo instanceof String) {
                mArtist = String.valueOf(jo);
            }

            jo = jsonObject.opt("AlbumID");
            if (jo instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) jo;
                StringBuilder mAlbumIdSb = new StringBuilder();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    mAlbumIdSb.append(jsonArray.getString(i)).append(",");
                }
                TextUtil.dropTrailingComma(mAlbumIdSb);
                mAlbumId = mAlbumIdSb.toString();
            } else if (jo instanceof String) {
                mAlbumId = String.valueOf(jo);
            }
            // mAlbumNo copies the album ID after any array join, so both hold the same string.
            mAlbumNo = mAlbumId;// albumid不替换

            jo = jsonObject.opt("AlbumName");

            if (jo instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) jo;
                StringBuilder mAlbumSb = new StringBuilder();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    mAlbumSb.append(jsonArray.getString(i)).append(",");
                }
                TextUtil.dropTrailingComma(mAlbumSb);
                mAlbumTitle = mAlbumSb.toString();
            } else if (jo instanceof String) {
                mAlbumTitle = String.valueOf(jo);
            }

            // A new list is made on every parse, so earlier bitrate entries are dropped.
            bitrates = new ArrayList<String>();
            bitrates.add("MP3-128K-FTD");
            bitrates.add("MP3-192K-FTD");
            bitrates.add("MP3-256K-FTD");
            bitrates.add("MP3-320K-FTD");

            // The track ID is appended without encoding, and a missing ItemID leaves the itemid
            // parameter empty.
            mLrcLink = "http://api.music.example/ContentServiceWS/ContentFileInfo/getLyricURL"
                    + "?subitemtype=LRC-LRC&itemid=" + mId;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
