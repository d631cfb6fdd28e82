/*
 * Stand-in for OpenCV's Android helper (org.opencv.android): the callback told when the library is
 * ready. Nothing is loaded on the JVM, so the default handling does nothing. Written for this
 * project from its callers.
 */
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback {

    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    public void onManagerConnected(int status) {
    }
}
