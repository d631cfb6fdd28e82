/*
 * Shows one library (mount) as a browsable folder list and handles moving between folders,
 * multi-select edit actions and uploads into the current folder. loadMountInfo fills the mount
 * fields first; loadData then, when mountStatus is 0, fetches a download server and probes its
 * status URL before registerFileReceiver picks the starting folder from the hosting activity's
 * intent or the root. Every navigation goes through loadFolder, which records mountId and
 * currentPath and asks FileLoader for children. Results return through onItems and
 * onList on the main handler, and targetPath (set by onPathChanged) names the row to
 * scroll to. editMode, switched by onSelectionChanged and the action-mode callback, gates
 * navigation, reloading and the add button.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bugtags.library.Bugtags;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileRecycleActivity;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.LibPersonalActivity;
import com.velvovik.cloud.activitys.LibSettingActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.data.CodeResult;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.data.ServerAddress;
import com.velvovik.cloud.data.ServerAddressListData;
import com.velvovik.cloud.helper.CameraCapture;
import com.velvovik.cloud.helper.EmptyView;
import com.velvovik.cloud.manager.DownloadNetTransformHelper;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.FileUploader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.AudioRecordActivity;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.activitys.ImageScannerActivity;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.imagepicker.ImagePickerOptions;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds on BaseFileListFragment and uses its shared state: currentPath, targetPath,
 * fileAdapter, listView, addButton, emptyViewHelper, emptyText, mainHandler, isLoaded and
 * needsRefresh. Clicks on the return view come in through onClick, and row button clicks come in
 * through onItemButtonClick.
 */
