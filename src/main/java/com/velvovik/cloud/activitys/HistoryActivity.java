/*
 * Lists the saved versions of one file. onCreate reads the file, mount and chat extras, shows a
 * loading layout and asks AccountManager for the history. The reply comes back to onTaskResult as
 * task 117, and only a code-200 reply swaps the loading layout for the list built by initView.
 */
package com.velvovik.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvovik.cloud.adapter.HistoryAdapter;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.TaskListener;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.FileHistoryData;
import com.velvovik.library.data.FileHistoryListData;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class HistoryActivity extends BaseActivity implements TaskListener {
    /**
     * When present, initView adds a discuss button to the title bar.
     */
    MountPropertyData mountData;
    ChatMetaData chatData;
    private String fullPath;
    /**
     * Kept so onDestroy can cancel the history request.
     */
    private AsyncTask loadTask;
    private ArrayList<FileHistoryData> historyList;
    private int mountId;
    private String fileName;
    /**
     * Runs only after the history reply, so historyList is set before the adapter uses it; it
     * replaces the loading layout set in onCreate.
     */
    private void initView() {
        setContentView(R.layout.listview);
        setTitle(fileName);
        ListView historyListView = (ListView) findViewById(R.id.list);
        historyListView.setAdapter(new HistoryAdapter(this, historyList));

        if (mountData != null) {
            LinearLayout functionContainer = (LinearLayout) getTitleBar().getCustomView().findViewById(
                    R.id.title_bar_function);
            View discussLayout = getLayoutInflater().inflate(R.layout.function_layout_discuss_btn,
                    null);
            Button discussBtn = (Button) discussLayout.findViewById(R.id.actionbar_disscuss_btn);
            functionContainer.addView(discussLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            discussBtn.setOnClickListener(new DiscussClickListener(this));
        }

        historyListView.setOnItemClickListener(new HistoryItemClickListener(this));
    }

    @Override
    public void onTaskResult(int taskId, Object object, int errorId) {
        // An errorId of 1 shows a generic error and leaves the loading layout in place.
        if (errorId == 1) {
            ToastUtils.showError();
        } else {
            switch (taskId) {
                case 117:
                    if (object != null) {
                        FileHistoryListData result = (FileHistoryListData) object;

                        if (result.getCode() == 200) {
                            ArrayList<FileHistoryData> _list = result.getList();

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
            }
        }
    }

    @Override
    public void onPageScrolled(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_histroy);
        getTitleBar().showBackButton();
        setContentView(R.layout.loading_view);

        Intent intent = getIntent();
        // The "filedata" extra is required: its mount id, path and name drive the request and the
        // title.
        FileData fileData = (FileData) intent.getParcelableExtra("filedata");
        mountId = fileData.getMountId();
        fullPath = fileData.getFullpath();
        fileName = fileData.getFilename();

        mountData = intent.getParcelableExtra("mount_property_data");
        chatData = intent.getParcelableExtra("chat_meta_data");
        loadTask = AccountManager.getInstance().getFileHistory((TaskListener) this, (Context) this, mountId,
                fullPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
