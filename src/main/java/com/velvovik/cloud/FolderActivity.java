/*
 * Lets the user choose a server folder as the target for a move, copy or upload, based on the
 * "folder_action" extra ("move", "copy" or "upload_file"). In upload mode a list of libraries
 * comes first; picking one sets selectedLibrary and mountId and opens that library's root. Every
 * openPath starts FolderLoadTask and sets isLoading, which blocks item taps and parent navigation
 * until onReceivedData clears it. Loader 115 results go to FileListLoadTask, while loaders 112 and
 * 113 end a progress-dialog operation and close the screen with RESULT_OK on code 200.
 */
package com.velvovik.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.adapter.FolderListAdapter;
import com.velvovik.cloud.adapter.LibraryListAdapter;
import com.velvovik.library.DataListener;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.FileListData;
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.MemberType;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.net.LibraryDataManager;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class FolderActivity extends Activity implements View.OnClickListener, DataListener {
    private final String tag = "FolderActivity";
    int orgId;
    int mountId;
    /**
     * Folder currently listed; an empty string is the mount root, and parents opened by the parent
     * button end with "/".
     */
    String currentPath;
    String rootName;
    ListView listView;
    FolderListAdapter fileAdapter;
    LibraryListAdapter libraryAdapter;
    private String folderAction;
    private String fullPaths;
    private String selectedLibrary;
    /**
     * Folder the items come from; OK is refused when it equals currentPath. The extra replaces the
     * "" default and may be null.
     */
    private String originPath = "";
    private TextView titleText;
    private TextView pathText;
    ImageButton okButton;
    private Button parentButton;

    AsyncTask transferTask;
    AsyncTask fileLoadTask;
    private TextView emptyText;
    /**
     * True from openPath until a non-112/113 callback reaches onReceivedData; item taps and the
     * parent button are ignored meanwhile.
     */
    private boolean isLoading;
    private AsyncTask libraryLoadTask;
    private AsyncTask pathLoadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the transition in finish(): fade in on open, fade out on close.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.hold);
        setContentView(R.layout.folder_view);

        Intent intent = getIntent();
        originPath = intent.getStringExtra("originPath");
        // folderAction is later compared with equals without a null check, so the "folder_action"
        // extra must be present.
        folderAction = intent.getStringExtra("folder_action");
        rootName = intent.getStringExtra("name");
        mountId = intent.getIntExtra("mount_id", 0);
        fullPaths = intent.getStringExtra("fullpaths");

        bindViews();
        setupViews();
    }

    /**
     * Clears the list first so stale entries cannot be tapped while loading. A non-empty path
     * shows its name with slashes removed and enables the parent button. The root shows rootName,
     * keeping the parent button enabled only in upload mode, where it leads back to the library
     * list.
     */
    final void openPath(String path, int mount_id) {
        listView.setAdapter(null);
        if (!TextUtils.isEmpty(path)) {
            setPathText(NetUtils.getNameFromPath(path).replace("/", ""));
            parentButton.setEnabled(true);
        } else {
            setPathText(rootName);
            parentButton.setEnabled(folderAction.equals("upload_file"));
        }
        mountId = mount_id;
        currentPath = path;
        isLoading = true;
        pathLoadTask = new FolderLoadTask(this, path, mount_id).execute();
    }

    private void setPathText(String path) {
        pathText.setText(path);
    }

    /**
     * The parent button starts disabled, and the empty view shows the loading tip until a listener
     * callback changes it.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.folder_title_tv);
        pathText = (TextView) findViewById(R.id.folder_path_title_tv);
        okButton = (ImageButton) findViewById(R.id.folder_ok_imgbtn);
        ImageButton cancelButton = (ImageButton) findViewById(R.id.folder_cancel_imgbtn);
        parentButton = (Button) findViewById(R.id.folder_parent_director_btn);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        parentButton.setOnClickListener(this);

        // Listview
        listView = (ListView) findViewById(R.id.list);
        View emptyView = findViewById(R.id.empty_ll);
        listView.setEmptyView(emptyView);
        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        emptyText.setText(R.string.tip_is_loading);
        parentButton.setEnabled(false);
    }

    private void setupViews() {
        updateTitle();

        // Upload mode starts at the library list; move and copy open the mount root straight away.
        if (folderAction.equals("upload_file")) {
            showLibraryList();
        } else {
            openPath("", this.mountId);
        }
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Shows libraries from LibraryDataManager at once, keeping those with orgid not 0 and a member
     * type other than BOOKER, then refreshes them with LibraryLoadTask. OK is hidden because a
     * library list is no valid target.
     */
    private void showLibraryList() {
        setPathText(getString(R.string.select_library));
        okButton.setVisibility(View.INVISIBLE);

        ArrayList<LibraryData> list = LibraryDataManager.queryLibraries("orgid!=0 AND membertype!=" + MemberType.BOOKER.ordinal(), null, true);
        libraryAdapter = new LibraryListAdapter(this, list);
        listView.setAdapter(libraryAdapter);

        libraryLoadTask = new LibraryLoadTask(this).execute();
    }

    public String getSelectedLibrary() {
        return selectedLibrary;
    }

    public void setSelectedLibrary(String selectedLibrary) {
        this.selectedLibrary = selectedLibrary;
    }

    public void showFiles(ArrayList<FileData> list) {
        fileAdapter = new FolderListAdapter(this, list);
        listView.setAdapter(fileAdapter);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Taps are dropped while a folder load is pending, so the adapter in use cannot change
            // under the click.
            if (isLoading) {
                return;
            }
            // While no library is chosen in upload mode, taps pick a library; after that every tap
            // is read as a folder from fileAdapter.
            if (folderAction.equals("upload_file") && selectedLibrary == null) {
                LibraryData libraryData = (LibraryData) libraryAdapter.getItem(position);
                setSelectedLibrary(libraryData.getName());
                mountId = libraryData.getMountId();
                parentButton.setEnabled(true);
                openPath("", libraryData.getMountId());
                okButton.setVisibility(View.VISIBLE);
            } else {
                FileData fileData = (FileData) fileAdapter.getItem(position);
                // enterFolder is called before openPath so the adapter's depth follows navigation;
                // the parent button calls backToParent to undo it.
                fileAdapter.enterFolder(fileData);
                openPath(fileData.getFullPath(), mountId);
            }
        }
    };

    /**
     * An unknown action leaves the title as set by the layout.
     */
    public void updateTitle() {
        if (folderAction.equals("move")) {
            titleText.setText(R.string.tip_where_move_to);
        } else if (folderAction.equals("copy")) {
            titleText.setText(R.string.tip_where_copy_to);
        } else if (folderAction.equals("upload_file")) {
            titleText.setText(R.string.tip_where_upload_to);
        }
    }

    @Override
    public void onEmpty(int mountId) {
        emptyText.setText(R.string.no_more_folder);
    }

    @Override
    public void onReceivedData(int loaderId, Object data, int serverResultCode) {
        // Loaders 112 and 113 end a progress-dialog operation and leave isLoading unchanged; every
        // other loader marks the folder load as finished.
        if (loaderId == 112 || loaderId == 113) {
            ToastUtils.dismissProgressDialog(this);
        } else {
            isLoading = false;
        }

        if (serverResultCode == 1) { // It is not connect to the server.
            emptyText.setText(R.string.tip_net_is_not_available);
        } else if (loaderId == 115) { // List files of the specified path.
            if (data != null) { // The server has returned the responding data.
                FileListData responseData = (FileListData) data;
                if (responseData.getCode() == 200) {
                    final ArrayList<FileData> list = responseData.getFileList();
                    // The file list goes on to FileListLoadTask together with the response instead
                    // of being shown here.
                    fileLoadTask = new FileListLoadTask(this, list, responseData).execute();
                } else {
                    String description = responseData.getErrorMsg();
                    ToastUtils.showToast(description);
                }
            } else {// The server has not returned the responding data(not connected).
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (loaderId == 112) {
            if (data != null) {
                ResponseData responseData = (ResponseData) data;
                if (responseData.getCode() == 200) {
                    // RESULT_OK tells the caller that the operation succeeded before the screen
                    // closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    String errorMsg = responseData.getErrorMsg();
                    ToastUtils.showToast(errorMsg);
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (loaderId == 113) {
            if (data != null) {
                ResponseData responseData = (ResponseData) data;
                if (responseData.getCode() == 200) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    String errorMsg = responseData.getErrorMsg();
                    ToastUtils.showToast(errorMsg);
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onLoading(int mountId) {
        emptyText.setText(R.string.tip_is_loading);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
    }

    @Override
    public void onBackPressed() {
        // Leaving upload mode by back clears the application's shared URI, the same as the cancel
        // button.
        if (folderAction.equals("upload_file")) {
            GKApplication.getInstance().clearShareUri();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_cancel_imgbtn:
                if (folderAction.equals("upload_file")) {
                    GKApplication.getInstance().clearShareUri();
                }
                finish();
                break;
            case R.id.folder_ok_imgbtn:
                if (folderAction.equals("upload_file")) { // Upload files.
                    // Uploads the application's shared URI into currentPath of the chosen mount;
                    // return skips the copy/move code below.
                    Uri uri = ((GKApplication) getApplication()).getShareUri();
                    ToastUtils.showProgressDialog(this, getString(R.string.tip_is_handling), null, true);
                    AccountManager.getInstance().uploadFiles(currentPath, uri, this, this.mountId, orgId, new UploadFilesCallback(this));
                    return;
                }

                // The local originPath shadows the field, and this.originPath is the source.
                // Choosing the source folder as target is refused; a null source skips the check.
                String originPath = currentPath;
                if (this.originPath != null && this.originPath.equals(originPath)) {
                    ToastUtils.showToast(R.string.tip_target_path_is_same_with_orginpath);
                    return;
                }

                String tip = null;
                if (folderAction.equals("copy")) {
                    tip = getString(R.string.tip_is_copying);
                } else {
                    tip = getString(R.string.tip_is_moving);
                }
                ToastUtils.showProgressDialog(this, tip, new TransferCancelListener(this), false);
                if (folderAction.equals("copy")) { // Copy.
                    // The same mountId is passed as source and target, so copies and moves stay
                    // within one library.
                    transferTask = AccountManager.getInstance().copyFiles(this, this, mountId, fullPaths, mountId, currentPath);
                } else if (folderAction.equals("move")) { // Move.
                    transferTask = AccountManager.getInstance().moveFiles(this, this, mountId, fullPaths, mountId, currentPath);
                }
                break;
            case R.id.folder_parent_director_btn:
                if (isLoading) {
                    return;
                }
                // The mount root is reached only in upload mode, since openPath disables the
                // button at the root otherwise. Going up from the root returns to the library
                // list.
                if (currentPath.replace("/", "").equals("")) {
                    setSelectedLibrary(null);
                    showLibraryList();
                    parentButton.setEnabled(false);
                    fileAdapter.backToParent();
                } else {
                    // A non-empty parent gets a trailing slash like other opened paths; an empty
                    // parent opens the mount root.
                    String path = NetUtils.getParentPath(currentPath);
                    if (!TextUtils.isEmpty(path)) {
                        path += "/";
                    }
                    fileAdapter.backToParent();
                    openPath(path, this.mountId);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GKApplication.getInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.getInstance().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each load task is cancelled with interruption so no pending result arrives after the
        // screen is gone.
        if (pathLoadTask != null) {
            pathLoadTask.cancel(true);
        }
        if (fileLoadTask != null) {
            fileLoadTask.cancel(true);
        }
        if (libraryLoadTask != null) {
            libraryLoadTask.cancel(true);
        }
    }
}
