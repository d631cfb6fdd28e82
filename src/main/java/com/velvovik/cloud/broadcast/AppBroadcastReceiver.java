package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvovik.cloud.manager.BroadcastActions;

/**
 * Receiver that screens register in code and subclass anonymously. onReceive sorts what arrives:
 * a connectivity change goes to onNetworkChanged, a download or upload change to
 * onTransferChanged, and every intent, whatever its action, to onIntentReceived. Subclasses that
 * override onReceive call super to keep this sorting.
 */
public abstract class AppBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onNetworkChanged(intent);
        } else if (BroadcastActions.ACTION_DOWNLOAD.equals(action)
                || BroadcastActions.ACTION_UPLOAD.equals(action)) {
            onTransferChanged(intent);
        }
        onIntentReceived(intent);
    }

    /**
     * The network connectivity changed; the intent is the system's CONNECTIVITY_ACTION broadcast.
     */
    public void onNetworkChanged(Intent intent) {
    }

    /**
     * A download or upload changed; the intent carries the transfer id under "extra.id".
     */
    public void onTransferChanged(Intent intent) {
    }

    /**
     * Every intent this receiver gets, after the more specific hook.
     */
    public void onIntentReceived(Intent intent) {
    }
}
