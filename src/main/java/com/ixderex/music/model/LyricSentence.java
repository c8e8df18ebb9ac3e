/*
 * Holds one lyric line's text with its start and end times in milliseconds; the end stays 0 until
 * setToTime is called, which Lyric.init(String) does after sorting.
 */
package com.ixderex.music.model;

/**
 * 歌词句子承载类
 * 
 */
public class LyricSentence
{

	String mContent = "";
	private long mFromTime;
	private long mToTime;

	public LyricSentence(String content) {
		this(content, 0, 0);
	}

	public LyricSentence(String content, long fromTime) {
		this(content, fromTime, 0);
	}

	public LyricSentence(String content, long fromTime, long toTime) {
		super();
		this.mContent = content;
		this.mFromTime = fromTime;
		this.mToTime = toTime;
	}

	public String getContent() {
		return mContent;
	}

	public long getFromTime() {
		return mFromTime;
	}

	public long getToTime() {
		return mToTime;
	}

	public void setToTime(Long toTime) {
		this.mToTime = toTime;
	}
}
