/*
 * Stand-in for IWXAPI of the WeChat SDK (com.tencent.mm.sdk.openapi): the app's handle on WeChat.
 * Outside service: no WeChat is installed here, so nothing is sent or received.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands the request to WeChat; false when it could not (always, here). */
    boolean sendReq(BaseReq req);

    /** Passes a WeChat result carried by the intent to the handler; false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
