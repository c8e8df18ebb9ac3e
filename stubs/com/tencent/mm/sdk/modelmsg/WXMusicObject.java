// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from its callers.
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements WXMediaMessage.IMediaObject {

    public String musicUrl;

    @Override
    public String toString() {
        return "music " + musicUrl;
    }
}
