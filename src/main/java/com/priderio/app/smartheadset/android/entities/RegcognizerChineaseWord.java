/*
 * Plain bean with an int sc and strings w and gm, each with a getter and setter; toString prints
 * all three in one bracketed line.
 */
package com.priderio.app.smartheadset.android.entities;

public class RegcognizerChineaseWord {
	private int sc;
	private String w; 
	private String gm;
	public String getGm() {
		return gm;
	} 
	public int getSc() {
		return sc;
	}
	public String getW() {
		return w;
	}
	public void setGm(String gm) {
		this.gm = gm;
	}
	public void setSc(int sc) {
		this.sc = sc;
	}
	public void setW(String w) {
		this.w = w;
	}
	@Override
	public String toString() {
		return "RegcognizerChineaseWord [sc=" + sc + ", w=" + w + ", gm=" + gm
				+ "]";
	}
	
	
}
