/*
 * Stand-in for IWXAPIEventHandler of the WeChat SDK (com.tencent.mm.sdk.openapi): receives the
 * requests and responses WeChat hands back to the app. Outside service: never called here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
