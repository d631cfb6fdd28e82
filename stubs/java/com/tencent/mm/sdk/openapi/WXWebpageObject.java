/*
 * Stand-in for WXWebpageObject of the WeChat SDK (com.tencent.mm.sdk.openapi): a shared web page.
 * Outside service: it is never sent here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public static final int TYPE_URL = 5;

    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String url) {
        this.webpageUrl = url;
    }

    @Override
    public int type() {
        return TYPE_URL;
    }
}
