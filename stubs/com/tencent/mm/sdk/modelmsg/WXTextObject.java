// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from its callers.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;

    @Override
    public String toString() {
        return "text " + text;
    }
}
