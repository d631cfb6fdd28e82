package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.util.CloudApi;

/**
 * The "cancel" action of the update download notification: stops the running APK download and
 * removes the update notifications.
 */
public class ApkUpdateCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudApi.getInstance().cancelDownload();
        NotificationHelper.cancelUpdateNotifications();
    }
}
