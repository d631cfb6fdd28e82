/*
 * Stand-in for Tencent of the QQ Connect SDK (com.tencent.tauth): the app's handle on QQ.
 * Outside service: no QQ is installed here, so a share is reported as cancelled.
 * Written for this project from its callers; only the members the app uses.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    /** Shares to QQ; with no QQ here the listener hears onCancel at once. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i("Tencent", "shareToQQ: QQ is not available");
        if (listener != null) {
            listener.onCancel();
        }
    }
}
