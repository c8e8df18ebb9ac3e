package com.ixderex.music.net;

/**
 * 服务器返回内容的 MIME 类型名称
 */
public class MIMEType {
	
	/** 图像 */
	public static final String IMAGE = "image";
	/** 文字 */
	public static final String TEXT = "text";
	
}
