/*
 * Stand-in for BaseResp of the WeChat SDK (com.tencent.mm.sdk.openapi): WeChat's answer to a
 * request. Outside service: no WeChat runs here, nothing is ever answered.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

    /** 0 done, -2 cancelled by the user, other values failures. */
    public int errCode;
    public String errStr;
    public String transaction;

    public abstract int getType();
}
