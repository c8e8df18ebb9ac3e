/*
 * Holds an image entry with a remote image URL, a product URL and a drawable resource ID; the URLs
 * start as empty strings and the ID as 0.
 */
package com.priderio.app.smartheadset.android.entities;

public class ImageEntity {
	
	private String imageURL = "";
	private String productURL = "";
	private int resDrawableID = 0;
	
	public String getImageURL() {
		return imageURL;
	}
	public String getProductURL() {
		return productURL;
	}
	public int getResDrawableID() {
		return resDrawableID;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public void setProductURL(String productURL) {
		this.productURL = productURL;
	}
	public void setResDrawableID(int resDrawableID) {
		this.resDrawableID = resDrawableID;
	}

}
