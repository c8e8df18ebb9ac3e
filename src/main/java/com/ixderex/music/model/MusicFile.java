/*
 * Holds the audio file details returned for a download-address request and fills them from a JSON
 * reply. parse first lets the inherited parserResponseHeader look at the reply and stops when it
 * returns true; otherwise it reads the response.docs object into the public string fields, which
 * calculateMemSize then sums as character counts.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 请求获取音频下载地址的响应对象
 */
public class MusicFile extends BaseObject {
	
	/**
	 * 码率,参考取值：256
	 */
	public String	mFileBitrate;

	/**
	 * 音频文件链接
	 */
	public String	mFileLink;

	/**
	 * 文件扩展名,参考取值：mp3
	 */
	public String	mFileExt;
	
	/**
	 * 是否为试听音频,参数取值：true false
	 */
	public String	mIsUditionUrl;
	
	/**
	 * 文件大小,参考取值：4599692
	 */
	public String	mFileSize;
	
	/**
	 * 播放时长,参数取值：326
	 */
	public String	mFileDuration;
	
	/**
	 * 推荐预下载的量-单位KB,参考取值512
	 */
	public String mPreload;
	
	/**
	 * 下载地址
	 */
	public String mShowLink;

	@Override
	public long calculateMemSize() {
		long size = 0;

		// Each field adds its character count and a null field adds nothing; for example mFileExt
		// "mp3" adds 3 and mFileSize "4599692" adds 7.
		size += mFileBitrate == null ? 0 : mFileBitrate.length();
		size += mFileLink == null ? 0 : mFileLink.length();
		size += mFileExt == null ? 0 : mFileExt.length();
		size += mIsUditionUrl == null ? 0 : mIsUditionUrl.length();
		size += mFileSize == null ? 0 : mFileSize.length();
		size += mFileDuration == null ? 0 : mFileDuration.length();
		size += mPreload == null ? 0 : mPreload.length();
		size += mShowLink == null ? 0 : mShowLink.length();
		return size;
	}

	@Override
	protected void parse(JSONObject object) {
		//先解析返回头
		boolean success = parserResponseHeader(object);
		if (success) {
			return;
		}
		try {
			JSONObject responseObject=object.getJSONObject("response");
			JSONObject docsObject = responseObject.getJSONObject("docs");
			// optString yields an empty string rather than null for a missing key, so absent
			// fields end up as "" here.
			mFileLink = docsObject.optString("url");

			mPreload = docsObject.optString("preload");
			// optLong gives 0 when fileSize is missing or not numeric, so mFileSize then becomes
			// "0".
			mFileSize = String.valueOf(docsObject.optLong("fileSize"));

			mFileBitrate = docsObject.optString("file_bitrate");
			mIsUditionUrl = docsObject.optString("is_udition_url");
			mShowLink = docsObject.optString("show_link");
			// Replaces the preload value read a few lines above, so after this line mPreload is
			// "512.0" whatever the reply held.
			mPreload = "512.0";  // 默认给一个值
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public String toString() {
		return "AudioFile [mErrorCode=" + mErrorCode + ", mErrorDescription="
				+ mErrorDescription + ", mFileBitrate=" + mFileBitrate
				+ ", mFileLink=" + mFileLink + ", mFileExt=" + mFileExt
				+ ", mIsUditionUrl=" + mIsUditionUrl + ", mFileSize="
				+ mFileSize + ", mFileDuration=" + mFileDuration + ", mPreload="
				+ mPreload + ", mShowLink=" + mShowLink	 + "]";
	}
	
	
}
