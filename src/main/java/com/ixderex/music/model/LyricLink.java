/*
 * Holds one lyric download link with a title and artist. parse fills only mLyricLink, from
 * response.docs.url, when parserResponseHeader returns false. calculateMemSize sums the character
 * counts of the three strings.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricLink extends BaseObject
{
    public String mLyricLink;
    public String mTitle;
    public String mArtist;

    @Override
    public long calculateMemSize()
    {
        long mem = 0;
        mem += mTitle != null ? mTitle.length() : 0;
        mem += mArtist != null ? mArtist.length() : 0;
        mem += mLyricLink != null ? mLyricLink.length() : 0;
        return mem;
    }

    @Override
    protected void parse(JSONObject json)
    {
        if (!parserResponseHeader(json))
        {
            try
            {

                mLyricLink = json.getJSONObject("response").getJSONObject("docs").optString("url");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

}