public class FileListFragment2 extends BaseFileListFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     * REQUEST_TAKE_PHOTO is the one used when the ImageGridActivity picker is launched.
     */
    private static final int SCAN_FILE_REQUEST_CODE = 1007;
    private static final int AUDIO_API_REQUEST_CODE = 1008;
    private static final int GET_CAPTURE_API_REQUEST_CODE = 1009;
    private static final int FOLDER_PICKER_REQUEST_CODE = 1013;
    private static final int LIBRARY_SETTING_REQUEST_CODE = 1015;
    private static final int RECYCLE_BIN_REQUEST_CODE = 1225;
    private static final int REQUEST_TAKE_PHOTO = 4;
    /**
     * The two values editMode can hold. ON means rows are being checked inside the support action
     * mode. OFF means normal browsing.
     */
    private static final int EDIT_MODE_OFF = 0;
    private static final int EDIT_MODE_ON = 1;

    /**
     * Created anew by each openCamera call. The GET_CAPTURE_API_REQUEST_CODE branch reads the
     * photo path from it and is skipped while it is still null.
     */
    private CameraCapture cameraHelper;
    /**
     * Replaced on every uploadFiles call, so it holds only the most recent batch.
     */
    private FileUploader uploader;

    /**
     * Assigned only in onCreateActionMode. The delete, move, copy and cache items are enabled only
     * while selectedCount is above zero.
     */
    private MenuItem deleteItem;
    private MenuItem moveItem;
    private MenuItem copyItem;
    private MenuItem selectAllItem;
    private MenuItem cacheItem;

    /**
     * Set through onTaskStarted once FilePreviewer begins caching, so that onDestroy can cancel
     * it.
     */
    private AsyncTask cacheTask;

    /**
     * Number of checked rows. It is reset to 0 when edit mode starts, set to the adapter count by
     * select-all, and moved by one for each row toggle.
     */
    private int selectedCount;
    private int editMode;
    /**
     * Runs the download-server lookup started by loadData. onDestroy cancels it.
     */
    private AsyncTask downloadTask;
    /**
     * Storage point taken from the mount and sent to getServers as the key for the "download"
     * lookup.
     */
    private String downloadKey;
    /**
     * Time of the last ACTION_DOWN on the add button. It is compared with the ACTION_UP time
     * against longPressThreshold, in milliseconds, so holding the button for more than 5000 ms
     * sends feedback instead of opening the add sheet.
     */
    private long touchDownTime;
    private int longPressThreshold = 5000;

    /**
     * The in-flight create-folder request. The dialog's negative button cancels it and clears it
     * to null.
     */
    private AsyncTask newFolderTask;
    /**
     * The new-folder dialog's positive button, captured in onShow. The text watcher and the
     * positive-click handler both toggle it.
     */
    private View positiveButton;
    /**
     * Permissions for the whole mount. Checks use it whenever parentMountId is not positive or an
     * item carries no permission of its own.
     */
    private Permissions mountProperty;
    private int mountId;
    /**
     * Taken from getEntId. A positive value lets per-item or per-folder permissions override
     * mountProperty.
     */
    private int parentMountId;
    private int orgId;
    /**
     * Taken from getOrgType. The value 20 routes the library-setting menu to LibPersonalActivity
     * instead of LibSettingActivity.
     */
    private int mountType;
    /**
     * Library name, used as the title whenever the root (empty path) is shown.
     */
    private String libraryName;
    /**
     * Taken from getStorageEthernet. A value of 0 makes loadData probe a download server before
     * showing any folder.
     */
    private int mountStatus;
    private AsyncTask statusTask;
    /**
     * Built from the first returned server as getFullUrl() + "/status" and fetched by statusTask.
     */
    private String statusUrl;

    /**
     * Stack of firstVisibleItem values. One is pushed each time a subfolder is opened and popped
     * by restoreSelection when the parent is shown again. It is cleared on redirects, on direct
     * opens and on the first load.
     */
    private final ArrayList<Integer> scrollPositions = new ArrayList<>();
    /**
     * True while the list was opened by an intent redirect. restoreSelection then keeps
     * targetPath and highlights the matched row.
     */
    private boolean redirected;

    /**
     * Copies the mount's fields into this fragment. It must run before loadData, because loadData
     * reads mountStatus and downloadKey, and registerFileReceiver and onCreateOptionsMenu read the
     * expiry state set here from parentMountId. onMountChanged calls it again when the current
     * mount is updated.
     */
    public void loadMountInfo(LibraryMember mount) {
        mountId = mount.getMountId();
        mountProperty = mount.getProperties();
        libraryName = mount.getLibraryName();
        orgId = mount.getOrgId();
        parentMountId = mount.getEntId();
        mountType = mount.getOrgType();
        mountStatus = mount.getStorageEthernet();
        downloadKey = mount.getStoragePoint();

        emptyViewHelper.loadExpiredState(parentMountId);
    }

    /**
     * 返回上级目录
     */
    public void openParentFolder() {
        // Does nothing in edit mode, so the rows checked in the current folder stay as they are.
        if (editMode == EDIT_MODE_OFF) {
            // Records the folder being left as targetPath. When its parent loads,
            // restoreSelection finds that folder's row and scrolls back to it, using the pushed
            // scroll position if there is one.
            redirected = false;
            String fullPath = currentPath;
            onPathChanged(fullPath);
            String parentPath = TextFormatter.getParentPath(fullPath);
            // Adds a trailing slash to a non-empty parent that lacks one, so folder paths keep the
            // "dir/" form used elsewhere; for example "a" becomes "a/". An empty parent means the
            // root and stays empty.
            if (!TextUtils.isEmpty(parentPath) && !parentPath.endsWith("/")) {
                parentPath += "/";
            }
            loadFolder(parentPath, mountId);
        }
    }

    /**
     * 重定向至文件
     */
    public void redirectToFile(String fullPath, int mountId) {
        // Loads the folder that contains fullPath, with targetPath set to the file itself. After
        // the load, restoreSelection scrolls to that file's row. The stack is cleared so the row
        // index, not an old scroll position, decides where the list lands.
        AppLog.logTrace("-------->redirectToFile");
        scrollPositions.clear();
        onPathChanged(fullPath);
        String parentPath = TextFormatter.getParentPath(fullPath);
        // Same slash rule as openParentFolder: "x/y" as parent becomes "x/y/", and "" (root) is left
        // alone.
        if (!parentPath.equals("") && !parentPath.endsWith("/")) {
            parentPath += "/";
        }
        loadFolder(parentPath, mountId);
    }


    /**
     * 打开文件夹
     */
    public void openFolder(String fullPath, int mountId) {
        // Loads fullPath itself, with targetPath set to that same path and the scroll stack
        // emptied.
        scrollPositions.clear();
        onPathChanged(fullPath);
        loadFolder(fullPath, mountId);
    }


    @Override
    public void loadData() {
        // A mountStatus of 0 requires a reachable download server before any folder is shown. Any
        // other value goes straight to registerFileReceiver.
        if (mountStatus == 0) {
            downloadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    return runTask(params);
                }

                protected Object runTask(Void... params) {
                    // Asks the API for the "download" servers of this mount's storage point.
                    return CloudApi.getInstance().getServers("download", downloadKey);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // A null result leaves the screen as it is; no empty state is shown.
                    if (o != null) {
                        ServerAddressListData data = (ServerAddressListData) o;
                        if (data.getCode() == 200) {
                            ArrayList<ServerAddress> servers = data.getServers();
                            // Only the first server is used. With an empty list, statusUrl stays
                            // at its previous value.
                            if (servers.size() > 0) {
                                ServerAddress downloadServer = servers.get(0);
                                String ip = downloadServer.getFullUrl();
                                downloadServer.getFullUrlIn();
                                statusUrl = ip + "/status";
                            }

                            // Nested in the first task's onPostExecute, so the status probe starts
                            // only after the server address is known.
                            statusTask = new AsyncTask<Void, Void, Object>() {
                                @Override
                                protected Object doInBackground(Void... params) {
                                    return runTask(params);
                                }

                                protected Object runTask(Void... params) {
                                    return CloudApi.getInstance().getRawData(statusUrl);
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    if (o != null) {
                                        CodeResult codeResult = (CodeResult) o;
                                        // A 200 status lets the folder load proceed. Any other
                                        // code hides search and the add button and shows the
                                        // STORAGE_ETHERNET empty view, and no folder is loaded.
                                        if (codeResult.getCode() == 200) {
                                            registerFileReceiver();
                                        } else {
                                            if (searchMenuItem != null) searchMenuItem.setVisible(false);
                                            addButton.setVisibility(View.GONE);
                                            emptyViewHelper.show(EmptyView.EmptyType.STORAGE_ETHERNET);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            // The same hidden-controls state as a failed status probe, used when
                            // the server lookup itself returns a code other than 200.
                            if (searchMenuItem != null) searchMenuItem.setVisible(false);
                            addButton.setVisibility(View.GONE);
                            emptyViewHelper.show(EmptyView.EmptyType.STORAGE_ETHERNET);
                        }
                    }
                }
            }.execute();

        } else {
            registerFileReceiver();
        }
    }

    /**
     * Chooses the first folder to show once the mount is usable. It always starts with an empty
     * scroll stack.
     */
    protected void registerFileReceiver() {
        scrollPositions.clear();
        Intent intent;
        // Falls back to an empty Intent when the fragment is detached. getBooleanExtra then
        // returns false and the root is requested; loadFolder itself returns early while the
        // fragment is not added.
        if (getActivity() != null) {
            intent = getActivity().getIntent();
        } else {
            intent = new Intent();
        }

        // The expiry state was set in loadMountInfo. Only NO_EXPIRED loads anything, and it uses
        // the intent's "is_redirect" flag to choose between handleRedirect and the root.
        switch (emptyViewHelper.getExpiredState()) {
            case NO_EXPIRED:
                redirected = intent.getBooleanExtra("is_redirect", false);
                if (redirected) {
                    handleRedirect(intent);
                } else {
                    loadFolder("", mountId);
                }
                break;
            // Expired product or trial: shows the matching empty view, hides the add button and
            // loads no folder.
            case PRODUCT_EXPIRED:
                emptyViewHelper.show(EmptyView.EmptyType.EXPIRED_PRODUCT);
                addButton.hide();
                break;
            case TRAIL_EXPIRED:
                emptyViewHelper.show(EmptyView.EmptyType.EXPIRED_TRIAL);
                addButton.hide();
                break;
        }
    }

    /**
     * Reads "fullpath" and "dir" from the intent. A dir value of 1 opens that path as a folder;
     * any other value, including the default 0, loads its parent and targets the file. Setting
     * redirected first makes restoreSelection highlight the target.
     */
    public void handleRedirect(Intent intent) {
        redirected = true;
        String fullPath = intent.getStringExtra("fullpath");
        int dirFlag = intent.getIntExtra("dir", 0);
        if (dirFlag == 1) {
            openFolder(fullPath, mountId);
        } else {
            redirectToFile(fullPath, mountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected below are called for this
        // fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 进入下层文件夹，读取网络内容或本地文件
     */
    private void loadFolder(String fullPath, int mountId) {
        // Returns early when the fragment is not attached, because the steps below need
        // getActivity() and the views.
        if (!isAdded()) return;

        if (menuHidden) {
            showFileList();
        }

        // Shows the loading text and hides the empty view until onList decides which
        // empty type applies.
        emptyText.setText(R.string.tip_is_loading);
        emptyViewHelper.hide();

        // Both are set before the request starts. onList compares against them, so
        // results for any other path or mount are dropped.
        this.mountId = mountId;
        this.currentPath = fullPath;

        // Folds up any open row drop-down whenever a new folder is entered.
        collapseExpandedRow(false);

        // An empty path is the root: the title becomes the library name and the return view is
        // hidden. Otherwise the title is the folder name taken from the path.
        boolean isRoot = TextUtils.isEmpty(fullPath);
        String fileName = TextFormatter.getNameFromPath(fullPath);
        updateTitle(isRoot ? libraryName : fileName);
        emptyReturnView.setVisibility(isRoot ? View.GONE : View.VISIBLE);
        // Stops any directory load still running, so only the newest request stays active.
        cancelLoading();
        // Results come back through this fragment's onItems and onList callbacks.
        FileLoader.getInstance().loadChildren(getActivity(), fullPath, mountId, 0, this);
    }


    /**
     * 取消目录加载线程
     */
    private void cancelLoading() {
        // Also called from onDestroy, so no directory thread outlives the fragment.
        FileLoader.getInstance().cancelDirThread();
    }

    /**
     * Confirmation shown before large cache jobs. Only the positive button continues to
     * cacheSelected with the same action mode; the negative button does nothing more.
     */
    private void showCacheDialog(final ActionMode mode, String message) {
        DialogBuilder.create(getActivity())
                .content(message)
                .onNegative(null)
                .onPositive(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        cacheSelected(mode);
                    }
                })
                .build()
                .show();
    }

    private void cacheSelected(final ActionMode mode) {
        // Checks for a network before anything is collected, showing the no-network dialog and
        // returning otherwise.
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        // The adapter filters the checked rows against mountProperty and hands back the cacheable
        // FileItem2 list through the callback.
        fileAdapter.collectCacheable(mountProperty, new ResultCallback() {
            @Override
            public void onResult(Object o) {
                final ArrayList<FileItem2> list = (ArrayList<FileItem2>) o;
                FilePreviewer.getInstance().cacheFiles(getActivity(), list, new FilePreviewer.PreviewCallback() {
                    @Override
                    public void onTaskStarted(AsyncTask asyncTask) {
                        // Kept so that onDestroy can cancel the caching task.
                        cacheTask = asyncTask;
                        ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_handling), cacheTask);
                    }

                    @Override
                    public void onReady() {
                        // Runs when caching is ready. A tip is shown if folders were among the
                        // selection, and finishing the mode triggers onDestroyActionMode, which
                        // leaves edit mode.
                        ToastUtils.dismissProgress(getActivity());
                        if (fileAdapter.hasSelectedDirectory()) {
                            DialogHelper.showTextRes(R.string.yk_library_file_multi_cache_folder_tip);
                        }
                        mode.finish();
                    }
                });
            }
        });
    }

    /**
     * 同步部分全选按钮
     */
    private void syncSelectAll() {
        // Checked only when every adapter row is counted as selected. For example, with 5 rows and
        // 5 checked it is checked; unchecking one gives 4 ≠ 5, so it is unchecked.
        selectAllItem.setChecked(getSelectableCount() == selectedCount);

    }

    /**
     * Number of adapter rows that can be checked, leaving out the parent row.
     */
    private int getSelectableCount() {
        int count = fileAdapter.getCount();
        if (count > 0 && ((FileItem2) fileAdapter.getItem(0)).isLocal()) {
            count--;
        }
        return count;
    }

    /**
     * Cancels the directory loader and the cache, server-lookup and status tasks so none of them
     * reports back after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoading();
        if (cacheTask != null) cacheTask.cancel(true);
        if (downloadTask != null) downloadTask.cancel(true);
        if (statusTask != null) statusTask.cancel(true);
    }

    /**
     * Returns the current editMode, either EDIT_MODE_OFF (0) or EDIT_MODE_ON (1).
     */
    public int getEditMode() {
        return editMode;
    }

    /**
     * Dialog for creating a subfolder of currentPath. The custom view supplies the name field, a
     * message line for name errors and a status line for request progress.
     */
    private void showNewFolderDialog() {
        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText input = (EditText) viewDialog.findViewById(R.id.dialog_edit);
        input.setHint(R.string.dialog_new_folder_hint);
        final TextView fileExistMsg = (TextView) viewDialog.findViewById(R.id.dialog_check);
        final TextView statusText = (TextView) viewDialog.findViewById(R.id.dialog_doing);
        DialogBuilder dialog = DialogBuilder.create(getActivity())
                .title(getResources().getString(R.string.new_folder))
                .customView(viewDialog);
        // Cancelling aborts any create request still running. With autoDismiss(false), the success
        // path closes the dialog itself through dismiss().
        dialog.onNegative(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        if (newFolderTask != null) {
                            newFolderTask.cancel(true);
                            newFolderTask = null;
                        }
                    }
                })
                .autoDismiss(false);
        dialog.onPositive(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(final DialogInterface dialog) {
                        statusText.setText(R.string.tip_is_creating);
                        statusText.setVisibility(View.VISIBLE);
                        // Builds the new folder path as currentPath + formatted name + "/". For
                        // example, currentPath "docs/" and input "Plans" give "docs/Plans/" if
                        // formatFileName leaves the name unchanged.
                        final String fileName = TextFormatter.formatFileName(input.getText().toString());
                        final String fullPath = currentPath + fileName + "/";

                        // Captures the mount at click time, so the callback records the folder
                        // under the mount it was created in.
                        final int targetMountId = mountId;
                        FileDataBaseManager dbManager = FileDataBaseManager.getInstance();

                        // Checks the local file database first. A matching path shows the
                        // same-name message and sends no request.
                        if (dbManager.isPathExists(fullPath, targetMountId)) {
                            statusText.setVisibility(View.GONE);
                            fileExistMsg.setVisibility(View.VISIBLE);
                            fileExistMsg.setText(R.string.same_file_name_exist);
                        } else {
                            // Disabled while the request runs so it cannot be sent twice, and
                            // enabled again on any response.
                            positiveButton.setEnabled(false);
                            newFolderTask = CloudApi.getInstance().transferAsync(targetMountId, fullPath, "", 0L, new BaseHttpEngine.ResponseCallback() {
                                @Override
                                public void onResult(int apiCode, Object result, int errorType) {
                                    positiveButton.setEnabled(true);
                                    // errorType 1 shows the no-network text and stops; the dialog
                                    // stays open for another try.
                                    if (errorType == 1) {
                                        statusText.setText(R.string.tip_net_is_not_available);
                                        return;
                                    }

                                    // Only apiCode 11 is handled. A null result shows a connection
                                    // failure, and a non-200 code shows the server's error
                                    // message; both keep the dialog open.
                                    if (apiCode == 11) {
                                        if (result != null) {
                                            FileOperationResult operationResult = (FileOperationResult) result;
                                            // On success the folder is added to the local database
                                            // as a directory (dir flag 1) with the returned hash.
                                            // targetPath is set to the returned path, so the
                                            // reload scrolls to the new folder.
                                            if (operationResult.getCode() == 200) {
                                                dialog.dismiss();

                                                FileItem2 fileItem = new FileItem2();
                                                fileItem.setFullPath(fullPath);
                                                fileItem.setParentPath(TextFormatter.getParentPath(fullPath));
                                                fileItem.setDirFlag(1);
                                                fileItem.setMountId(targetMountId);
                                                fileItem.setFileName(fileName);
                                                fileItem.setHash(operationResult.getHash());
                                                FileDataBaseManager.getInstance().saveFile(fileItem);
                                                onPathChanged(operationResult.getPath());
                                                reloadData();
                                            } else {
                                                statusText.setText(operationResult.getErrorMsg());
                                            }
                                        } else {
                                            statusText.setText(R.string.tip_connect_server_failed);
                                        }
                                    }
                                }
                            }, getActivity());
                        }
                    }
                });
        // Runs once the dialog is shown. It captures the positive button and keeps it disabled
        // until a valid name is typed.
        dialog.showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        positiveButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                        positiveButton.setEnabled(false);
                        input.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Three independent checks run on every edit: special characters,
                                // an invalid ending and an invalid whole name.
                                boolean isSpecialChar = TextFormatter.containsSpecialChar(s.toString());
                                boolean invalidEnding = TextFormatter.hasInvalidEnding(s);
                                boolean invalidName = (TextFormatter.isInvalidName(s.toString()));
                                // Special characters or an invalid ending take priority for the
                                // message. The invalid-name text is shown only when neither of
                                // those applies.
                                if (isSpecialChar || invalidEnding) {
                                    fileExistMsg.setText(R.string.tip_name_contain_special_char);
                                } else if (invalidName) {
                                    fileExistMsg.setText(R.string.name_invalid_file_name);
                                }
                                fileExistMsg.setVisibility(isSpecialChar || invalidName || invalidEnding ? View.VISIBLE : View.GONE);
                                // Enabled only when every check passes and the trimmed text is
                                // non-empty. For example, "   " keeps the button disabled.
                                positiveButton.setEnabled(!isSpecialChar
                                        && !invalidEnding
                                        && !TextUtils.isEmpty(s.toString().trim())
                                        && !invalidName
                                        && s.length() > 0);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                });
        dialog.build().show();
        // Opens the keyboard on the name field after the dialog is shown.
        TextFormatter.showSoftInput(getActivity(), input);
    }

    /**
     * Called only after camera permission request 1220 is granted. The captured photo is handled
     * in the GET_CAPTURE_API_REQUEST_CODE branch.
     */
    private void openCamera() {
        cameraHelper = new CameraCapture();
        cameraHelper.takePhoto(getActivity());

    }


    /**
     * 打开本地相册
     */
    private void openImagePicker() {

        // ImageDataManager is a shared singleton. clearSelected runs first so picks from an
        // earlier session do not carry over, and the rest configures a multi-select picker with
        // camera, video and original-size options and no cropping.
        int accountId = VelvovikConfig.getAccountId(getActivity());
        ImageDataManager imageDataManager = ImageDataManager.getInstance();
        imageDataManager.clearSelected();
        imageDataManager.setImageLoader(new ImagePickerOptions());
        imageDataManager.setMultiMode(true);
        imageDataManager.setShowCamera(true);
        imageDataManager.setShowVideo(true);
        imageDataManager.setSelectLimit(0);
        imageDataManager.setShowOriginal(true);
        imageDataManager.setCrop(false);
        imageDataManager.setSaveRectangle(false);

        // The account id travels as an extra. The result returns under REQUEST_TAKE_PHOTO with
        // result code 1004 for images or 1006 for a video.
        Intent intent = new Intent(getActivity(), ImageGridActivity.class);
        intent.putExtra("extra_imagepikcer_accountid", accountId);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Only request 1220 is handled. The camera opens only when the first grant result is
     * PERMISSION_GRANTED, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1220: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
            }
            break;
        }
    }

    /**
     * 打开文件选择
     */
    private void openFilePicker() {
        // Lets the user choose an upload type and opens FileUploadActivity for the current mount,
        // folder and org.
        DialogBuilder dialogBuilder = DialogBuilder.create(getActivity());

        dialogBuilder.items(R.array.upload_file_type).itemsCallback(new DialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int selectIndex) {
                Intent uploadIntent = new Intent(getActivity(), FileUploadActivity.class);
                uploadIntent.putExtra("mount_id", mountId);
                uploadIntent.putExtra("path", currentPath);
                uploadIntent.putExtra("org_id", orgId);

                // Maps the list index to uploadType: 0→1, 1→2, 2→3. Any other index starts the
                // activity without an uploadType extra.
                switch (selectIndex) {
                    case 0:
                        uploadIntent.putExtra("uploadType", 1);
                        break;
                    case 1:
                        uploadIntent.putExtra("uploadType", 2);
                        break;
                    case 2:
                        uploadIntent.putExtra("uploadType", 3);
                        break;
                }

                startActivity(uploadIntent);
            }
        });
        dialogBuilder.build().show();
    }

    /**
     * Routes a click inside a list row by the clicked view's id. Row and return-view clicks either
     * navigate or toggle selection; the share and more buttons have their own handlers; every
     * other view goes to the superclass.
     */
    @Override
    public void onItemButtonClick(FileListAdapter2 adapter, View v, int position) {
        FileItem2 item = (FileItem2) adapter.getItem(position);
        AppLog.logWarn("LibraryFileFragment", "onItemClick: file data is null");
        if (item == null) return;
        if (v.getId() == R.id.file_item_rl
                || v.getId() == R.id.file_list_return) {
            // A local item navigates up to the parent, and only outside edit mode. In edit mode it
            // is neither checked nor counted.
            if (item.isLocal()) {
                if (editMode == EDIT_MODE_OFF) {
                    openParentFolder();
                }
                return;
            }
            // In edit mode the row's check state flips and selectedCount follows it. For example,
            // checking two rows and unchecking one leaves 1, so the actions stay enabled;
            // unchecking the last leaves 0 and disables them.
            if (editMode == EDIT_MODE_ON) {
                item.setChecked(!item.isChecked());
                fileAdapter.notifyDataSetChanged();

                if (item.isChecked()) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                if (selectedCount > 0) {
                    deleteItem.setEnabled(true);
                    moveItem.setEnabled(true);
                    copyItem.setEnabled(true);
                    cacheItem.setEnabled(true);
                } else {
                    deleteItem.setEnabled(false);
                    moveItem.setEnabled(false);
                    copyItem.setEnabled(false);
                    cacheItem.setEnabled(false);
                }

                syncSelectAll();
            } else {
                Permissions permission = item.getPermission();
                if (item.getDirFlag() == 1) {
                    boolean allowed;
                    // The folder's own permission applies when parentMountId is positive and the
                    // item carries one. Otherwise the mount-level permission decides whether the
                    // folder may be opened.
                    if (parentMountId > 0 && permission != null) {
                        allowed = permission.hasAnyFileRight();
                    } else {
                        allowed = mountProperty.hasAnyFileRight();
                    }

                    if (!allowed) {
                        DialogHelper.showText(getString(R.string.view_this_folder));
                        return;
                    }
                    // Pushes the current scroll position before descending, so restoreSelection
                    // can return to it when the user comes back up. Highlighting is turned off for
                    // the new folder.
                    scrollPositions.add(firstVisibleItem);
                    fileAdapter.setHighlight(null, false);
                    loadFolder(item.getFullPath(), item.getMountId());
                } else {
                    // Files are opened through the base class with the same permission fallback,
                    // passing 24 and null.
                    openFileIfAllowed(item, parentMountId, mountProperty, 24, null);
                }
            }
        } else if (v.getId() == R.id.file_item_drop_down_control_share) {
            shareItem(item, parentMountId, mountProperty, 0);
        } else if (v.getId() == R.id.file_item_drop_down_control_more) {
            showItemMenu(item, parentMountId, 0, 0);
        } else {
            super.onItemButtonClick(adapter, v, position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Picker results: 1004 brings a list of image paths plus an original-size flag, and
            // 1006 brings a single video path. Each file becomes a selected LocalFile with the
            // name, size and modification time read from the File.
            case REQUEST_TAKE_PHOTO:
                if (data != null) {
                    ArrayList<LocalFile> files = new ArrayList<>();
                    if (resultCode == 1004) {
                        ArrayList selectedPaths = (ArrayList) data.getSerializableExtra("extra_selected_img_path_list");
                        boolean isOriginal = data.getBooleanExtra("extra_isOriginal", false);
                        if (selectedPaths != null && selectedPaths.size() > 0) {
                            int size = selectedPaths.size();
                            for (int i = 0; i < size; i++) {
                                String path = (String) selectedPaths.get(i);
                                File file = new File(path);
                                LocalFile localFile = new LocalFile();
                                localFile.setFileName(file.getName());
                                localFile.setFilePath(path);
                                localFile.setFileSize(file.length());
                                localFile.setLastModified(file.lastModified());
                                localFile.setSelected(true);
                                files.add(localFile);
                            }
                            // Uploads only when at least one path came back.
                            uploadFiles(files, isOriginal);
                        }
                    } else if (resultCode == 1006) {
                        String videoPath = data.getStringExtra("extra_video_item");
                        if (videoPath != null) {
                            File file = new File(videoPath);
                            LocalFile localFile = new LocalFile();
                            localFile.setFileName(file.getName());
                            localFile.setFilePath(file.getAbsolutePath());
                            localFile.setFileSize(file.length());
                            localFile.setLastModified(file.lastModified());
                            localFile.setSelected(true);
                            files.add(localFile);
                            uploadFiles(files, false);
                        }
                    }
                }
                break;
            // Leaves edit mode before reloading, because reloadData does nothing while editMode is
            // ON.
            case FOLDER_PICKER_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    onSelectionChanged(EDIT_MODE_OFF);
                    reloadData();
                }
                break;
            case LIBRARY_SETTING_REQUEST_CODE:
                // A returned non-empty "name" becomes the new title, and the mount data is
                // refreshed through the library refresh broadcast.
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("name");
                    if (!TextUtils.isEmpty(name)) {
                        updateTitle(name);
                    }
                    LibraryFragment.sendRefreshBroadcast(getActivity(), false);
                }
                break;
            case RECYCLE_BIN_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    refresh();
                }
                break;
            case SCAN_FILE_REQUEST_CODE:
                // A scanned document comes back as a Uri in "scannedResult". Its path becomes one
                // LocalFile that is uploaded at once.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<LocalFile> files = new ArrayList<>();
                    Uri uri = (Uri) data.getExtras().get("scannedResult");
                    if (uri != null) {
                        String path = uri.getPath();
                        File file = new File(path);
                        LocalFile localFile = new LocalFile();
                        localFile.setFileName(file.getName());
                        localFile.setFilePath(file.getAbsolutePath());
                        localFile.setLastModified(file.lastModified());
                        localFile.setSelected(true);
                        files.add(localFile);
                        uploadFiles(files, false);
                    }
                }
                break;
            case AUDIO_API_REQUEST_CODE:
                // Queues the recorded audio file for upload off the main thread and starts the
                // upload only if it was added. On success, targetPath is set to the new file's
                // path so the reload scrolls to it.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_preparing_for_uploading), null);
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String audioPath = data.getStringExtra("extra_audio_path");
                            Uri uri = FileTypeUtils.getUri(new File(audioPath));
                            boolean added = FileDataBaseManager.getInstance()
                                    .addUploadFile(getActivity(), uri, mountId, currentPath, false, 0L, "");
                            if (added) {
                                FileDataBaseManager.getInstance().addUploadingFiles();
                            }
                            return added;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            super.onPostExecute(success);
                            ToastUtils.dismissProgress(getActivity());
                            if (success) {
                                String audioPath = data.getStringExtra("extra_audio_path");
                                Uri uri = FileTypeUtils.getUri(new File(audioPath));
                                String fileName = FileTypeUtils.getFileName(getActivity(), uri);
                                onPathChanged(currentPath + fileName);
                                reloadData();
                            }
                        }
                    }.execute();
                }
                break;
            case GET_CAPTURE_API_REQUEST_CODE:
                // A camera photo is not uploaded here. It is handed to PictureConfirmActivity
                // together with the target mount and folder.
                if (resultCode == Activity.RESULT_OK && cameraHelper != null) {
                    Intent confirmIntent = new Intent(getActivity(), PictureConfirmActivity.class);
                    ArrayList pictures = new ArrayList<>();
                    pictures.add(TextFormatter.toFilePath(cameraHelper.getImageUri()));
                    confirmIntent.putExtra("pic_array_list", pictures);
                    confirmIntent.putExtra("mount_id", mountId);
                    confirmIntent.putExtra("fullpath", currentPath);
                    startActivity(confirmIntent);
                }
                break;
        }
    }

    /**
     * Does nothing when mountId is 0. The first argument to upload is the inverse of isOriginal,
     * so asking for originals passes false and otherwise true.
     */
    private void uploadFiles(ArrayList<LocalFile> files, Boolean isOriginal) {
        if (mountId != 0) {
            uploader = new FileUploader<>(files, getActivity());
            uploader.upload(!isOriginal.booleanValue(), currentPath, mountId);
        }
    }

    protected void showAddSheet() {
        // Adding anything needs a network; without one the no-network dialog is shown instead of
        // the sheet.
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }
        new BottomSheet.Builder(getActivity())
                .title(R.string.add)
                .sheet(R.menu.menu_sheet_add)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the menu item id from menu_sheet_add. Audio and scan get the
                        // current file names and a cache path, and their results return under
                        // AUDIO_API_REQUEST_CODE and SCAN_FILE_REQUEST_CODE.
                        switch (which) {
                            case R.id.action_audio: {
                                ArrayList<String> fileNames = getFileNames();
                                Intent audioIntent = new Intent(getActivity(), AudioRecordActivity.class);
                                audioIntent.putStringArrayListExtra("extra_audio_filename_list", fileNames);
                                audioIntent.putExtra("extra_aduio_root_path", CacheStorage.getAudioPath());
                                startActivityForResult(audioIntent, AUDIO_API_REQUEST_CODE);
                                break;
                            }
                            case R.id.action_file:
                                openFilePicker();
                                break;
                            case R.id.action_folder:
                                showNewFolderDialog();
                                break;
                            case R.id.action_photo:
                                openImagePicker();
                                break;
                            case R.id.action_scan: {
                                Intent scanIntent = new Intent(getActivity(), ImageScannerActivity.class);
                                scanIntent.putStringArrayListExtra("extra_scan_filename_list", getFileNames());
                                scanIntent.putExtra("extra_root_path", CacheStorage.getScanPath());
                                startActivityForResult(scanIntent, SCAN_FILE_REQUEST_CODE);
                                break;
                            }
                        }
                    }
                })
                .grid()
                .show();
    }

    /**
     * 当前列表中的文件名
     */
    private ArrayList<String> getFileNames() {
        // Returns the filename of every row currently in the adapter, in list order, or null when
        // the adapter has no item list.
        ArrayList<FileItem2> items = fileAdapter.getItems();
        if (items != null) {
            int size = items.size();
            ArrayList<String> fileNames = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                fileNames.add(items.get(i).getFileName());
            }
            return fileNames;
        }
        return null;
    }

    @Override
    public void reloadData() {
        // Reloads only when the adapter exists and edit mode is off. Setting isLoaded tells
        // onItems not to jump to the top, so the reload keeps the scroll position.
        if (fileAdapter != null && editMode != EDIT_MODE_ON) {
            isLoaded = true;
            loadFolder(currentPath, mountId);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                boolean allowed = true;
                // ACTION_DOWN records the press time. Returning true for it lets the matching
                // ACTION_UP reach this listener.
                if (action == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 长按超过阈值时提交日志反馈
                    if (System.currentTimeMillis() - touchDownTime > longPressThreshold) {
                        Bugtags.sendFeedback("Yunkun-feedback");
                        DialogBuilder.create(getActivity())
                                .title(getString(R.string.tip))
                                .contentRes(R.string.yk_bugtags_log_submit_ok_tip)
                                .onPositive(null)
                                .build()
                                .show();
                        return false;
                    }
                    // The current folder's record from the local database decides whether adding
                    // is allowed. The mount-level permission is used when no record is found.
                    FileItem2 folder = FileDataBaseManager.getInstance().getFileByPath(currentPath, mountId);
                    if (folder != null) {
                        Permissions permission = folder.getPermission();
                        // Per-folder permission applies when parentMountId is positive and the
                        // folder has one; otherwise mountProperty decides. Adding is refused only
                        // when both write and upload are denied, so canWrite false with canUpload
                        // true still allows it.
                        if (parentMountId > 0 && permission != null
                                ? !permission.getFileWrite() && !permission.getFileUpload()
                                : !mountProperty.getFileWrite() && !mountProperty.getFileUpload()) {
                            allowed = false;
                        }
                    } else if (!mountProperty.getFileWrite() && !mountProperty.getFileUpload()) {
                        allowed = false;
                    }
                    if (!allowed) {
                        DialogHelper.showText(getString(R.string.add_file));
                    } else {
                        showAddSheet();
                    }
                    // ACTION_UP returns false. Every other action, such as ACTION_MOVE, returns
                    // true.
                    return false;
                }
                return true;
            }
        });
        // The return view's clicks go to onClick below, which moves up one folder.
        emptyReturnView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the return view is handled; it goes up to the parent folder through openParentFolder.
        if (v.getId() == R.id.file_list_return) {
            openParentFolder();
        }
    }

    /**
     * Returns targetPath, the path the next loaded list should scroll to, or empty when there is
     * none.
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Scans the rows for the first whose fullPath equals targetPath. When no row matches,
     * nothing changes.
     */
    public void restoreSelection(ArrayList<FileItem2> items) {
        for (int i = 0; i < items.size(); i++) {
            FileItem2 item = items.get(i);
            if (!item.getFullPath().equals(getTargetPath())) continue;

            // Outside a redirect the target is used once: targetPath is cleared so that later
            // loads do not scroll to it again.
            if (!redirected) {
                onPathChanged("");
            }

            // A pushed scroll position wins over the row index. For example, opening a subfolder
            // while the list showed row 12 pushes 12; going back up restores row 12, pops it and
            // shows no highlight. With an empty stack the matched row is selected and highlighted
            // only for redirects.
            if (scrollPositions.size() > 0) {
                int positionIndex = scrollPositions.size() - 1;
                int position = scrollPositions.get(positionIndex);
                listView.setSelection(position);
                scrollPositions.remove(positionIndex);
                fileAdapter.setHighlight(item.getFullPath(), false);
            } else {
                listView.setSelection(i);
                fileAdapter.setHighlight(item.getFullPath(), redirected);
            }
            break;
        }
    }

    @Override
    public void onSelectionChanged(int mode) {
        // Repeating the current mode is a no-op, so ending the action mode after edit mode is
        // already off does nothing more.
        if (editMode == mode) return;

        editMode = mode;
        if (fileAdapter != null) {

            // Entering edit mode resets the count, starts the support action mode with
            // actionModeCallback and hides the add button. Leaving it shows the add button again.
            if (editMode == EDIT_MODE_ON) {
                selectedCount = 0;
                ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                addButton.hide();
            } else {
                addButton.show();
            }

            // In edit mode the adapter header is disabled and pull-to-refresh is turned off.
            // Leaving edit mode also unchecks every row.
            fileAdapter.setHeaderDisabled(editMode == EDIT_MODE_ON);
            if (editMode == EDIT_MODE_OFF) {
                fileAdapter.deselectAll();
            }
            fileAdapter.notifyDataSetChanged();

            refreshLayout.setEnabled(editMode == EDIT_MODE_OFF);

            // Folds up, animated, a row drop-down left open.
            if (hasExpandedRow()) {
                collapseExpandedRow(true);
            }
        }
    }

    /**
     * Drives the edit-mode action bar. It owns the five menu item fields and turns menu choices
     * into adapter collection calls.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.menu_file_list_edit_mode, menu);
            copyItem = menu.findItem(R.id.btn_menu_copy);
            deleteItem = menu.findItem(R.id.btn_menu_delete);
            moveItem = menu.findItem(R.id.btn_menu_move);
            selectAllItem = menu.findItem(R.id.btn_menu_all);
            cacheItem = menu.findItem(R.id.btn_menu_cache);

            // Actions start disabled until a row is checked. Select-all is enabled only when the
            // list has rows.
            deleteItem.setEnabled(false);
            moveItem.setEnabled(false);
            copyItem.setEnabled(false);
            cacheItem.setEnabled(false);
            selectAllItem.setEnabled(fileAdapter.getCount() > 0);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each prepare sets the same states again: the four actions disabled and select-all
            // enabled only when rows exist.
            deleteItem.setEnabled(false);
            copyItem.setEnabled(false);
            moveItem.setEnabled(false);
            cacheItem.setEnabled(false);
            selectAllItem.setEnabled(fileAdapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // All collect calls below filter the selection by the mount-level permissions.
            final Permissions permissions = mountProperty;
            boolean isChecked;
            switch (item.getItemId()) {
                case R.id.btn_menu_all:
                    // Flips select-all and applies it to every row. selectedCount becomes the
                    // adapter count or 0, and the actions are enabled or disabled to match.
                    selectAllItem.setChecked(!selectAllItem.isChecked());
                    isChecked = selectAllItem.isChecked();
                    fileAdapter.setChecked(isChecked);
                    if (isChecked) {
                        selectedCount = getSelectableCount();
                        deleteItem.setEnabled(true);
                        moveItem.setEnabled(true);
                        copyItem.setEnabled(true);
                        cacheItem.setEnabled(true);
                    } else {
                        selectedCount = 0;
                        deleteItem.setEnabled(false);
                        moveItem.setEnabled(false);
                        copyItem.setEnabled(false);
                        cacheItem.setEnabled(false);
                    }
                    break;
                case R.id.btn_menu_delete:
                    // The permitted items are deleted in the current mount, and the action mode is
                    // passed along so deleteFiles can end it.
                    fileAdapter.collectDeletable(permissions, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            deleteFiles((ArrayList<FileItem2>) o, mode, mountId);
                        }
                    });
                    break;
                case R.id.btn_menu_move:
                    // Move opens the folder picker with operation 1 and copy with operation 2,
                    // both from currentPath. Each call ends the action mode once the picker is
                    // opened.
                    fileAdapter.collectForMoveOrCopy(permissions, true, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            openFolderPicker(1, (ArrayList<FileItem2>) o, mountId, currentPath);
                            mode.finish();
                        }
                    });
                    break;
                case R.id.btn_menu_copy:
                    fileAdapter.collectForMoveOrCopy(permissions, false, new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            openFolderPicker(2, (ArrayList<FileItem2>) o, mountId, currentPath);
                            mode.finish();
                        }
                    });
                    break;
                case R.id.btn_menu_cache:
                    // The selected size is checked against the network first. onProceed then
                    // chooses the next step: more than 50 files shows the count dialog; otherwise
                    // a size above 104857600 shows the size dialog; otherwise caching starts at
                    // once. For example, 60 files gives the count dialog whatever the size, and 10
                    // files totalling 200000000 give the size dialog.
                    final long size = fileAdapter.getSelectedSize();
                    DownloadNetTransformHelper.getInstance().checkDownloadNetwork(getActivity(), size, new DownloadNetTransformHelper.NetworkCallback() {
                        @Override
                        public void onProceed() {
                            int count = fileAdapter.countSelectedFiles();
                            if (count > 50) {
                                showCacheDialog(mode, getString(R.string.yk_library_file_multi_cache_count_tip, count));
                            } else if (size > 104857600L) {
                                showCacheDialog(mode, getString(R.string.yk_library_file_multi_cache_size_tip, TextFormatter.formatSize(getActivity(), size)));
                            } else {
                                cacheSelected(mode);
                            }
                        }

                        @Override
                        public void onSkip() {

                        }
                    });
                    break;
            }
            // Returns false for every item, including the ones handled above.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, whether by back, by a finished action or by finish(), always
            // returns the list to browse mode.
            onSelectionChanged(EDIT_MODE_OFF);
        }
    };

    @Override
    public void onPathChanged(String fullPath) {
        // Only records the target path for restoreSelection; it does not load anything.
        this.targetPath = fullPath;
    }

    @Override
    public void onFolderChanged(String fullPath) {
        // Reloads only when the changed folder is exactly the one on screen. For example, a change
        // to "a/" is ignored while "a/b/" is shown.
        boolean needReload = fullPath.equals(currentPath);
        if (needReload) {
            reloadData();
        }
    }

    @Override
    public void onItems(final ArrayList<FileItem2> items) {
        // The loader may call back off the main thread, so all list changes are posted to
        // mainHandler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Outside the root, a non-empty list gets a FileItem2.createLocal() row at index
                // 0, which shifts every other row down by one. An empty list gets no such row.
                if (!isRootFolder() && items.size() > 0) {
                    items.add(0, FileItem2.createLocal());
                }

                // The first result binds a new adapter; later results replace its items.
                if (fileAdapter == null) {
                    bindAdapter(items, true);
                } else {
                    fileAdapter.replaceItems(items);
                    fileAdapter.notifyDataSetChanged();
                }

                needsRefresh = true;
                // A pending target path is scrolled to. Otherwise a fresh load jumps to the top,
                // while a reload (isLoaded set by reloadData) keeps its position and only clears
                // the flag.
                if (!TextUtils.isEmpty(getTargetPath())) {
                    restoreSelection(items);
                } else if (!isLoaded) {
                    if (listView != null && listView.getCount() > 0) {
                        listView.setSelection(0);
                    }
                } else {
                    isLoaded = false;
                }
            }
        });
    }

    @Override
    public void onList(final ArrayList<FileItem2> items, final String fullPath, final int targetMountId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops results whose path or mount no longer match the folder on screen, such as
                // a load for a folder that has since been left.
                if (fullPath.equals(currentPath) && mountId == targetMountId) {
                    if (!isRootFolder() && items.size() > 0) {
                        items.add(0, FileItem2.createLocal());
                    }
                    fileAdapter.replaceItems(items);
                    fileAdapter.notifyDataSetChanged();
                    // Sets the empty text and passes the folder or library empty type to the
                    // empty-view helper, depending on whether this is the root.
                    emptyText.setText(R.string.empty_folder);
                    if (!isRootFolder()) {
                        emptyViewHelper.show(EmptyView.EmptyType.FILE_FOLDER);
                    } else {
                        emptyViewHelper.show(EmptyView.EmptyType.FILE_LIBRARY);
                    }
                    // Scrolls to the pending target, then clears it so the same path is not
                    // targeted again.
                    if (!TextUtils.isEmpty(getTargetPath())) {
                        restoreSelection(items);
                        onPathChanged("");
                    }
                }
                // Stops the refresh indicator even when the result was dropped.
                stopRefreshing();
            }
        });
    }

    @Override
    protected void onMountChanged(int mountId) {
        // Reloads mount fields only for a positive id equal to the mount being shown. Other
        // mounts' changes are ignored.
        if (mountId > 0) {
            if (this.mountId == mountId) {
                LibraryMember mount = MountDataBaseManager.getInstance().getMountById(mountId);
                loadMountInfo(mount);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only a non-expired library gets the base menu; expired ones show no options menu.
        if (emptyViewHelper.getExpiredState().equals(EmptyView.ExpiredState.NO_EXPIRED)) {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.btn_menu_cancel:
                onSelectionChanged(EDIT_MODE_OFF);
                break;
            case R.id.btn_menu_edit_mode:
                onSelectionChanged(EDIT_MODE_ON);
                break;
            case R.id.btn_menu_library_setting:
                // mountType 20 opens LibPersonalActivity without a result. Other types open
                // LibSettingActivity for a result, which can rename the title.
                if (mountType == 20) {
                    Intent personalIntent = new Intent(getActivity(), LibPersonalActivity.class);
                    personalIntent.putExtra("mount_id", mountId);
                    startActivity(personalIntent);
                } else {
                    Intent settingIntent = new Intent(getActivity(), LibSettingActivity.class);
                    settingIntent.putExtra("mount_id", mountId);
                    startActivityForResult(settingIntent, LIBRARY_SETTING_REQUEST_CODE);
                }
                break;
            case R.id.btn_menu_library_recycle:

                // The recycle bin opens only when the mount allows it, and the mount's permissions
                // are passed along. Otherwise a message is shown.
                if (mountProperty.getFileRecycle()) {
                    Intent recycleIntent = new Intent(getActivity(), FileRecycleActivity.class);
                    recycleIntent.putExtra("mount_id", mountId);
                    recycleIntent.putExtra("mount_property_data", mountProperty);
                    startActivityForResult(recycleIntent, RECYCLE_BIN_REQUEST_CODE);
                } else {
                    DialogHelper.showText(getString(R.string.view_file));
                }
                break;
            case R.id.btn_menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("mount_id", mountId);
                intent.putExtra("search_limits", 1);
                startActivity(intent);
                break;
            // Maps the sort choice to a mode: size 2, time 1, and anything else 0. Only mode 0
            // reloads the folder from the loader; the other modes are applied by the adapter
            // alone.
            case R.id.btn_menu_sort:
                new BottomSheet.Builder(getActivity())
                        .title(R.string.popupmenu_sort)
                        .sheet(R.menu.menu_sheet_sort)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int mode = 0;
                                switch (which) {
                                    case R.id.sort_size:
                                        mode = 2;
                                        break;
                                    case R.id.sort_time:
                                        mode = 1;
                                        break;
                                }
                                fileAdapter.setSortMode(mode);
                                if (mode == 0) {
                                    loadFolder(currentPath, mountId);
                                }
                            }
                        })
                        .show();
                break;
        }
        // Every choice, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onLongClick(View v) {
        // Long clicks are never consumed.
        return false;
    }
}
