/*
 * Lists the saved versions of one file. onCreate reads the file of the "filedata" extra, shows the
 * loading spinner and asks CloudApi.getFileHistory for the history. The reply comes back to
 * onResult as task 117, and only a code-200 reply hides the spinner and fills the list built by
 * initView. A version's actions preview it or restore it (CloudApi.revertFile, task 121).
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.HistoryAdapter;
import com.velvovik.cloud.data.FileActivity;
import com.velvovik.cloud.data.FileActivityList;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class HistoryActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback,
        HistoryAdapter.HistoryActionListener {
    private FileItem2 fileData;
    private String fullPath;
    /**
     * Kept so onDestroy can cancel the history request.
     */
    private AsyncTask loadTask;
    private ArrayList<FileActivity> historyList;
    private int mountId;
    private String fileName;
    /**
     * Runs only after the history reply, so historyList is set before the adapter uses it; it
     * hides the loading spinner shown in onCreate.
     */
    private void initView() {
        findViewById(R.id.history_loading_pb).setVisibility(View.GONE);
        setTitle(fileName);
        ListView historyListView = (ListView) findViewById(R.id.history_list);
        // Each row's look and revert controls come back to onItemAction.
        historyListView.setAdapter(new HistoryAdapter(this, historyList, this, historyListView, true));
    }

    @Override
    public void onResult(int taskId, Object object, int errorId) {
        // An errorId of 1 is the network check failing; the loading spinner stays.
        if (errorId == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
        } else {
            switch (taskId) {
                case 117:
                    if (object != null) {
                        FileActivityList result = (FileActivityList) object;

                        if (result.getCode() == 200) {
                            ArrayList<FileActivity> _list = result.getFiles();

                            // A reply without a list is shown as an empty list rather than passing
                            // null to the adapter.
                            if (_list == null) {
                                historyList = new ArrayList<>();
                            } else {
                                historyList = _list;
                            }

                            initView();
                        } else {
                            ToastUtils.show(result.getErrorMsg());
                        }
                    } else {
                        // A null result is reported as a failed server connection.
                        ToastUtils.show(R.string.tip_connect_server_failed);
                    }

                    break;

                case 121:
                    // A restored version becomes the newest one, so the history is read again.
                    if (object != null && ((ResponseData) object).getCode() == 200) {
                        ToastUtils.show(R.string.scr_tip_reverted);
                        setResult(RESULT_OK);
                        loadHistory();
                    } else {
                        ToastUtils.show(object == null ? getString(R.string.tip_connect_server_failed)
                                : ((ResponseData) object).getErrorMsg());
                    }
                    break;
            }
        }
    }

    /**
     * The look control previews the version; the revert control asks first, then restores it.
     */
    @Override
    public void onItemAction(HistoryAdapter historyAdapter, View view, int position) {
        final FileActivity version = (FileActivity) historyAdapter.getItem(position);
        if (version == null) {
            return;
        }
        if (view.getId() == R.id.file_item_drop_down_control_look) {
            FileItem2 item = new FileItem2();
            item.setMountId(mountId);
            item.setFullPath(fullPath);
            item.setFileName(fileName);
            item.setFileHash(version.getFileHash());
            item.setFileSize(version.getFileSize());
            item.setHash(fileData.getHash());
            item.setDescription(version.getHid());
            FilePreviewer.getInstance().previewFile(this, item, false, 1, 0, false);
        } else if (view.getId() == R.id.file_item_drop_down_control_revert) {
            DialogBuilder.create(this)
                    .setTitle(R.string.title_histroy)
                    .setMessage(getString(R.string.history_item_version, String.valueOf(version.getVersion())))
                    .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            loadTask = CloudApi.getInstance().revertFile(fullPath, mountId, version.getHid(), HistoryActivity.this);
                        }
                    })
                    .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                        }
                    })
                    .build().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(R.string.title_histroy);

        Intent intent = getIntent();
        // The "filedata" extra is required: its mount id, path and name drive the request and the
        // title.
        fileData = intent.getParcelableExtra("filedata");
        mountId = fileData.getMountId();
        fullPath = fileData.getFullPath();
        fileName = fileData.getFileName();

        loadHistory();
    }

    private void loadHistory() {
        findViewById(R.id.history_loading_pb).setVisibility(View.VISIBLE);
        loadTask = CloudApi.getInstance().getFileHistory(this, mountId, fileData.getDirFlag(), fullPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
