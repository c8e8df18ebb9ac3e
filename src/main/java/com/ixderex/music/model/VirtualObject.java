/*
 * Parses results from several kinds of calls into one object: a status code, an error text, a
 * playlist id from response.docs and a favourite flag from object_list. Later steps overwrite
 * earlier error codes. For example, a "code" of 2 first sets 22001, then a "response" key resets
 * it to 50000.
 */
package com.ixderex.music.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualObject extends BaseObject {
	
	public String songListId;
	public int isFavSong;
	public String id;
		
	@Override
	public long calculateMemSize() {
		return 0;
	}
	@Override
	protected void parse(JSONObject jobj) {
		if ((jobj == null)) {
			return;
		}
		
		// A code of 1 maps to 50000; any other value, including a non-numeric one that optInt
		// turns into 0, maps to 22001.
		if(jobj.has("code")) {
			int code = jobj.optInt("code");
			if(code == 1) {
				super.setErrorCode(50000);
			} else {
				super.setErrorCode(22001);
			}
		}
		
		if(jobj.has("error")) {
			super.setErrorDescription(jobj.optString("error"));
		}
		
		if(jobj.has("responseHeader")) {
			if(parserResponseHeader(jobj)) {
				return;
			}
		}
		
		if(jobj.has("response")) {
			// The mere presence of "response" sets 50000, even when docs is missing and songListId
			// stays unset.
			super.setErrorCode(50000);
			JSONObject response = jobj.optJSONObject("response");
			JSONObject docs = response.optJSONObject("docs");
			if(docs != null) {
				songListId = String.valueOf(docs.optInt("playlistID"));
			}
		}
		
		JSONArray favSongs = jobj.optJSONArray("object_list");
		if(favSongs != null) {
			super.setErrorCode(50000);
			// An empty list gives a null favSong, and an empty "collected" is skipped.
			JSONObject favSong = favSongs.optJSONObject(0);
			String collected = favSong == null ? "" : favSong.optString("collected");
			if(collected.length() > 0) {
				isFavSong = Integer.parseInt(collected);
			}
		}
		
	}

}
