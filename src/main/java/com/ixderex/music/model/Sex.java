package com.ixderex.music.model;

/**
 * Declaration order fixes ordinal(), so reordering changes it.
 */
public enum Sex {
	/**
	 * 男
	 */
	MALE,
	/**
	 * 女
	 */
	FEMALE,
	/**
	 * 组合
	 */
	GROUP
}
