/*
 * Holds one station: id, description, name, 600x600 picture, like count and song items. parse
 * reads all of these from a single station object, turning the numeric categoryID into a string
 * and parsing stationItems into Music entries through JSONHelper. TopListDescriptionList passes
 * each entry of its stations array here.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopListDescription extends BaseObject {
    
    private static final String JPG_NXN_TOPLIST = "JPG-NXN-STATION";
    private static final String JPG_600X600_TOPLIST = "JPG-600X600-STATION";
    private static final String JPG_320X320_TOPLIST = "JPG-320X320-STATION";
    
    public String id;
    public String content;
    public String type;
    public String picUrl;
    public int likeCount;
    public List<Music> items;

    @Override
    public long calculateMemSize() {
        long total = 0;
        total += (id == null ? 0 : id.length());
        total += (content == null ? 0 : content.length());
        total += (type == null ? 0 : type.length());
        total += (picUrl == null ? 0 : picUrl.length());
        // Adds 4 for the int likeCount, then the size of each non-null song.
        total += 4;
        if(!CollectionUtil.isEmpty(items)){
            for (Music music : items) {
                if (music != null) {
                    total += music.calculateMemSize();
                }
            }
        }
        return total;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // A missing categoryID gives "0", not null.
        id = jsonObject.optInt("categoryID") + "";
        content = jsonObject.optString("description");
        // The station name is stored in type, and its description in content.
        type = jsonObject.optString("name");
        picUrl = getImagePath(jsonObject, JPG_600X600_TOPLIST);
        // A missing likeCount gives 0.
        likeCount = jsonObject.optInt("likeCount");
        // Without stationItems, items keeps its previous value, which is null on a fresh object.
        if (jsonObject.has("stationItems")) {
            JSONArray jsonArray = jsonObject.optJSONArray("stationItems");
            JSONHelper<Music> helper = new JSONHelper<Music>();
            items = helper.parseJSONArray(jsonArray, new Music());
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TopListDescription [id=");
        builder.append(id);
        builder.append(", content=");
        builder.append(content);
        builder.append(", type=");
        builder.append(type);
        builder.append("]");
        return builder.toString();
    }

}
