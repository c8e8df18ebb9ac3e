/*
 * Static helpers for naming downloaded music files, clamping page sizes and deriving a digest that
 * identifies a song request.
 */
package com.ixderex.music.helper;

import com.ixderex.utils.FileUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

public class MusicHelper {
    public static String generateFileName(String singer,
                                          String artist,
                                          String album,
                                          String track,
                                          String postfix) {
        String filename = "";
        // Non-empty parts are joined with '-' and the postfix is added with no separator. Singer
        // A, an empty artist, album B, track C and postfix .mp3 give A-B-C.mp3 before filtering.
        if (!TextUtil.isEmpty(singer)) {
            filename += singer;
        }
        if (!TextUtil.isEmpty(artist)) {
            if (!TextUtil.isEmpty(filename)) {
                filename += "-";
            }
            filename += artist;
        }
        if (!TextUtil.isEmpty(album)) {
            if (!TextUtil.isEmpty(filename)) {
                filename += "-";
            }
            filename += album;
        }
        if (!TextUtil.isEmpty(track)) {
            if (!TextUtil.isEmpty(filename)) {
                filename += "-";
            }
            filename += track;
        }

        if (!TextUtil.isEmpty(postfix)) {
            filename += postfix;
        }

        return FileUtil.filterFileName(filename);
    }

    public static String getMusicUrl(int position ,boolean isDownload){
        // Returns the same URL for any position and flag.
        return "http://api.musicapp.example/ContentServiceWS/ItemInfo/getItemInfo?";
    }

    public static int getPageSize(int size) {
        // A size of zero or less becomes 10, 25 and above is capped at 25, and 1 to 24 pass
        // through unchanged.
        if(size<=0){
            size = 10;
        }else if(size>=25){
            size = 25;
        }
        return size;
    }

    public static String getSongUrlDigest(long songid, int page, String quality) {
        boolean isHigh = false;
        // quality must be an integer string: 320 sets isHigh and 128 does not, while a non-number
        // throws NumberFormatException.
        int q = Integer.parseInt(quality);
        if (q > 128)
            isHigh = true;

        return MD5Util.encode(getMusicUrl(page,isHigh) + "&songid=" + Long.toString(songid));
    }
}
