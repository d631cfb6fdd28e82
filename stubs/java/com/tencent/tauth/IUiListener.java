/*
 * Stand-in for IUiListener of the QQ Connect SDK (com.tencent.tauth): the outcome of a QQ action.
 * Outside service: no QQ runs here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
