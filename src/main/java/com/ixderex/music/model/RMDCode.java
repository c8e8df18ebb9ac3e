/*
 * Holds one code entry, its id, name and description, read with opt methods so missing keys give 0
 * or "".
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class RMDCode extends BaseObject {

	private int mId;
	private String mName;
	private String mDescription;

	@Override
	public long calculateMemSize() {
		long size = 0;

		// Counts 4 for the id plus the name and description lengths; name "new" with an empty
		// description gives 7.
		size += 4; // mId
		size += mName == null ? 0 : mName.length(); // mName
		size += mDescription == null ? 0 : mDescription.length();
		
		return size;
	}
	
	@Override
	protected void parse(JSONObject jsonObject) {
		mId = jsonObject.optInt("id");
		mName = jsonObject.optString("name");
		mDescription = jsonObject.optString("description");
	}
	
	public int getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

}
