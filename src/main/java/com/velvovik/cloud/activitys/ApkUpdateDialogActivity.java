/*
 * Opened from the "new version" notification. It has no content of its own: it shows the
 * new-version dialog for the ParcelableItem of the "extra_apk_update_version_data" extra and closes
 * with it. Updating starts the APK download, whose progress and result are shown as
 * notifications. An item marked selected is a forced update, whose dialog cannot be refused.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.os.Bundle;

import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.DialogBuilder;

public class ApkUpdateDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ParcelableItem item = getIntent().getParcelableExtra("extra_apk_update_version_data");
        if (item == null) {
            finish();
            return;
        }
        NotificationHelper.cancelUpdateNotifications();
        // Refusing the update finishes this activity inside the helper.
        DialogHelper.showNewVersionDialog(this, new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                CloudUtils.downloadApk(getApplicationContext(), item);
                finish();
            }
        }, item);
    }
}
