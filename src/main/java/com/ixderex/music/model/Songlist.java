/*
 * Holds one playlist: id, title, tags, description, song count, modified time, image and songs.
 * parse first reads top-level fields as defaults. Then, unless the response header ends parsing,
 * it overwrites id, title, count and time from response.docs.playlist and rebuilds the song list
 * from docs.playlistItems through JSONHelper with a Music instance. The same parse therefore
 * serves both a bare playlist object, as SonglistList passes for each list entry, and a full
 * detail response.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Songlist extends BaseObject {
    
    public String songlistId;
    public String title;
    public String imgUrl;
    public String labels;
    public String description;
    public int count;
    public String createTime;
    public List<Music> songs = new ArrayList<Music>();
    
    @Override
    public long calculateMemSize() {
        // Always reports 0; neither the strings nor the songs are counted.
        long total = 0;
        return total;
    }

    @Override
    protected void parse(JSONObject jsonObject) {
        // Top-level values are read first so that a bare playlist object still fills these fields;
        // missing keys give empty strings and 0.
        createTime = jsonObject.optString("modifyDate");
        // optInt yields 0 for a missing id, so songlistId becomes "0" rather than null.
        songlistId = jsonObject.optInt("playlistID") + "";
        title = jsonObject.optString("name");
        count = jsonObject.optInt("totalSong");
        description = jsonObject.optString("description");
        labels = jsonObject.optString("tag");
        // Songs are cleared before the header check, so a response that stops at the header or has
        // no docs leaves songs null, not an empty list.
        songs = null;
        if (jsonObject.has("responseHeader")) {
            if (parserResponseHeader(jsonObject)) {
                return;
            }
        }
        JSONObject objResponse = null;
        if (jsonObject.has("response")) {
            objResponse = jsonObject.optJSONObject("response");
            JSONObject objDocs = objResponse.optJSONObject("docs");
            if (objDocs != null) {
                JSONObject objInfo = objDocs.optJSONObject("playlist");
                // Playlist values here replace the top-level defaults read above; description and
                // labels are not re-read.
                if (objInfo != null) {
                    createTime = objInfo.optString("modifyDate");
                    songlistId = objInfo.optInt("playlistID") + "";
                    title = objInfo.optString("name");
                    count = objInfo.optInt("totalSong");
                }
                // Whenever docs exists, the JSONHelper result replaces songs, even if
                // playlistItems is missing.
                JSONArray jsonArray = objDocs.optJSONArray("playlistItems");
                JSONHelper<Music> helper = new JSONHelper<Music>();
                songs = helper.parseJSONArray(jsonArray, new Music());
            }
        }
        // An object_id key takes precedence over any playlistID read above and is kept as a
        // string.
        if (jsonObject.has("object_id")) {
            songlistId = jsonObject.optString("object_id");
        }
        // The image is looked up in the outer object, not in docs.
        imgUrl = getImagePath(jsonObject, "image-pattern");
    }

    public String getSonglistId() {
        return songlistId;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getCreateTime() {
        return createTime;
    }

    public List<Music> getSongs() {
        return songs;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Songlist [mErrorCode=");
        builder.append(mErrorCode);
        builder.append(", mErrorDescription=");
        builder.append(mErrorDescription);
        builder.append(", songlistId=");
        builder.append(songlistId);
        builder.append(", title=");
        builder.append(title);
        builder.append(", imgUrl=");
        builder.append(imgUrl);
        builder.append(", labels=");
        builder.append(labels);
        builder.append(", description=");
        builder.append(description);
        builder.append(", count=");
        builder.append(count);
        builder.append(", createTime=");
        builder.append(createTime);
        builder.append(", songs=");
        builder.append(songs);
        return builder.toString();
    }

}
