// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from its callers: WeChat sign-in is not rebuilt.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public String toString() {
            return "SendAuth scope=" + scope + " state=" + state;
        }
    }
}
