/*
 * Picks a file of the library of the "mount_id" extra to send to a member, after
 * EntLibrarySelectActivity chose the library. Folders open in place and the header row goes up
 * again; a file is picked with its check area or a tap, and Send opens
 * EntLibraryFilePermissionsActivity with it. The member extras are passed on as the library screen
 * does: "member_id" as the one recipient, and for select type 1 "member_name" with send type 4,
 * otherwise send type 5.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FileSelectAdapter;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class LibraryFileSelectActivity extends ToolbarActivity implements FileSelectAdapter.OnItemActionListener {

    private static final int MENU_SEND = Menu.FIRST;

    private ListView listView;
    private TextView emptyText;
    private FileSelectAdapter adapter;

    private int mountId;
    private String rootName;
    /**
     * The folder shown, "" for the library root; folder paths end with "/".
     */
    private String currentPath = "";
    private FileItem2 selectedFile;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_file_select);

        mountId = getIntent().getIntExtra("mount_id", 0);
        LibraryMember mount = MountDataBaseManager.getInstance().getMountById(mountId);
        rootName = mount == null ? getString(R.string.file_select_title) : mount.getLibraryName();

        listView = (ListView) findViewById(R.id.library_file_select_list);
        emptyText = (TextView) findViewById(R.id.library_file_select_empty_tv);
        listView.setEmptyView(emptyText);

        loadFolder("");
    }

    private void loadFolder(final String path) {
        currentPath = path;
        selectedFile = null;
        supportInvalidateOptionsMenu();
        setTitle(TextUtils.isEmpty(path) ? rootName : FolderListTask.nameOf(path));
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
        // Below the root, the first row leads up one folder.
        loadTask = new FolderListTask(emptyText, !TextUtils.isEmpty(path)) {
            @Override
            protected FileListResponse doInBackground(Void... params) {
                return CloudApi.getInstance().listFilesPage(mountId, path);
            }

            @Override
            void show(ArrayList<FileItem2> items) {
                adapter = new FileSelectAdapter(LibraryFileSelectActivity.this, items, getThumbnailLoader(), LibraryFileSelectActivity.this);
                listView.setAdapter(adapter);
            }
        }.execute();
    }

    private void goUp() {
        loadFolder(FolderListTask.parentOf(currentPath));
    }

    @Override
    public void onItemAction(FileSelectAdapter adapter, View view, int position, boolean checked) {
        if (view.getId() == R.id.file_list_return) {
            goUp();
            return;
        }
        FileItem2 item = (FileItem2) adapter.getItem(position);
        if (item.getDirFlag() == 1) {
            if (view.getId() == R.id.file_item_rl) {
                String path = item.getFullPath();
                loadFolder(path.endsWith("/") ? path : path + "/");
            }
            return;
        }
        // One file at a time: a tap on the picked file unpicks it.
        boolean pick = selectedFile != item;
        if (selectedFile != null) {
            selectedFile.setChecked(false);
        }
        selectedFile = pick ? item : null;
        item.setChecked(pick);
        adapter.setSelectedPosition(pick ? position : -1);
        adapter.notifyDataSetChanged();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (!TextUtils.isEmpty(currentPath)) {
            goUp();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SEND, 0, R.string.scr_menu_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(MENU_SEND).setEnabled(selectedFile != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SEND && selectedFile != null) {
            int selectFileType = getIntent().getIntExtra("select_library_file_type", 0);
            Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
            if (selectFileType == 1) {
                intent.putExtra("member_name", getIntent().getStringExtra("member_name"));
                intent.putExtra("send_file_type", 4);
            } else {
                intent.putExtra("send_file_type", 5);
            }
            ArrayList<Integer> memberIds = new ArrayList<>();
            memberIds.add(getIntent().getIntExtra("member_id", 0));
            intent.putExtra("member_ids", memberIds);
            intent.putExtra("filedata", (Parcelable) selectedFile);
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
