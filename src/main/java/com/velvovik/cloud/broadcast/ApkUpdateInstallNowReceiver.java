/*
 * Removes the update notification before looking for the file, so it disappears even when the APK
 * is missing and nothing else happens. The intent carries only a file name, which is resolved
 * against a directory that depends on the platform version. Both branches return early when the
 * file does not exist.
 */
package com.velvovik.cloud.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.util.AppLog;

import java.io.File;

/**
 * The "install now" action of the downloaded-update notification: opens the system installer on
 * the APK named by "extra_apk_update_success_file_name". The file is looked up where
 * CloudUtils.downloadApk wrote it: files/apk in the app's private storage on API 24 and later,
 * VelvovikConfig.APK_DIR before.
 */
public class ApkUpdateInstallNowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.cancelUpdateNotifications();

        String fileName = intent.getStringExtra("extra_apk_update_success_file_name");
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(new File(context.getFilesDir(), "apk"), fileName);
            if (!file.exists()) {
                AppLog.logWarn("ApkUpdateInstallNowReceiver", "apk not found: " + file.getAbsolutePath());
                return;
            }
            uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
        } else {
            File file = new File(VelvovikConfig.APK_DIR, fileName);
            if (!file.exists()) {
                AppLog.logWarn("ApkUpdateInstallNowReceiver", "apk not found: " + file.getAbsolutePath());
                return;
            }
            uri = Uri.fromFile(file);
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a receiver's context. The read grant lets
        // the installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
