/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice): there is no push service
 * here, so starting it does nothing and it is never connected. Written for this project from its
 * callers; only the members the app uses.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

    /** Would register this app with the push service under the given key; does nothing here. */
    public static void startWork(Context context, String apiKey) {
    }

    public static boolean isConnected(Context context) {
        return false;
    }
}
