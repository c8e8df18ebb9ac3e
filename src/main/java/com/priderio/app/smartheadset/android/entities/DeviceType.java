/*
 * Data holder for a device type with an image string, a name and an integer type code, each stored
 * and returned unchanged.
 */
package com.priderio.app.smartheadset.android.entities;

public class DeviceType {
	private String Image;
	private String Name;
	private int Type;

	public String getImage() {
		return Image;
	}

	public String getName() {
		return Name;
	}

	public int getType() {
		return Type;
	}

	public void setImage(String image) {
		Image = image;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setType(int type) {
		Type = type;
	}

}
