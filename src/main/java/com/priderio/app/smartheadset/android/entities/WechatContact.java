/*
 * Groups a list of MMOpenApiCaller.MsgItem from the WeChat SDK with a user name, open id, reply
 * count and last message time; setMsgs also derives userName from the messages.
 */
package com.priderio.app.smartheadset.android.entities;

import com.tencent.mm.sdk.ext.MMOpenApiCaller;

import java.util.List;

public class WechatContact {

	private int reply_counts;
	private List<MMOpenApiCaller.MsgItem> msgs;
	private String userName;
	private String openId;
	private long lastMsgTime;


	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public List<MMOpenApiCaller.MsgItem> getMsgs() {
		return msgs;
	}

	public String getOpenId() {
		return openId;
	}

	public int getReply_counts() {
		return reply_counts;
	}

	public String getUserName() {
		return userName;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public void setMsgs(List<MMOpenApiCaller.MsgItem> msgs) {
		// A non-empty list overwrites userName with the first item's fromUserNickName, so
		// setUserName must come afterwards to override it; a null or empty list leaves userName as
		// it was.
		this.msgs = msgs;
		if(msgs != null && msgs.size() > 0) {
			userName = msgs.get(0).fromUserNickName;
		}
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setReply_counts(int reply_counts) {
		this.reply_counts = reply_counts;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

}
