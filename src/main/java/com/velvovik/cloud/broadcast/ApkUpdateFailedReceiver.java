package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.util.CloudUtils;

/**
 * The "download again" action of the failed-update notification: starts the APK download of the
 * version carried under "extra_apk_update_version_data" once more.
 */
public class ApkUpdateFailedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelUpdateNotifications();
        ParcelableItem item = intent.getParcelableExtra("extra_apk_update_version_data");
        if (item != null) {
            CloudUtils.downloadApk(context.getApplicationContext(), item);
        }
    }
}
