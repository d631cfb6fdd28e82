/*
 * Reacts to connectivity change broadcasts. With a network available, it first restarts the push
 * service if it is disconnected and push info exists. Then, on a non-WiFi network with sync
 * enabled, it pauses all transfers when the "SyncWifi" setting is on, or else tells the listener
 * about the mobile network. It warns by toast when transfers are still running off WiFi and
 * finally reports the connection to the listener. With no network, it only warns if transfers are
 * running.
 */
package com.velvovik.library.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.android.pushservice.PushManager;
import com.velvovik.library.DownloadManager;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.R;
import com.velvovik.library.TransferManager;
import com.velvovik.library.listener.NetStatusListener;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class NetStatusReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance; it may be null, and each call
     * is guarded.
     */
    private static NetStatusListener listener;

    public static void setListener(NetStatusListener listener) {
        NetStatusReceiver.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (TextFormatter.isNetworkAvailable()) {
                if (!PushManager.isConnected(context) && DownloadManager.getInstance().getPushInfo() != null) {
                    DownloadManager.getInstance().startPush(context);
                }

                //当前不是 WiFi 网络
                if (NetworkUtils.isSyncEnabled(context) && !TextFormatter.isWifi(context)) {
                    //设置为仅在 WiFi 下同步
                    if (NetworkUtils.getBoolean(context, "SyncWifi")) {
                        if (TransferManager.getInstance().isRunning()) {
                            TransferManager.getInstance().pauseAll();
                        }
                    } else {
                        if (listener != null) {
                            // Without "SyncWifi", the listener gets onMobileNetwork here and then
                            // onNetworkConnected below for the same broadcast.
                            listener.onMobileNetwork(context);
                        }
                    }
                }
                //使用移动网络传输时提示
                if (TransferManager.getInstance().hasRunningTasks() && !TextFormatter.isWifi(context)) {
                    ToastUtils.show(R.string.tip_net_is_2g_or_3g_net);
                }

                if (listener != null) {
                    listener.onNetworkConnected(context);
                }
            } else {
                if (TransferManager.getInstance().hasRunningTasks()) {
                    ToastUtils.show(R.string.tip_net_is_not_available);
                }
            }
        }
    }
}
