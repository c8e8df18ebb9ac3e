package com.ixderex.music.model;

/**
 * Declaration order fixes ordinal(), so reordering changes it.
 */
public enum Region {
	/**
	 * 内地
	 */
	INT,
	/**
	 * 华语
	 */
	MAN,
	/**
	 * 台湾
	 */
	TW,
	/**
	 * 香港
	 */
	HK,
	/**
	 * 欧美
	 */
	US,
	/**
	 * 其它
	 */
	OTHER,
	/**
	 * 韩国
	 */
	KR,
	/**
	 * 日本
	 */
	JP,
	/**
	 * 新加坡
	 */
	SG,
	/**
	 * 马来西亚
	 */
	MY,
	/**
	 * 组合
	 */
	GROUP
}
