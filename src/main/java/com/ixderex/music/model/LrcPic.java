/*
 * Parses one song's artwork and lyric details from a JSON object. It takes the song ID, the title
 * from "datainfo", the first entry of "artists" and the "album" object, and resolves image paths
 * at several sizes through getImagePath. Missing artist or album keys set those IDs to "0". The
 * lyric link is built by adding the song ID to a fixed request address. calculateMemSize adds up
 * the lengths of all the strings.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class LrcPic extends BaseObject {
	private String songID;
	private String title;
	private String author;
	private String artistID;
	private String avatar_s180;
	private String avatar_s500;
	private String lrclink;
	private String albumID;
	private String pic_s1000; // 大图1000*1000
	private String pic_s500;// 中图600*600
	private String pic_s180;// 小图240*240

	public String getAlbumID() {
		return albumID;
	}

	public String getArtistID() {
		return artistID;
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * Returns the path read with the "JPG-600X600-ARTIST" key; getAvatarSmall uses
	 * "JPG-240X240-ARTIST".
	 */
	public String getAvatarBig() {
		return avatar_s500;
	}

	public String getAvatarSmall() {
		return avatar_s180;
	}

	public String getLrclink() {
		return lrclink;
	}

	public String getPicBig() {
		return pic_s500;
	}

	public String getPicHuge() {
		return pic_s1000;
	}

	public String getPicSmall() {
		return pic_s180;
	}

	public String getSongID() {
		return songID;
	}

	public String getTitle() {
		return title;
	}

	@Override
    protected void parse(JSONObject root) {

		// A missing "itemID" gives an empty string, so the lyric link then ends in "itemid=".
		songID = root.optString("itemID");

		if (root.has("datainfo")) {
			title = root.optJSONObject("datainfo").optString("name");

		}
		// Only the first artist is read. An empty array leaves author and artistID null rather
		// than "0".
		if (root.has("artists")) {
			JSONArray artistsarray = root.optJSONArray("artists");
			if (artistsarray.length() > 0) {
				JSONObject artistobj = artistsarray.optJSONObject(0);
				author = artistobj.optString("name");
				// The ID is read as an int, so a missing or non-numeric artistID becomes "0".
				artistID = String.valueOf(artistobj.optInt("artistID"));
				avatar_s500 = getImagePath(artistobj, "JPG-600X600-ARTIST");
				avatar_s180 = getImagePath(artistobj, "JPG-240X240-ARTIST");
			}
		} else {
			artistID = "0";
		}

		if (root.has("album")) {
			JSONObject albumobj = root.optJSONObject("album");
			// A missing or non-numeric albumID becomes "0"; when the "album" key is absent, the
			// else branch also sets "0".
			albumID = String.valueOf(albumobj.optInt("albumID"));
			pic_s1000 = getImagePath(albumobj, "JPG-1000X1000-ALBUM");
			pic_s500 = getImagePath(albumobj, "JPG-600X600-ALBUM");
			pic_s180 = getImagePath(albumobj, "JPG-240X240-ALBUM");
		} else {
			albumID = "0";
		}
		// The song ID is added to the address as it is, without encoding.
		lrclink = "http://api.music-service.example/ContentServiceWS/ContentFileInfo/getLyricURL"
				+ "?subitemtype=LRC-LRC&itemid=" + songID;

	}

	@Override
	public String toString() {
		return "Channel [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", songID=" + songID + ", title="
				+ title + ", author=" + author + ", lrclink=" + lrclink
				+ ", albumID=" + albumID + ", pic_s1000=" + pic_s1000
				+ ", pic_s500=" + pic_s500 + ", avatar_s500=" + avatar_s500
				+ ", avatar_s180=" + avatar_s180 + ", pic_s180=" + pic_s180
				+ ", artistID=" + artistID + "]";
	}

	@Override
	public long calculateMemSize() {
		// The sum is in characters, and null fields add 0; for example, only songID "12" and
		// albumID "0" give 3.
		long size = 0;
		size += (songID == null ? 0 : songID.length());
		size += (title == null ? 0 : title.length());
		size += (author == null ? 0 : author.length());
		size += (lrclink == null ? 0 : lrclink.length());
		size += (albumID == null ? 0 : albumID.length());
		size += (artistID == null ? 0 : artistID.length());
		size += (pic_s1000 == null ? 0 : pic_s1000.length());
		size += (pic_s500 == null ? 0 : pic_s500.length());
		size += (pic_s180 == null ? 0 : pic_s180.length());
		size += (avatar_s500 == null ? 0 : avatar_s500.length());
		size += (avatar_s180 == null ? 0 : avatar_s180.length());
		return size;
	}

}
