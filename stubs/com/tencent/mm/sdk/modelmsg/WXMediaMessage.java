// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), written from its callers.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** What a message carries: text or music. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    @Override
    public String toString() {
        return "title=" + title + " description=" + description + " " + mediaObject;
    }
}
