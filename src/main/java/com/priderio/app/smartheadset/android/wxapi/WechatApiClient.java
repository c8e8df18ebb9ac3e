package com.priderio.app.smartheadset.android.wxapi;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.priderio.app.smartheadset.android.utils.HttpUtil;
import com.priderio.app.smartheadset.android.utils.RequestCallback;

/**
 * Calls the WeChat relay server: tokens, voice upload and voice messages. Answers are handed to
 * the callback as JSON text.
 */
public class WechatApiClient {

	private static final String HOST = "https://iot.vendor.example/wx/";

	private static WechatApiClient instance;

	public static synchronized WechatApiClient getInstance() {
		if (instance == null) {
			instance = new WechatApiClient();
		}
		return instance;
	}

	/**
	 * Answers a GetTokenRsp.
	 */
	public void fetchMediaAccessToken(RequestCallback callback) {
		HttpUtil.httpGetAsync(HOST + "media_token", callback);
	}

	/**
	 * Answers a GetSendMsgTokenRsp for the user.
	 */
	public void fetchSendToken(String openId, RequestCallback callback) {
		HttpUtil.httpGetAsync(HOST + "send_token?openid=" + Uri.encode(openId), callback);
	}

	/**
	 * Uploads a recording and answers an UploadMediaRsp.
	 */
	public void uploadVoiceFile(String accessToken, String filePath, boolean resend, RequestCallback callback) {
		HttpUtil.uploadFileAsync(HOST + "media/upload?type=voice&access_token=" + Uri.encode(accessToken)
				+ "&resend=" + (resend ? 1 : 0), filePath, callback);
	}

	/**
	 * Sends an uploaded voice to the user and answers a WXBaseResp.
	 */
	public void sendVoiceMessage(String accessToken, String toOpenId, String mediaId, RequestCallback callback) {
		JSONObject voice = new JSONObject();
		voice.put("media_id", mediaId);
		JSONObject body = new JSONObject();
		body.put("touser", toOpenId);
		body.put("msgtype", "voice");
		body.put("voice", voice);
		HttpUtil.httpsPostAsync(HOST + "message/send?access_token=" + Uri.encode(accessToken),
				body.toJSONString(), callback);
	}
}
