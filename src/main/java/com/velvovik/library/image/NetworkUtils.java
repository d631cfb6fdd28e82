package com.velvovik.library.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvovik.library.AppController;

/**
 * Whether thumbnail loading should wait while a list scrolls: on a metered or slow connection it
 * does, so that only the rows the user stops at are fetched.
 */
public class NetworkUtils {

    /**
     * True when the connection in use is metered (mobile data) or there is none.
     */
    public static boolean shouldPauseOnScroll() {
        Context context = AppController.getAppContext();
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() || cm.isActiveNetworkMetered();
    }
}
