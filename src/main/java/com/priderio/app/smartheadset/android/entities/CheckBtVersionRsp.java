/*
 * Data holder for a version-check response: error code, integer version, name, two description
 * variants, a URL, an Md5 string, an image and the Update and Popup flags. Fields use capitalised
 * names, and each has a plain getter and setter with no checks.
 */
package com.priderio.app.smartheadset.android.entities;

public class CheckBtVersionRsp {
	/**
	 * The int fields read 0 until set, and the boolean fields read false.
	 */
	private int ErrCode;
	private int Version;
	private String Name;
	private String Description;
	private String DescriptionEn;
	private String Url;
	private boolean Update;
	/**
	 * The Md5 text is stored as given; nothing here checks its length or format.
	 */
	private String Md5;
	private String Image;
	private boolean Popup;

	public String getDescription() {
		return Description;
	}

	public String getDescriptionEn() {
		return DescriptionEn;
	}

	public int getErrCode() {
		return ErrCode;
	}

	public String getImage() {
		return Image;
	}

	public String getMd5() {
		return Md5;
	}

	public String getName() {
		return Name;
	}

	public String getUrl() {
		return Url;
	}

	public int getVersion() {
		return Version;
	}

	public boolean isPopup() {
		return Popup;
	}

	public boolean isUpdate() {
		return Update;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public void setDescriptionEn(String descriptionEn) {
		DescriptionEn = descriptionEn;
	}

	public void setErrCode(int errCode) {
		ErrCode = errCode;
	}

	public void setImage(String image) {
		Image = image;
	}

	public void setMd5(String md5) {
		Md5 = md5;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setPopup(boolean popup) {
		Popup = popup;
	}

	public void setUpdate(boolean update) {
		Update = update;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public void setVersion(int version) {
		Version = version;
	}

}
