/*
 * Opened from the notification posted when the phone switched to mobile data while downloads were
 * waiting; those downloads were paused. It has no content of its own: it asks, with the size of the
 * "file_cache_size" extra, whether to go on over mobile data. Going on resumes the downloads, and
 * the neutral choice also stops this question for the rest of the day; skipping leaves them paused
 * until a download is started (CloudUtils.startDownload resumes them).
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.manager.DownloadNetTransformHelper;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.activitys.BaseActivity;

public class FileDownloadNetworkChangeDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long cacheSize = getIntent().getLongExtra("file_cache_size", 0);
        DownloadNetTransformHelper.getInstance().showNetworkTipDialog(this, cacheSize,
                new DownloadNetTransformHelper.ChoiceCallback() {
                    @Override
                    public void onChoice(int index) {
                        switch (index) {
                            case 1:
                                VelvovikConfig.setNotRemindDate(GKApplication.getInstance(), CloudUtils.getTodayDate());
                                GKApplication.getInstance().resumeDownloads();
                                break;
                            case 2:
                                GKApplication.getInstance().resumeDownloads();
                                break;
                            default:
                                break;
                        }
                        finish();
                    }
                });
    }
}
