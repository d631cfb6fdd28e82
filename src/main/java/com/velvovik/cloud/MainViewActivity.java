/*
 * Serves as the main screen on top of BaseMainActivity. On create and on every new intent it
 * routes intent extras: has_news opens MessageActivity, redirect opens a folder, and ykp_action
 * jumps to a pushed path. It also starts the download service, and the sync service when sync is
 * enabled.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.Bundle;

import com.velvovik.library.SyncService;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.net.FileListManager;
import com.velvovik.library.util.LogUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

public class MainViewActivity extends BaseMainActivity {
	private final static String TAG = "MainViewActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // nothing is done when this check holds
        if (!NetworkUtils.getSavedVersionName(this).equals(NetUtils.getVersionName(this)) &&
                GKApplication.getInstance().getAccount() == null) {
        }

        super.onCreate(savedInstanceState);

        // Runs only when NetworkUtils.checkUpdate is set.
        if (NetworkUtils.checkUpdate) {
            com.c.a.a_2.c(this);
        }

        // Both checks run on the launching intent; each does nothing unless its extra is true.
        notifyNews(getIntent());
        notifyPush(getIntent());
        startServices();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	LogUtils.logE(TAG, "new intent:" + intent);
        // The three extras are checked in order, and only the first true one is acted on.
        // handleIntent runs for every new intent.
        if (intent.getBooleanExtra("has_news", false)) {
            notifyNews(intent);
        } else if (intent.getBooleanExtra("redirect", false)) {
            String fullPath = intent.getStringExtra("fullpath");
            // The side menu is closed before navigating, so the opened folder is visible.
            if (getSideMenu().isMenuShowing()) {
                getSideMenu().setMenuShowing(false);
            }
            int dir = intent.getIntExtra("dir", 0);
            int mountId = intent.getIntExtra("mount_id", 0);

            // Both branches open the same fullPath with the same mount id; for a non-directory the
            // path is first marked as selected.
            if (dir == 1) {
                showFolder(fullPath, mountId, 0);
            } else {
                setSelectedPath(fullPath);
                showFolder(fullPath, mountId, 0);
            }
        } else if (intent.getBooleanExtra("ykp_action",
                false)) {
            notifyPush(intent);
        }
        handleIntent(intent);
        super.onNewIntent(intent);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1010 returns a folder to open, given as fullpath and mount_id; 1001 returns a
            // "result" string that is passed on to a web view of type 9.
            case 1010:
                if (resultCode == RESULT_OK) {
                    showFolder(data.getStringExtra("fullpath"), data.getIntExtra("mount_id", 0),
                            0);
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    String result = data.getExtras().getString("result");
                    Intent intent = new Intent(this, FunctionExtendWebViewActivity.class);
                    intent.putExtra("webview_type", 9);
                    intent.putExtra("webview_scan_result", result);
                    startActivity(intent);
                }
                break;
        }
    }


    private void startServices() {
        startService(new Intent(this, DownloadService.class));

        // The download service always starts; sync starts only when enabled.
        if (NetworkUtils.isSyncEnabled(this)) {
            startService(new Intent(this, SyncService.class));
        }
    }

    private void notifyPush(Intent intent) {
        if (intent.getBooleanExtra("ykp_action",
                false)) {
            String path = intent.getStringExtra("fullpath");
            int mountId = intent.getIntExtra("mount_id", -1);
            // Both a mount id other than -1 and a path are required.
            if (mountId != -1 && path != null) {
                // Non-empty paths get a trailing slash, so "docs" becomes "docs/". A false result
                // from redirect means the path was not found.
                if (!FileListManager.redirect(path.endsWith("/") || path.equals("") ? path : path + "/", mountId)) {
                    ToastUtils.show(R.string.tip_file_not_exist);
                }
            }
        }
    }

    private void notifyNews(Intent intent) {
        if (intent.getBooleanExtra("has_news", false)) {
            NetUtils.openActivity(this, MessageActivity.class);
        }
    }
}
