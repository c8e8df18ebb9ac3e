/*
 * Adds type, media_id and created_at to the fields inherited from WXBaseResp, with plain getters
 * and setters. toString prints only these three fields, not the inherited ones.
 */
package com.priderio.app.smartheadset.android.entities;

public class UploadMediaRsp extends WXBaseResp {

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

	@Override
	public String toString() {
		return "UploadMediaRsp [type=" + type + ", media_id=" + media_id + ", created_at=" + created_at
				+ "]";
	}
	
}
