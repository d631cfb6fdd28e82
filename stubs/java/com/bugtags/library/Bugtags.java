/*
 * Stand-in for the Bugtags SDK (com.bugtags.library), a crash and feedback reporting service:
 * nothing is sent anywhere; log lines and feedback go to android.util.Log and the activity
 * lifecycle calls do nothing. Written for this project from its callers; only the members the app
 * uses.
 */
package com.bugtags.library;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

public class Bugtags {

    private static final String TAG = "Bugtags";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void sendFeedback(String message) {
        Log.i(TAG, "feedback: " + message);
    }

    public static void setUserData(String key, String value) {
        Log.d(TAG, "user data " + key + " = " + value);
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
