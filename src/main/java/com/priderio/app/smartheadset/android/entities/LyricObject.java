/*
 * Public fields for one lyric line and its three timing values.
 */
package com.priderio.app.smartheadset.android.entities;

public class LyricObject {
	public int timeline;
	public int begintime;
	public int endtime;
	public String lrc;
}
