/*
 * Stand-in for WXMediaMessage of the WeChat SDK (com.tencent.mm.sdk.openapi): a message to share
 * (title, description, thumbnail and the shared object). Outside service: it is never sent here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** What a message shares: a web page, a picture ... */
    public interface IMediaObject {
        int type();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
