/*
 * Splits an artist-by-area response into a top list and a map from initial letter, A to Z, to the
 * artists listed under that letter. Only letters whose array parses to a non-empty list get a map
 * entry, and calculateMemSize reports 0.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 艺人地区分类信息
 */
public class ArtistInArea extends BaseObject {

    private List<Artist> topArtistList = new ArrayList<Artist>();
    private Map<String, ArrayList<Artist>> charArtistMap = new HashMap<String, ArrayList<Artist>>();
    private String[] firstChars = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    public List<Artist> getTopArtistList() {
        return topArtistList;
    }

    public Map<String, ArrayList<Artist>> getCharArtistList() {
        return charArtistMap;
    }

    @Override
    public long calculateMemSize() {
        return 0;
    }

    @Override
    protected void parse(JSONObject json) {
        if (null != json) {
            // isNull is true for a missing key or a JSON null, and in that case topArtistList
            // keeps its empty default.
            if (!json.isNull("topList")) {
                JSONArray array = json.optJSONArray("topList");
                topArtistList = new JSONHelper<Artist>().parseJSONArray(array, new Artist());
            }

            if (!json.isNull("list")) {
                JSONObject jList = json.optJSONObject("list");
                // Only the 26 capital letters in firstChars are read from the list object, and
                // keys outside them are never looked at.
                for (int i = 0; i < firstChars.length; i++) {
                    JSONArray array = jList.optJSONArray(firstChars[i]);
                    List<?> chars = new JSONHelper<Artist>().parseJSONArray(array, new Artist());
                    if (chars != null && chars.size() != 0) {
                        charArtistMap.put(firstChars[i], (ArrayList<Artist>) chars);
                    }
                }
            }
        }
    }
}
