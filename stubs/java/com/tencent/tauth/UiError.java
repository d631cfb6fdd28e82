/*
 * Stand-in for UiError of the QQ Connect SDK (com.tencent.tauth): why a QQ action failed.
 * Outside service: no QQ runs here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.tauth;

public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "code:" + errorCode + ", msg:" + errorMessage + ", detail:" + errorDetail;
    }
}
