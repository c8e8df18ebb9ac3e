package com.priderio.app.smartheadset.android.utils;

/**
 * App-wide values the screens read: the business type (1, this app's, shows every settings row;
 * 0 leaves out the rows that do not apply to it) and the WeChat login status of the side menu.
 */
public class AppState {
	public static int businessType = 1;
	public static int loginStatus = 0;
}
