/*
 * Lets the user pick a destination folder in a cloud library and then copy, move, upload, save a
 * message's file there, or choose a file to return to the caller. onCreate reads the action and
 * its data from the Intent. It then shows either a grouped list of all libraries or the root of
 * the launch library. Picking a library or folder calls loadFolder, which asks the FileLoader
 * singleton for the children. Results come back through onItems, onList and onError, each posted
 * to the UI thread, and are applied only when they still match currentPath and mountId. The OK
 * menu item, gated by okEnabled, checks write or upload rights and then starts the chosen
 * operation; server replies arrive in onResult, keyed by request.
 */
package com.velvovik.cloud.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FolderAdapter;
import com.velvovik.cloud.adapter.ShareMountAdapter;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.pinnedlist.HeaderListView;

import java.util.ArrayList;

public class FolderActivity extends ToolbarActivity implements View.OnClickListener
        , FolderAdapter.FolderItemListener
        , ShareMountAdapter.ShareItemClickListener
        , FileLoader.LoadCallback
        , BaseHttpEngine.ResponseCallback
{

    /**
     * Permissions of the library being browsed. They decide access when entId is not positive or a
     * folder carries no permissions of its own, and onItemClick replaces them when another library
     * is picked.
     */
    private Permissions mountProperty;
    /**
     * Items being copied or moved, taken from the Intent. onItemAction also uses them to refuse
     * entering a folder whose full path equals one of them.
     */
    private ArrayList<FileItem2> selectedFiles;
    /**
     * Read by onCreateOptionsMenu to enable the OK item. Change it only through setOkEnabled,
     * which also rebuilds the menu.
     */
    private boolean okEnabled;
    /**
     * Mount of the folder currently shown. loadFolder updates it on every navigation, and it
     * becomes the destination mount for every operation.
     */
    private int mountId;
    /**
     * Overwritten in onCreate by the Intent extra, so it can be null. The OK handler skips the
     * same-location check in that case.
     */
    private String originPath = "";
    /**
     * Last computed destination path. After the upload loop it holds the path of the last URI,
     * which is passed to FileListActivity as "fullpath".
     */
    private String uploadTargetPath = "";
    private String folderName;
    private String folderAction;
    /**
     * Mount at launch, kept because mountId changes as the user browses. It is the source mount
     * for copy and move and is compared against mountId in the same-location check.
     */
    private int originalMountId;
    /**
     * Path of the folder just left by navigateUp. When the parent listing arrives, onItems scrolls
     * to and highlights the row with this path, then clears it.
     */
    private String pendingSelectPath;
    /**
     * Path of the folder on screen, with "" meaning the library root. Destination paths are built
     * by appending a file name directly, and navigateUp adds a trailing "/" to non-empty parent
     * paths.
     */
    private String currentPath;

    private View returnButton;
    private TextView pathTitleView;
    private TextView emptyTextView;
    private TextView progressTextView;

    /**
     * listView shows folder contents and pinnedListView shows the grouped library picker.
     * setFolderListShown keeps exactly one of them visible.
     */
    private ListView listView;
    private HeaderListView pinnedListView;
    private View loadingView;

    /**
     * When positive, a folder's own permissions take precedence over mountProperty, provided the
     * folder has them.
     */
    private int entId;
    private ProgressBar uploadProgressBar;

    /**
     * Content URIs to upload, read only by the upload_file action.
     */
    private ArrayList<Uri> uploadUris = null;
    private Dialog uploadDialog;
    /**
     * Records built during the upload loop for every URI, whether or not queueing succeeded. The
     * Cancel path deletes them from the local database. The field is final so both anonymous tasks
     * share one list.
     */
    private final ArrayList<FileItem2> uploadedFiles = new ArrayList<>();
    /**
     * Running tasks are kept so that cancelLoading and onDestroy can cancel them.
     */
    private AsyncTask loadLibrariesTask;
    private AsyncTask copyMoveTask;
    private AsyncTask uploadTask;
    private AsyncTask cancelUploadTask;
    private AsyncTask saveDialogTask;

    private FolderAdapter folderAdapter;
    private ShareMountAdapter libraryAdapter;
    /**
     * Set by markLoadFailed after certain errors. The next loadFolder sees it and re-enables OK
     * through resetNeedReload.
     */
    private boolean needReload;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.folder_view);

        Intent intent = getIntent();
        // folder_action must be present, because every later branch calls equals on it.
        originPath = intent.getStringExtra("originPath");
        folderAction = intent.getStringExtra("folder_action");
        folderName = intent.getStringExtra("name");
        mountId = intent.getIntExtra("mount_id", 0);
        // mountId changes as the user browses, so the launch mount is copied here first.
        originalMountId = mountId;
        selectedFiles = intent.getParcelableArrayListExtra("filedatas");
        entId = intent.getIntExtra("ent_id", 0);
        mountProperty = intent.getParcelableExtra("mount_property_data");
        uploadUris = intent.getParcelableArrayListExtra("upload_uris");

        // Sets the toolbar title for the action before any content loads.
        setActionTitle();
        initViews();
        // Runs after initViews because loading writes to the title, list and empty-text views.
        loadInitialFolder();
    }

    private void initViews()
    {
        pathTitleView = (TextView) findViewById(R.id.folder_path_title_tv);
        listView = (ListView) findViewById(R.id.list);
        pinnedListView = (HeaderListView) findViewById(R.id.pinned_list);
        View emptyLayout = findViewById(R.id.empty_ll);
        // The ListView shows this layout while its adapter is empty. emptyTextView inside it
        // doubles as a status line for loading, error and empty-folder text.
        listView.setEmptyView(emptyLayout);
        returnButton = findViewById(R.id.file_list_return);
        returnButton.setOnClickListener(this);
        // Hidden at first and shown by loadFolder when there is somewhere to go back to.
        returnButton.setVisibility(View.GONE);
        emptyTextView = (TextView) emptyLayout.findViewById(R.id.empty);
        emptyTextView.setText(R.string.tip_is_loading);
    }

    private void loadInitialFolder()
    {
        // These four actions start at the picker of all libraries. Any other action, such as move,
        // enables OK and opens the root of the launch library directly.
        if (folderAction.equals("upload_file") || folderAction.equals("copy")
                || folderAction.equals("select_file") || folderAction.equals("dialog_save_file"))
        {
            loadLibraries();
        }
        else
        {
            setOkEnabled(true);
            loadFolder("", mountId);
        }
    }

    private void loadLibraries()
    {
        // Cancels any pending folder fetch and any earlier library refresh before the picker is
        // rebuilt.
        cancelLoading();

        // 设置标题头文案
        switch (folderAction)
        {
            case "copy":
                setPathTitle(getString(R.string.select_library_to_copy));
                break;
            case "upload_file":
                setPathTitle(getString(R.string.select_library_to_upload));
                break;
            case "dialog_save_file":
                setPathTitle(getString(R.string.select_library_to_save));
                break;
            case "select_file":
                setPathTitle(getString(R.string.select_library_to_select_file));
                break;
        }

        // OK stays disabled on the picker because no destination folder has been chosen yet.
        setOkEnabled(false);
        emptyTextView.setText(R.string.tip_is_loading);
        // The picker is filled at once from the local database, and the background task below
        // refreshes it afterwards.
        SparseArray<ArrayList<LibraryMember>> listMap = MountDataBaseManager.getInstance().getMountsGroupedByEnt();
        ArrayList<LibraryMember> shortCutsArray = MountDataBaseManager.getInstance().getShortCutMounts();

        ArrayList<EnterpriseInfo> enterprisesList = MountDataBaseManager.getInstance().queryEnts(true);
        libraryAdapter = new ShareMountAdapter(this, listMap, enterprisesList, shortCutsArray, this);
        pinnedListView.setAdapter(libraryAdapter);

        // false shows the library list and hides the folder list.
        setFolderListShown(false);
        emptyTextView.setText("");

        // Runs three server initialisation calls in the background and returns a boxed Boolean. A
        // ServerException yields false, and the cached list stays as it is. On true, onPostExecute
        // re-reads the database and updates the existing adapter in place.
        loadLibrariesTask = new AsyncTask<Void, Void, Object>()
        {
            @Override
            protected Object doInBackground(Void... params)
            {
                try
                {
                    CloudApi.getInstance().initEnterprises();
                    CloudApi.getInstance().initEntInfo();
                    CloudApi.getInstance().initShortcuts();
                } catch (ServerException e)
                {
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                if ((Boolean) result)
                {
                    SparseArray<ArrayList<LibraryMember>> listMap = MountDataBaseManager.getInstance().getMountsGroupedByEnt();
                    ArrayList<LibraryMember> shortCutsArray = MountDataBaseManager.getInstance().getShortCutMounts();
                    ArrayList<EnterpriseInfo> enterprisesList = MountDataBaseManager.getInstance().queryEnts(true);
                    libraryAdapter.updateData(listMap, enterprisesList, shortCutsArray);
                }
            }
        }.execute();
    }

    /**
     * A non-empty value tells onItems to look for and highlight that row.
     */
    public String getPendingSelectPath()
    {
        return pendingSelectPath;
    }

    private void setPathTitle(String name)
    {
        pathTitleView.setText(name);
    }

    public void setPendingSelectPath(String path)
    {
        this.pendingSelectPath = path;
    }

    /**
     * 执行加载指定目录
     */
    private void loadFolder(String path, int mountId)
    {
        // A previous load failed, so OK is re-enabled before trying again.
        if (needReload)
        {
            resetNeedReload();
        }

        setFolderListShown(true);
        emptyTextView.setText(R.string.tip_is_loading);

        // Before the first folder listing there is no folder adapter, so the list is left empty
        // and its empty view shows the loading text.
        if (folderAdapter == null)
        {
            this.listView.setAdapter(null);
        }

        // Inside a folder, the title shows the display form of the path and Back is offered. At a
        // library root, the title is the library name, and Back appears only for the actions that
        // started from the library picker.
        if (!TextUtils.isEmpty(path))
        {
            setPathTitle(TextFormatter.getDisplayPath(path));
            returnButton.setVisibility(View.VISIBLE);
        }
        else
        {
            setPathTitle(folderName);
            returnButton.setVisibility(folderAction.equals("upload_file") || folderAction.equals("copy")
                    || folderAction.equals("select_file") || folderAction.equals("dialog_save_file")
                    ? View.VISIBLE : View.GONE);
        }

        // currentPath and mountId are set before the request so that onList can discard listings
        // for any other folder.
        this.mountId = mountId;
        currentPath = path;
        cancelLoading();
        // Passes 0 only for select_file and 1 for every other action. Results come back through
        // this activity's LoadCallback methods.
        FileLoader.getInstance().loadChildren(this, path, mountId, folderAction.equals("select_file") ? 0 : 1, this);
    }

    /**
     * Called on the first listing. The final flag is true only for select_file, so the adapter
     * knows rows may be picked as files.
     */
    public void showFolderList(ArrayList<FileItem2> list)
    {
        folderAdapter = new FolderAdapter(this, list, this, folderAction.equals("select_file"));
        listView.setAdapter(folderAdapter);
    }

    /**
     * Stores the flag and invalidates the menu, so onCreateOptionsMenu runs again with the new
     * enabled state.
     */
    private void setOkEnabled(boolean active)
    {
        this.okEnabled = active;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the folder fetch and the library refresh, then the other background tasks this
        // screen started.
        cancelLoading();

        if (uploadTask != null)
        {
            uploadTask.cancel(true);
        }

        if (cancelUploadTask != null)
        {
            cancelUploadTask.cancel(true);
        }

        if (saveDialogTask != null)
        {
            saveDialogTask.cancel(true);
        }
    }

    private void cancelLoading()
    {
        // Stops the loader's pending work and any library refresh still running.
        FileLoader.getInstance().cancelFallbackThread();

        if (loadLibrariesTask != null)
        {
            loadLibrariesTask.cancel(true);
        }
    }


    @Override
    public void onResult(final int key, final Object obj, final int statusCode)
    {
        // Any progress dialog is closed first, whatever the outcome. A statusCode of 1 only shows
        // the no-network toast.
        ToastUtils.dismissDialog(FolderActivity.this);

        if (statusCode == 1)
        {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // Every branch follows one pattern. A null result shows a connection failure, code 200
        // reports success and finishes with RESULT_OK, and any other code shows the server's error
        // message.
        if (key == 112)//文件夹复制回调
        {
            if (obj != null)
            {
                ResponseData result = (ResponseData) obj;
                if (result.getCode() == 200)
                {
                    ToastUtils.showToast(R.string.successfully_copied);
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    ToastUtils.showText(result.getErrorMsg());
                }
            }
            else
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
        else if (key == 113)
        {
            if (obj != null)
            {
                ResponseData result = (ResponseData) obj;
                if (result.getCode() == 200)
                {
                    ToastUtils.showToast(R.string.successfully_moved);
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    ToastUtils.showText(result.getErrorMsg());
                }
            }
            else
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }

        else if (key == 11)
        {
            if (obj != null)
            {
                FileOperationResult result = (FileOperationResult) obj;

                if (result.getCode() == 200)
                {
                    if (result.getState() == 1)
                    {
                        DialogHelper.showActionSuccess(getString(R.string.text_save));
                    }
                    else
                    {
                        ToastUtils.showText("此文件的服务器缓存已被清理");
                    }
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    ToastUtils.showText(result.getErrorMsg());
                }
            }
            else
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
        else if (key == 205)
        {
            if (obj != null)
            {
                ResponseData result = (ResponseData) obj;
                if (result.getCode() == 200)
                {
                    DialogHelper.showActionSuccess(getString(R.string.text_save));
                    setResult(RESULT_OK);
                    finish();
                }
                else
                {
                    ToastUtils.showText(result.getErrorMsg());
                }
            }
            else
            {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Only sets the toolbar title for the action. An unrecognised action keeps the default title.
     */
    public void setActionTitle()
    {
        if (folderAction.equals("move"))
        {
            setTitle(R.string.tip_where_move_to);
        }
        else if (folderAction.equals("copy"))
        {
            setTitle(R.string.tip_where_copy_to);
        }
        else if (folderAction.equals("upload_file"))
        {
            setTitle(R.string.tip_where_upload_to);
        }
        else if (folderAction.equals("select_file"))
        {
            setTitle(R.string.select_file);
        }
        else if (folderAction.equals("dialog_save_file"))
        {
            setTitle(R.string.yk_folder_title_save_to);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.menu_ok_btn, menu);
        MenuItem item = menu.findItem(R.id.btn_ok_menu);
        // Re-applied every time the menu is rebuilt by supportInvalidateOptionsMenu.
        item.setEnabled(okEnabled);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        if (item.getItemId() == R.id.btn_ok_menu)
        {
            boolean hasPermission = false;
            // The folder record is looked up in the local database. If it exists, entId is
            // positive and it carries permissions, its write or upload right decides. In every
            // other case mountProperty decides. For example, with entId 0 a folder's own
            // permissions are ignored.
            FileItem2 fileRecord = FileDataBaseManager.getInstance().getFileByPath(currentPath, mountId);

            if (fileRecord != null)
            {
                Permissions filePro = fileRecord.getPermission();
                if (entId > 0 && filePro != null)
                {
                    if (filePro.getFileWrite() || filePro.getFileUpload())
                    {
                        hasPermission = true;
                    }
                }
                else if (mountProperty.getFileWrite() || mountProperty.getFileUpload())
                {
                    hasPermission = true;
                }
            }
            else if (mountProperty.getFileWrite() || mountProperty.getFileUpload())
            {
                hasPermission = true;
            }

            if (!hasPermission)
            {
                // The verb shown in the no-permission dialog. It stays empty for select_file and
                // dialog_save_file.
                String action = "";
                if (folderAction.equals("move"))
                {
                    action = getString(R.string.move);
                }
                else if (folderAction.equals("copy"))
                {
                    action = getString(R.string.copy);
                }
                else if (folderAction.equals("upload_file"))
                {
                    action = getString(R.string.upload);
                }

                DialogHelper.showNoFolderPermission(action);
                return true;
            }

            if (folderAction.equals("upload_file"))
            {
                // Builds each URI's destination and stops at the first one that already exists
                // locally, asking once whether to replace. Confirming uploads all URIs. If none
                // exist, the upload starts directly.
                for (Uri uri : uploadUris)
                {
                    uploadTargetPath = currentPath + FileTypeUtils.getFileName(this, uri);

                    if (FileDataBaseManager.getInstance().isPathExists(uploadTargetPath, mountId))
                    {
                        DialogHelper.showReplaceConfirm(FolderActivity.this, new ActionCallback()
                        {
                            @Override
                            public void onAction()
                            {
                                startUpload();
                            }
                        }, true);
                        return true;
                    }
                }

                startUpload();
            }
            else if (folderAction.equals("dialog_save_file"))
            {
                // Only the first file of the message is used. Its destination gets a trailing "/"
                // when its item type is 1, before the existence check.
                final DialogMessage dialogMessageData = getIntent().getParcelableExtra("dialog_message_data");

                FileMessageData fileMessageData = dialogMessageData.getFiles().get(0);
                uploadTargetPath = currentPath + fileMessageData.getFileName() + (fileMessageData.getItemType() == 1 ? "/" : "");

                if (FileDataBaseManager.getInstance().isPathExists(uploadTargetPath, mountId))
                {
                    DialogHelper.showReplaceConfirm(FolderActivity.this, new ActionCallback()
                    {
                        @Override
                        public void onAction()
                        {
                            startSaveToLibrary(dialogMessageData);
                        }
                    }, true);
                    return true;
                }

                startSaveToLibrary(dialogMessageData);
            }
            else
            {
                String targetPath = currentPath;
                // Copy or move into the same folder of the same mount is refused with a toast. A
                // null originPath skips this check.
                if (originPath != null && originPath.equals(targetPath) && originalMountId == mountId)
                {
                    ToastUtils.showToast(R.string.tip_target_path_is_same_with_orginpath);
                }
                else
                {
                    startCopyOrMove();
                }
            }
        }

        // Also reached after an operation has started; only the replace prompts and the
        // no-permission path return early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.file_list_return)
        {
            navigateUp();
        }
    }

    private void startUpload()
    {
        // The application-wide upload hold is taken here and released either by Cancel or by
        // finishUpload.
        if (!GKApplication.getInstance().isHoldingUploads())
        {
            GKApplication.getInstance().holdUploads();
        }

        // A fresh progress layout is inflated for every upload dialog.
        loadingView = getLayoutInflater().inflate(R.layout.loading_view, null);
        // The dialog cannot be dismissed by touch or back, so it ends only through Cancel or
        // finishUpload.
        uploadDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.upload_handler)).setView(loadingView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel releases the hold and interrupts the upload task. It then deletes, in the
                // background, every record gathered in uploadedFiles from the local database. A
                // canceling dialog stays up until that deletion finishes.
                if (GKApplication.getInstance().isHoldingUploads())
                {
                    GKApplication.getInstance().releaseUploads();
                }

                if (uploadTask != null)
                {
                    uploadTask.cancel(true);

                    cancelUploadTask = new AsyncTask()
                    {

                        @Override
                        protected Object doInBackground(Object[] params)
                        {
                            // The raw AsyncTask passes its Object[] params, which are cast to
                            // Void[] for the typed helper.
                            return deleteCancelledFiles((Void[]) params);
                        }

                        @Override
                        protected void onPostExecute(Object result)
                        {
                            finishCancel((Void) result);
                        }

                        protected Void deleteCancelledFiles(Void... params)
                        {
                            for (FileItem2 record : uploadedFiles)
                            {
                                FileDataBaseManager.getInstance().deleteFile(record);
                            }

                            return null;
                        }

                        protected void finishCancel(Void result)
                        {
                            super.onPostExecute(result);
                            // Closes the canceling progress dialog once the local records are
                            // gone.
                            ToastUtils.dismissDialog(FolderActivity.this);
                        }
                    }.execute(new Void[0]);

                    ToastUtils.showProgressDialog(FolderActivity.this, getString(R.string.tip_is_canceling), false);
                }
            }
        }).setCancelable(false).create();

        progressTextView = (TextView) loadingView.findViewById(R.id.loading_view_progress_tv);
        progressTextView.setVisibility(View.VISIBLE);
        uploadProgressBar = (ProgressBar) loadingView.findViewById(R.id.progress_bar);
        uploadProgressBar.setVisibility(View.VISIBLE);

        uploadDialog.show();

        // Queues each URI in the local database in the background, reports the count queued so
        // far, and finishes in finishUpload.
        uploadTask = new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] params)
            {
                return uploadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result)
            {
                finishUpload((Integer) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values)
            {
                updateProgress((Integer[]) values);
            }

            protected void updateProgress(Integer... progress)
            {
                super.onProgressUpdate(progress);

                if (uploadDialog != null)
                {
                    // progress[0] is the number of files queued so far. The null check skips the
                    // update when there is no upload dialog.
                    progressTextView.setText(String.format(getString(R.string.format_files_in_upload_queue), progress[0]));
                }
            }

            protected Integer uploadInBackground(Void... params)
            {
                // Cleared so that a cancel deletes only the records from this run.
                uploadedFiles.clear();
                boolean addStatus;
                int progress = 0;

                for (Uri uri : uploadUris)
                {
                    // Cancel stops the queueing; the cancel task removes what was queued.
                    if (isCancelled())
                    {
                        break;
                    }
                    // The return value tells whether the file was queued. Only successes are
                    // counted and published.
                    addStatus = FileDataBaseManager.getInstance().addUploadFile(FolderActivity.this, uri, mountId, currentPath, false, TextFormatter.getTimeStamp(), "");

                    // Rewritten on every pass, so after the loop it holds the destination of the
                    // last URI.
                    uploadTargetPath = currentPath + FileTypeUtils.getFileName(FolderActivity.this, uri);
                    FileItem2 uploadItem = new FileItem2();
                    uploadItem.setMountId(mountId);
                    uploadItem.setParentPath(currentPath);
                    uploadItem.setFullPath(uploadTargetPath);
                    // Added whether or not queueing succeeded, so a cancel covers every
                    // destination tried.
                    uploadedFiles.add(uploadItem);

                    if (addStatus)
                    {
                        progress++;
                        publishProgress(new Integer[]{progress});
                    }
                }

                return progress;
            }

            protected void finishUpload(Integer uploaded)
            {
                super.onPostExecute(uploaded);
                // Releases the hold and hands the queued files over through addUploadingFiles. The
                // toast shows the queued count. For example, if 3 URIs are chosen and 2 are
                // queued, the toast says 2 and the folder list opens. The screen always finishes.
                if (GKApplication.getInstance().isHoldingUploads())
                {
                    GKApplication.getInstance().releaseUploads();
                }

                FileDataBaseManager.getInstance().addUploadingFiles();

                ToastUtils.showText(String.format(getString(R.string.tip_upload_selected_file_list), uploaded));
                uploadDialog.dismiss();
                if (uploaded > 0)
                {
                    // Opens the file list at the last destination path, with is_redirect set, only
                    // when at least one file was queued.
                    Intent intent = new Intent(FolderActivity.this, FileListActivity.class);
                    intent.putExtra("fullpath", uploadTargetPath);
                    intent.putExtra("mount_id", mountId);
                    intent.putExtra("is_redirect", true);
                    startActivity(intent);
                    AppLog.logTrace("-------->Loop to MainViewActivity");
                }

                finish();
            }
        }.execute(new Void[0]);
    }

    private void startSaveToLibrary(DialogMessage dialogMessage)
    {
        // Only the first file of the message is sent. The reply reaches onResult through this
        // activity's ResponseCallback.
        FileMessageData fileMessageData = dialogMessage.getFiles().get(0);

        // Starts the save request into the current mount and path, then shows a progress dialog.
        saveDialogTask = CloudApi.getInstance().saveFile(fileMessageData.getItemId(), fileMessageData.getDirPath()
                , fileMessageData.getFileName(), fileMessageData.getFileHash(), fileMessageData.getFileSize()
                , mountId, currentPath, dialogMessage.getDialogId(), FolderActivity.this);
        if (saveDialogTask != null)
        {
            ToastUtils.showTaskDialog(this, getString(R.string.tip_is_handling), saveDialogTask);
        }
    }

    private void startCopyOrMove()
    {
        // Copies or moves the selected items from originalMountId into the current mount and path.
        // The reply reaches onResult.
        if (folderAction.equals("copy"))
        {
            copyMoveTask = CloudApi.getInstance().copyFiles(FolderActivity.this, originalMountId, selectedFiles, mountId, currentPath);
        }
        else if (folderAction.equals("move"))
        {
            copyMoveTask = CloudApi.getInstance().moveFiles(FolderActivity.this, originalMountId, selectedFiles, mountId, currentPath);
        }
        if (copyMoveTask != null)
        {
            ToastUtils.showTaskDialog(this, getString(folderAction.equals("copy") ? R.string.tip_is_copying : R.string.tip_is_moving), copyMoveTask);
        }
    }

    private void navigateUp()
    {
        // A path made only of slashes, such as "" or "/", counts as a library root. Going up from
        // there returns to the library picker and empties the folder list.
        if (currentPath.replace("/", "").equals(""))
        {
            loadLibraries();
            returnButton.setVisibility(View.GONE);
            if (folderAdapter != null)
            {
                folderAdapter.clearItems();
            }
        }
        else
        {
            // Remembered so the row for this folder is highlighted once the parent listing
            // arrives.
            setPendingSelectPath(this.currentPath);

            String parentPath = TextFormatter.getParentPath(this.currentPath);
            if (!TextUtils.isEmpty(parentPath))
            {
                // An empty parent means the library root, which is loaded as "".
                parentPath = parentPath + "/";
            }

            loadFolder(parentPath, this.mountId);
        }
    }

    @Override
    public void finish()
    {
        // Every exit from an upload session, whether success, cancel or back, notifies the
        // application.
        if (folderAction.equals("upload_file"))
        {
            GKApplication.getInstance().onUploadTargetClosed();
        }
        super.finish();
    }

    /**
     * True inside any subfolder, or at a root for the actions that started from the library
     * picker. For example, a move at path "/" gives false, so no back row is added.
     */
    public boolean shouldShowBackEntry()
    {
        return !TextUtils.isEmpty(currentPath.replace("/", ""))
                || folderAction.equals("upload_file")
                || folderAction.equals("copy")
                || folderAction.equals("select_file")
                || folderAction.equals("dialog_save_file");
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        // Reports activity resume and pause to the application object.
        GKApplication.getInstance().onActivityResumed();
    }

    @Override
    protected void onPause()
    {

        super.onPause();
        GKApplication.getInstance().onActivityPaused();
    }

    @Override
    public void onItemAction(FolderAdapter adapter, View v, int position)
    {
        // Clicks on the folder row navigate. Clicks on any other view mean a file was picked in
        // select_file mode.
        final Object item = adapter.getItem(position);

        if (v.getId() == R.id.folder_item_ll)
        {
            if (item instanceof FileItem2)
            {
                FileItem2 file = (FileItem2) item;
                // A local item is the synthetic back row inserted by onItems.
                if (file.isLocal())
                {
                    navigateUp();
                }
                else if (file.getDirFlag() == 1)
                {
                    boolean hasPermission = false;
                    // For copy or move, a folder whose full path equals a selected item cannot be
                    // entered, because the items cannot go into themselves.
                    if (folderAction.equals("copy") || folderAction.equals("move"))
                    {
                        for (FileItem2 selected : selectedFiles)
                        {
                            if (selected.getFullPath().equals(file.getFullPath()))
                            {
                                if (folderAction.equals("copy"))
                                {
                                    ToastUtils.showToast(R.string.tip_cant_copy_to_son_folder);
                                }
                                else if (folderAction.equals("move"))
                                {
                                    ToastUtils.showToast(R.string.tip_cant_move_to_son_folder);
                                }
                                return;
                            }
                        }
                    }
                    // The same precedence as the OK check, but any file right allows browsing into
                    // the folder.
                    Permissions pro = file.getPermission();
                    if (entId > 0 && pro != null)
                    {
                        if (pro.hasAnyFileRight())
                        {
                            hasPermission = true;
                        }
                    }
                    else if (mountProperty.hasAnyFileRight())
                    {
                        hasPermission = true;
                    }

                    if (hasPermission)
                    {
                        loadFolder(file.getFullPath(), file.getMountId());
                    }
                    else
                    {
                        DialogHelper.showNoPermission(getString(R.string.view_this_folder));
                    }
                }
            }
        }
        else//选择文件
        {
            // Asks for confirmation, then returns the chosen file as the "filedata" extra with
            // RESULT_OK.
            final FileItem2 selectFileItem = (FileItem2) item;
            DialogBuilder.with(this).setTitle(getString(R.string.tip)).setMessage(String.format(getString(R.string.tip_sure_to_send_this_file_format), selectFileItem.getFileName())).setPositiveCallback(new DialogBuilder.ButtonCallback()
            {
                @Override
                public void onClick(DialogInterface dialog)
                {
                    Intent intent = new Intent();
                    intent.putExtra("filedata", selectFileItem);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }).setNegativeCallback(null).build().show();
        }
    }

    /**
     * true shows the folder list and hides the library list; false does the opposite.
     */
    private void setFolderListShown(boolean folderListShown)
    {
        if (pinnedListView != null)
        {
            pinnedListView.setVisibility(folderListShown ? View.GONE : View.VISIBLE);
        }
        if (listView != null)
        {
            listView.setVisibility(folderListShown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id)
    {
        // A picked library supplies its name, enterprise and permissions, enables OK, and opens at
        // its root.
        LibraryMember libraryItem = (LibraryMember) libraryAdapter.getChild(groupPosition, childPosition);
        if (libraryItem != null)
        {
            folderName = libraryItem.getLibraryName();
            entId = libraryItem.getEntId();
            mountProperty = libraryItem.getProperties();
            setOkEnabled(true);
            loadFolder("", libraryItem.getMountId());
        }

    }

    /**
     * Called by FileLoader, possibly off the main thread, so all work is posted to the UI thread.
     */
    @Override
    public void onItems(final ArrayList<FileItem2> items)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean shouldShowBackEntry = shouldShowBackEntry();

                // The back row is added only to non-empty lists, so an empty folder still shows
                // the empty view.
                if (shouldShowBackEntry && items.size() > 0)
                {
                    items.add(0, FileItem2.createLocal());
                }

                if (folderAdapter == null)
                {
                    showFolderList(items);
                }
                else
                {
                    folderAdapter.setItems(items);
                    folderAdapter.notifyDataSetChanged();
                    // After navigateUp, scrolls to and highlights the folder just left, then
                    // clears the pending path so it is used only once.
                    if (!TextUtils.isEmpty(getPendingSelectPath()))
                    {
                        for (int i = 0; i < items.size(); i++)
                        {
                            FileItem2 item = items.get(i);
                            if (item.getFullPath().equals(getPendingSelectPath()))
                            {
                                setPendingSelectPath("");
                                listView.setSelection(i);
                                folderAdapter.setHighlight(item.getFullPath());
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A listing for a path or mount other than the one on screen is ignored, so slow replies
     * cannot overwrite a newer folder.
     */
    @Override
    public void onList(final ArrayList<FileItem2> items, final String path, final int mountId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (path.equals(FolderActivity.this.currentPath) && FolderActivity.this.mountId == mountId)
                {
                    boolean shouldShowBackEntry = shouldShowBackEntry();
                    if (shouldShowBackEntry && items.size() > 0)
                    {
                        items.add(0, FileItem2.createLocal());
                    }
                    folderAdapter.setItems(items);
                    folderAdapter.notifyDataSetChanged();
                }

                // 设置空文件夹文案
                if (pinnedListView != null && pinnedListView.getVisibility() == View.GONE)
                {
                    emptyTextView.setText(folderAction.equals("select_file") ? R.string.empty_folder : R.string.no_more_folder);
                }

            }
        });
    }

    @Override
    public void onError(final int code, final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Error codes in RELOAD_ERROR_CODES empty the list and disable OK until the next
                // loadFolder. Every error message goes to both the toast and the empty text.
                if (AppConstants.RELOAD_ERROR_CODES.contains(code))
                {
                    markLoadFailed();
                }

                ToastUtils.showText(message);
                emptyTextView.setText(message);
            }
        });


    }

    private void markLoadFailed()
    {
        // Does nothing until a folder adapter exists, so a failure on the very first listing
        // leaves OK as it was.
        if (folderAdapter != null)
        {
            folderAdapter.clearItems();
            setOkEnabled(false);
            needReload = true;
        }
    }

    /**
     * Re-enables OK and clears the failure flag together.
     */
    public void resetNeedReload()
    {
        setOkEnabled(true);
        needReload = false;
    }

    @Override
    public void onNetworkUnavailable()
    {
        // Shown in the empty-list text only; the list contents are left as they are.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                emptyTextView.setText(getString(R.string.tip_net_is_not_available));
            }
        });
    }

    @Override
    public void onTimeout()
    {
        // A timeout empties the folder list if one exists.
        if (folderAdapter != null)
        {
            folderAdapter.clearItems();
        }
    }
}
