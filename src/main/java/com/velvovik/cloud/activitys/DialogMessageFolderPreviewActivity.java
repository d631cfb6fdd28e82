/*
 * Browses a folder that was shared in a chat, from the DialogMessage of the "dialog_message_data"
 * extra. Listings come from CloudApi.listFilesByDialog with the message's dialog and message ids,
 * which grant access to the shared folder only. Sub-folders open in place, the header row goes up,
 * but never above the shared folder. A file opens in the previewer with the message's permissions.
 * The menu saves the shared folder into a library through FolderActivity.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;

public class DialogMessageFolderPreviewActivity extends ToolbarActivity implements FileListAdapter.OnFileClickListener {

    private static final int MENU_SAVE = Menu.FIRST;

    private ListView listView;
    private TextView emptyText;
    private FileListAdapter adapter;

    private DialogMessage message;
    private int mountId;
    /**
     * The shared folder, with a trailing "/"; the list never goes above it.
     */
    private String rootPath;
    private String currentPath;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_message_folder_preview);

        message = getIntent().getParcelableExtra("dialog_message_data");
        if (message == null || message.getFiles() == null || message.getFiles().isEmpty()) {
            finish();
            return;
        }
        FileMessageData folder = message.getFiles().get(0);
        mountId = folder.getItemId();
        rootPath = folder.getDirPath();

        listView = (ListView) findViewById(R.id.folder_preview_list);
        emptyText = (TextView) findViewById(R.id.folder_preview_empty_tv);
        listView.setEmptyView(emptyText);

        loadFolder(rootPath);
    }

    private void loadFolder(final String path) {
        currentPath = path;
        setTitle(FolderListTask.nameOf(path));
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (adapter != null) {
            adapter.clear();
        }
        if (!TextFormatter.isNetworkAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            return;
        }
        emptyText.setText(R.string.tip_is_loading);
        loadTask = new FolderListTask(emptyText, !isRoot()) {
            @Override
            protected FileListResponse doInBackground(Void... params) {
                return CloudApi.getInstance().listFilesByDialog(mountId, path, message.getDialogId(), message.getMessageId());
            }

            @Override
            void show(ArrayList<FileItem2> items) {
                adapter = new FileListAdapter(DialogMessageFolderPreviewActivity.this, items, getThumbnailLoader(),
                        DialogMessageFolderPreviewActivity.this);
                listView.setAdapter(adapter);
            }
        }.execute();
    }

    private boolean isRoot() {
        return currentPath.equals(rootPath);
    }

    private void goUp() {
        String parentPath = FolderListTask.parentOf(currentPath);
        // The shared folder is the top; its parent is not shared.
        loadFolder(parentPath.length() < rootPath.length() ? rootPath : parentPath);
    }

    @Override
    public void onItemClick(FileListAdapter adapter, View view, int position) {
        if (view.getId() == R.id.file_list_return) {
            goUp();
            return;
        }
        FileItem2 item = (FileItem2) adapter.getItem(position);
        if (item.getDirFlag() == 1) {
            String path = item.getFullPath();
            loadFolder(path.endsWith("/") ? path : path + "/");
            return;
        }
        Permissions permissions = message.getPermission();
        if (permissions != null && !permissions.getFileRead() && !permissions.getFilePreview()) {
            DialogHelper.showNoPermission(getString(R.string.view_file));
            return;
        }
        boolean canRead = permissions == null || permissions.getFileRead();
        item.setMountId(mountId);
        FilePreviewer.getInstance().previewFileWithDialog(this, item, canRead, 2, 1, message);
    }

    @Override
    public void onBackPressed() {
        if (currentPath != null && !isRoot()) {
            goUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, 0, R.string.scr_menu_save_to_library);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            Intent intent = new Intent(this, FolderActivity.class);
            intent.putExtra("folder_action", "dialog_save_file");
            intent.putExtra("dialog_message_data", message);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
