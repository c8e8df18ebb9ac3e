// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from its callers.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        public String transaction;
        public WXMediaMessage message;
        /** 0 a chat session, 1 the timeline. */
        public int scene;

        @Override
        public String toString() {
            return "SendMessageToWX " + transaction + " scene=" + scene + " " + message;
        }
    }
}
