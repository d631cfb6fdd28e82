package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.notification.NotificationHelper;

/**
 * The "install later" action of the downloaded-update notification: only removes the notification.
 * The APK stays where it was downloaded.
 */
public class ApkUpdateInstallLaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelUpdateNotifications();
    }
}
