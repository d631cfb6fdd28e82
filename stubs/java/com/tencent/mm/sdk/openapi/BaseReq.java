/*
 * Stand-in for BaseReq of the WeChat SDK (com.tencent.mm.sdk.openapi): a request to or from
 * WeChat. Outside service: no WeChat runs here, nothing is ever sent.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    /** The caller's id for the request, echoed in the response. */
    public String transaction;

    public abstract int getType();
}
