package com.priderio.app.smartheadset.android.utils;

import android.os.Handler;

/**
 * An empty message for a handler, sent after a delay.
 */
public class DelayedMessage {

	private final Handler handler;
	private final int what;
	private final long delayMillis;

	public DelayedMessage(Handler handler, int what, long delayMillis) {
		this.handler = handler;
		this.what = what;
		this.delayMillis = delayMillis;
	}

	public void send() {
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}
}
