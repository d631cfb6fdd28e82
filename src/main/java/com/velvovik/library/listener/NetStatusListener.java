package com.velvovik.library.listener;

import android.content.Context;

/**
 * Told by NetStatusReceiver when the network comes back or is a mobile one.
 */
public interface NetStatusListener {
    void onMobileNetwork(Context context);

    void onNetworkConnected(Context context);
}
