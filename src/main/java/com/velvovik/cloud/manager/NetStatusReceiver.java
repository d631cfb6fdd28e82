/*
 * Reacts to connectivity-change broadcasts. With a network, it passes the change to the download
 * helper and, for a synced account, starts or stops sync depending on Wi-Fi and the "SyncWifi"
 * flag. It then warns a foreground user about a non-Wi-Fi connection and tells the socket manager
 * the network changed. Without a network it only shows a toast when the app is in the foreground,
 * and logs.
 */
package com.velvovik.cloud.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class NetStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other broadcast action falls through with no effect.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            AppLog.logWarn("NetStatusReceiver", "network change");
            if (TextFormatter.isNetworkAvailable()) {
                AppLog.logWarn("NetStatusReceiver", "have network");
                // The download helper is told about the change before any sync decision, whenever
                // a network is present.
                DownloadNetTransformHelper.getInstance().checkNetworkChange(context);
                if (VelvovikConfig.isSynced(context)) {
                    // On a non-Wi-Fi network with "SyncWifi" set, a running sync is stopped.
                    // Without that flag, sync is started. Connecting to Wi-Fi starts sync
                    // again.
                    if (!TextFormatter.isWifi(context)) {
                        if (VelvovikConfig.getSyncFlag(context, "SyncWifi")) {
                            if (GKApplication.getInstance().isSyncRunning()) {
                                GKApplication.getInstance().stopSync();
                            }
                        } else {
                            GKApplication.getInstance().resumeSync();
                        }
                    } else {
                        GKApplication.getInstance().resumeSync();
                    }

                }
                // The mobile-network tip needs both a foreground app and no Wi-Fi, so background
                // changes stay silent.
                if (AppController.getInstance().isForeground()) {
                    if (!TextFormatter.isWifi(context)) {
                        ToastUtils.showToast(R.string.tip_net_is_2g_or_3g_net);
                    }
                }
                // The socket manager is notified on every change that leaves a network available,
                // whatever the sync state.
                SocketIOManager.getInstance().onNetworkChanged(context);
                AppLog.logWarn("NetStatusReceiver", "chat relogin");
            } else {
                if (AppController.getInstance().isForeground()) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                }
                AppLog.logWarn("NetStatusReceiver", "have not network");
            }
        }
    }
}
