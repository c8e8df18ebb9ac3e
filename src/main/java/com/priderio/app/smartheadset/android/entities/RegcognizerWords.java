/*
 * Plain bean pairing an int bg with a list cw of RegcognizerChineaseWord items; toString appends
 * the list's own toString, printing "null" when no list is set.
 */
package com.priderio.app.smartheadset.android.entities;

import java.util.List;

public class RegcognizerWords {
	private int bg;
	private List<RegcognizerChineaseWord> cw;
	public int getBg() {
		return bg;
	}
	public List<RegcognizerChineaseWord> getCw() {
		return cw;
	}
	public void setBg(int bg) {
		this.bg = bg;
	}
	public void setCw(List<RegcognizerChineaseWord> cw) {
		this.cw = cw;
	}
	@Override
	public String toString() {
		return "RegcognizerWords [bg=" + bg + ", cw=" + cw + "]";
	} 
	
}
