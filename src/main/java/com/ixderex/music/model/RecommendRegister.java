/*
 * Only checks the response header on parse and keeps no data, so its size estimate is always 0.
 */
package com.ixderex.music.model;

import org.json.JSONObject;

public class RecommendRegister extends BaseObject{

	@Override
	protected void parse(JSONObject json) {
		if (parserResponseHeader(json)) {
			return;
		}
	}

	@Override
	public long calculateMemSize() {
		return 0;
	}
}
