/*
 * Checked exception whose message gains a "MIMEException : " prefix, showing "null" without
 * detail.
 */
package com.ixderex.music.net;

/**
 * MIME 错误异常类
 */
public class MIMEException extends Exception {
	private static final long serialVersionUID = -2357842953614453050L;

	@Override
	public String getMessage() {
		return "MIMEException : " + super.getMessage();
	}

}
