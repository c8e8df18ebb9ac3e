/*
 * Carries type, media_id and created_at on top of WXBaseResp with plain accessors; unlike
 * UploadMediaRsp it does not override toString.
 */
package com.priderio.app.smartheadset.android.entities;

public class UploadVoiceRsp extends WXBaseResp {

	private String type;
	private String media_id;
	private long created_at;

	public long getCreated_at() {
		return created_at;
	}

	public String getMedia_id() {
		return media_id;
	}

	public String getType() {
		return type;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	public void setMedia_id(String media_id) {
		this.media_id = media_id;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
