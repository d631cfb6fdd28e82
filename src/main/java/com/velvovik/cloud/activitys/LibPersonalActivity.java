/*
 * Shows one library's storage usage and lets the user pin it to or unpin it from shortcuts.
 * onCreate binds the views, reads whether the mount is already a shortcut, loads the library
 * record, and fills the title, the toggle label and the usage text. Tapping the toggle row starts
 * addShortCut or removeShortCut with type 2. onResult handles task 130 or 131 by updating the
 * mount database, broadcasting a library refresh, showing a toast and closing. Any request still
 * held is cancelled in onDestroy.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class LibPersonalActivity extends ToolbarActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback {
    /**
     * Read once in onCreate; it decides which request a tap sends and is never updated, since the
     * activity finishes on success.
     */
    private boolean isTop;
    private RelativeLayout topLayout;
    private LibraryMember libraryData;
    private TextView spaceText;
    private TextView topText;
    private int mountId;
    private AsyncTask topTask;
    private AsyncTask cancelTopTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_personal_activity);
        // Only binds views, and must run before topText, spaceText and topLayout are used below.
        bindViews();
        mountId = getIntent().getIntExtra("mount_id", 0);
        isTop = MountDataBaseManager.getInstance().isMountInShortCuts(mountId);
        libraryData = new LibraryMember();
        MountDataBaseManager.getInstance().loadMount(mountId, libraryData);
        setTitle(libraryData.getLibraryName());
        if (isTop) {
            topText.setText(R.string.lib_setting_to_top_cancel);
        } else {
            topText.setText(R.string.lib_setting_to_top);
        }
        // A positive entId reports the organisation quota, otherwise the personal quota; a total
        // of -1 is shown as unlimited instead of a used/total pair.
        if (libraryData.getEntId() > 0) {
            spaceText.setText(libraryData.getSizeOrgTotal() == -1 ? getString(R.string.no_limited) : String.format(getString(R.string
                    .format_org_usage), TextFormatter.formatSize(this, libraryData.getSizeOrgUse()), TextFormatter.formatSize(this,
                    libraryData.getSizeOrgTotal())));
        } else {
            spaceText.setText(libraryData.getSizeTotal() == -1 ? getString(R.string.no_limited) : String.format(getString(R.string
                    .format_org_usage), TextFormatter.formatSize(this, libraryData.getSizeUse()), TextFormatter.formatSize(this, libraryData
                    .getSizeTotal())));
        }
        topLayout.setOnClickListener(this);
    }

    private void bindViews() {
        spaceText = (TextView) findViewById(R.id.tv_lib_personal_space);
        topText = (TextView) findViewById(R.id.tv_lib_personal_top);
        topLayout=(RelativeLayout)findViewById(R.id.rl_lib_personal_top);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_lib_personal_top:
                // The loading dialog is shown once the request has started; the reply comes back
                // through onResult.
                if (isTop) {
                    // 2 is passed as the shortcut type to both the add and the remove call.
                    cancelTopTask = CloudApi.getInstance().deleteShortcut(this, mountId, 2);
                    if (cancelTopTask != null) {
                        ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), cancelTopTask);
                    }

                } else {
                    topTask = CloudApi.getInstance().addShortcut(this, mountId, 2);
                    if (topTask != null) {
                        ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), topTask);
                    }
                }
                break;
        }
    }

    @Override
    public void onResult(int taskId, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        }
        // 130 is the add reply and 131 the remove reply; each updates the local shortcut table
        // before broadcasting, so the refreshed library list reads the new state.
        if (taskId == 130) {
            if (result != null) {
                ShortCutsData data = (ShortCutsData) result;
                if (data.getCode() == 200) {
                    MountDataBaseManager.getInstance().addShortCut(data);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    ToastUtils.showToast(R.string.lib_setting_to_top_toast);
                    // Finishing here means isTop never has to flip while this screen is open.
                    finish();
                } else {
                    ToastUtils.showToastMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (taskId == 131) {
            if (result != null) {
                ShortCutsData data = (ShortCutsData) result;
                if (data.getCode() == 200) {
                    MountDataBaseManager.getInstance().removeShortCut(data);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    ToastUtils.showToast(R.string.lib_setting_to_top_cancel_toast);
                    finish();
                } else {
                    ToastUtils.showToastMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks are null until the first tap, hence the checks; cancel(true) also interrupts
        // a request that is still running.
        if (topTask != null) {
            topTask.cancel(true);
        }
        if (cancelTopTask != null) {
            cancelTopTask.cancel(true);
        }
    }


}
