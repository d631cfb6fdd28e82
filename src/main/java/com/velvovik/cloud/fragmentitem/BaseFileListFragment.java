/*
 * Shows a cloud library's files in a pull-to-refresh list and carries out the per-item actions
 * offered from a bottom sheet or a row's drop-down controls: rename, share, cache, move, copy,
 * delete, lock, remarks and favorites. Subclasses supply loadData, reloadData, onPathChanged and
 * onMountChanged and call bindAdapter once they have items. onActivityCreated binds the views,
 * registers a broadcast receiver and runs loadData after a short delay. Server answers reach
 * onResult, onError and the other callback methods, and many flows finish by calling reloadData.
 * The favorite dialogs pass the chosen file, the group names and the typed name from one dialog to
 * the next through fields.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileAttributeActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.HistoryActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.activitys.PermissionSelectActivity;
import com.velvovik.cloud.adapter.CollectDialogAdapter;
import com.velvovik.cloud.adapter.CollectListAdapter;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.helper.EmptyView;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.DownloadNetTransformHelper;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.progress.ColorPalette;
import com.velvovik.cloud.progress.DownloadProgressDialog;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.fragment.LibraryBaseFragment;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.image.NetworkUtils;
import com.velvovik.library.util.ActionBarTinter;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Serves as its own listener for pull-to-refresh, list scrolling, adapter row buttons, file
 * loading and HTTP results, so calls that pass this fragment as a callback land in the methods
 * below.
 */
public abstract class BaseFileListFragment extends LibraryBaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, FileListAdapter2.ItemClickListener, FileLoader.LoadCallback, BaseHttpEngine.ResponseCallback {
    /**
     * Bound to the main looper. onError and onNetworkUnavailable post through it, so their text,
     * toast and spinner changes run on the UI thread whichever thread reports the result.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound to the empty_rl view in initViews and switched to the no-internet look by
     * onNetworkUnavailable.
     */
    protected final EmptyView emptyViewHelper = new EmptyView();
    /**
     * Created in initViews, released and set to null in onDestroy, and paused or resumed by
     * scrolling, onPause and onResume. onPause and onResume check it for null before use.
     */
    protected ImageLoader thumbnailLoader;
    /**
     * Null until a subclass calls bindAdapter, and replaced by each later call. Most helpers here
     * check it for null before use.
     */
    protected FileListAdapter2 fileAdapter;
    protected ListView listView;
    protected SwipeRefreshLayout refreshLayout;
    protected TextView emptyText;
    protected View emptyReturnView;
    /**
     * Path of the folder on screen. An empty string, or one made only of slashes, counts as the
     * root in isRootFolder.
     */
    protected String currentPath = "";
    protected String targetPath;
    /**
     * Index of the first visible row, kept current by onScroll.
     */
    protected int firstVisibleItem;
    protected boolean isLoaded;
    /**
     * Read in onResume. When it is true and the wake-up refresh flag is set, the bound adapter is
     * redrawn.
     */
    protected boolean needsRefresh = false;
    /**
     * When true, onCreateOptionsMenu skips inflating the file-list menu. showEmptyState sets it
     * and showFileList clears it, and each then invalidates the options menu so the change takes
     * effect.
     */
    protected boolean menuHidden;
    /**
     * Looked up again on every onCreateOptionsMenu. Menu.findItem returns null when the item is
     * absent, which happens when menuHidden skipped the inflate.
     */
    protected MenuItem searchMenuItem;
    protected FloatingActionButton addButton;
    /**
     * The create, add and cancel favorite tasks are kept so that onDestroy can cancel them. The
     * create-favorite dialog's negative button also cancels createFavoriteTask.
     */
    protected AsyncTask createFavoriteTask;
    protected AsyncTask addFavoriteTask;
    protected AsyncTask cancelFavoriteTask;
    /**
     * Registered in onActivityCreated and unregistered in onDestroy. It is nulled after
     * unregistering, so a second unregister call does nothing.
     */
    private AppBroadcastReceiver fileReceiver;
    /**
     * Set when a delete is confirmed. It is handed to the progress dialog and cancelled in
     * onDestroy.
     */
    private AsyncTask deleteTask;
    /**
     * The server rename call. renameLocalTask below is the local database update that follows a
     * successful rename, and the rename dialog's negative button cancels both.
     */
    private AsyncTask renameTask;
    private AsyncTask renameLocalTask;
    /**
     * Positive button of the open rename dialog, captured in its onShow. It is disabled while the
     * rename request runs and enabled again when any result arrives.
     */
    private View renameConfirmButton;
    private AsyncTask lockTask;
    private AsyncTask favoriteListTask;
    /**
     * Color group names loaded in showFavoriteDialog. showCreateFavoriteDialog reads the group at
     * index id from it, so the favorite picker must have run before any create dialog opens.
     */
    private ArrayList<String> favoriteGroups;
    /**
     * Positive button of the create-favorite dialog, captured in onShow and handled like
     * renameConfirmButton.
     */
    private View createConfirmButton;
    /**
     * Last text typed into the create-favorite name field. It is carried through the color list so
     * the name comes back when the create dialog reopens.
     */
    private String lastEditName = "";
    /**
     * Set when the screen in fragment_holder is a FavoriteFragment. The success handlers in
     * toggleFavorite and the 209 branch of onResult read it and then clear it.
     */
    private boolean pendingReload;
    /**
     * File picked with the add-to-favorite action. After a new favorite group is created,
     * addToFavorite runs again for this file so the user can file it straight into the new group.
     */
    private FileItem2 pendingFavoriteFile;

    /**
     * Pauses thumbnail loading during a fling or touch scroll, but only when
     * NetworkUtils.shouldPauseOnScroll agrees. Any other state, idle included, always resumes
     * loading.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            if (NetworkUtils.shouldPauseOnScroll()) {
                thumbnailLoader.setPaused(true);
            }
        } else {
            thumbnailLoader.setPaused(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The field is written only when the index changes. Its value is the same either way.
        if (this.firstVisibleItem != firstVisibleItem) {
            this.firstVisibleItem = firstVisibleItem;
        }
    }

    /**
     * Reports a failed list load on the main thread. The spinner stops, and the message goes both
     * to the empty-view text and to a toast.
     */
    @Override
    public void onError(final int errorCode, final String errorMessage) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRefreshing();

                // Only codes listed in EMPTY_LIST_ERROR_CODES also empty the list and hide the add
                // button and menu. Other codes leave the current items on screen.
                if (AppConstants.EMPTY_LIST_ERROR_CODES.contains(errorCode)) {
                    showEmptyState();
                }

                emptyText.setText(errorMessage);
                ToastUtils.showMessage(errorMessage);
            }
        });
    }

    /**
     * Clears the list, hides the add button and hides the menu. It does nothing at all while no
     * adapter is bound, so the button and menu stay as they were.
     */
    private void showEmptyState() {
        if (fileAdapter != null) {
            fileAdapter.clearItems();
            addButton.setVisibility(View.GONE);
            menuHidden = true;

            // Invalidating makes onCreateOptionsMenu run again, and that run sees the new
            // menuHidden value.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Undoes showEmptyState. Unlike that method it has no adapter check, but it needs initViews to
     * have set addButton.
     */
    public void showFileList() {
        addButton.setVisibility(View.VISIBLE);
        menuHidden = false;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Called from the rename flow with the renamed item's new full path. It runs before the item
     * itself is updated to that path.
     */
    protected abstract void onPathChanged(String path);

    /**
     * Hook that does nothing by default. The broadcast receiver calls it with a finished
     * transfer's parent folder, given as an empty string for the root.
     */
    protected void onFolderChanged(String path) {
    }

    /**
     * Receives the mount id from a refresh-by-mount broadcast, or 0 when the extra is missing.
     */
    protected abstract void onMountChanged(int mountId);

    /**
     * Hook that does nothing by default. The delete flow calls it with 0 both on dismissal and
     * after a successful delete.
     */
    protected void onSelectionChanged(int mode) {
    }

    /**
     * Shows the no-internet state on the main thread. A toast appears only when the
     * pull-to-refresh spinner was running, while the empty text and the no-internet look are
     * always set.
     */
    @Override
    public void onNetworkUnavailable() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The spinner is tested before stopRefreshing runs, because that call clears
                // isRefreshing and the toast would then never show.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                }

                stopRefreshing();
                emptyText.setText(getString(R.string.tip_net_is_not_available));
                emptyViewHelper.show(EmptyView.EmptyType.NO_INTERNET);
            }
        });
    }

    /**
     * Unlike onError this runs on the calling thread without posting, and it only empties the
     * bound adapter.
     */
    @Override
    public void onTimeout() {
        if (fileAdapter != null) {
            fileAdapter.clearItems();
        }
    }

    /**
     * Decides whether the item may be opened and with what rights. For an enterprise mount (entId
     * above 0) whose file has its own permissions, file read wins, and without it the preview flag
     * decides. Otherwise the mount properties decide, and null properties mean full read. Example:
     * entId 5, file read false and preview true give readAllowed false and previewAllowed true, so
     * the file opens with downloading off.
     */
    protected void openFileIfAllowed(FileItem2 item, int entId, Permissions mountProperties, int operateFlag, Label label) {
        Permissions currentPermissions = item.getPermission();
        boolean previewAllowed = true;
        boolean readAllowed = false;

        if (entId > 0 && currentPermissions != null) {
            if (currentPermissions.getFileRead()) {
                readAllowed = true;
            } else if (!currentPermissions.getFilePreview()) {
                previewAllowed = false;
            }
        } else if (mountProperties == null || mountProperties.getFileRead()) {
            readAllowed = true;
        } else if (!mountProperties.getFilePreview()) {
            previewAllowed = false;
        }

        // Opening is refused only when both read and preview are denied.
        if (!readAllowed && !previewAllowed) {
            DialogHelper.showNoPermission(getString(R.string.view_this_file));
            return;
        }
        openFileWithMode(item, readAllowed, operateFlag, label);
    }

    /**
     * readAllowed arrives here as allowDownload. Flag 23 opens the favorite-aware preview with the
     * label, flag 24 opens the plain preview, and any other flag opens nothing.
     */
    private void openFileWithMode(FileItem2 item, boolean allowDownload, int operateFlag, Label label) {
        if (operateFlag == 23) {
            FilePreviewer.getInstance().previewFileWithFavorite(getActivity(), item, allowDownload, 3, 0, true, label);
        } else if (operateFlag == 24) {
            FilePreviewer.getInstance().previewFile(getActivity(), item, allowDownload, 1, 0, true);
        }
    }

    /**
     * A swipe of the refresh layout goes straight to the subclass's reloadData.
     */
    @Override
    public void onRefresh() {
        reloadData();
    }

    /**
     * Listens for refresh-by-mount and list-style broadcasts. Transfer changes are handled through
     * the onTransferChanged override of AppBroadcastReceiver.
     */
    private void registerFileReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_LIBRARY_BY_MOUNT_ID);
        filter.addAction(BroadcastActions.ACTION_REFRESH_LIBRARY_FILE_STYLE);

        fileReceiver = new AppBroadcastReceiver() {
            @Override
            public void onTransferChanged(Intent data) {
                super.onTransferChanged(data);

                // Looks up the changed transfer by the id in extra.id (-1 when missing) and
                // reports the folder that holds it.
                long id = data.getLongExtra("extra.id", -1L);
                Cursor c = TransferDao.getInstance().queryById(id);
                if (c.moveToFirst()) {
                    // Takes the parent of the path in column 12 and adds a slash. When the parent
                    // part is empty the string is just "/", and the next line reports that as "",
                    // the root.
                    String parentPath = TextFormatter.getParentPath(c.getString(12)) + "/";

                    onFolderChanged((parentPath.length() == 1 ? "" : parentPath));
                }
                if (c != null) {
                    c.close();
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // A mount refresh hands the id to the subclass. A style refresh only redraws the
                // rows, and only once a list and an adapter exist.
                if (intent.getAction().equals(BroadcastActions.ACTION_REFRESH_LIBRARY_BY_MOUNT_ID)) {
                    int mountId = intent.getIntExtra("mount_id", 0);

                    onMountChanged(mountId);
                } else if (intent.getAction().equals(BroadcastActions.ACTION_REFRESH_LIBRARY_FILE_STYLE)
                        && listView != null && fileAdapter != null) {
                    // Posting to the list view runs the redraw on its UI thread message queue.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            fileAdapter.notifyDataSetChanged();
                            AppLog.logWarn("FileFragment", "FileFragment FileAdapter refresh");
                        }
                    });
                }
            }
        };
        // Registered on the activity, so it has to be unregistered on the same activity, which
        // onDestroy does before super.onDestroy.
        getActivity().registerReceiver(fileReceiver, filter);
    }

    private void unregisterFileReceiver() {
        if (fileReceiver != null) {
            getActivity().unregisterReceiver(fileReceiver);
            fileReceiver = null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here because the fragment manager attaches it.
        return inflater.inflate(R.layout.filelist_fragment, container, false);
    }

    /**
     * Views are bound first. Data loading is then scheduled and the broadcast receiver is
     * registered at once, so the receiver is active before loadData runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        // This Handler uses the current thread's looper, which is the main one during
        // onActivityCreated, and runs loadData 100 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100L);

        registerFileReceiver();
    }

    /**
     * Finds and sets up the list, empty view, add button and refresh layout, and creates the
     * thumbnail loader. Subclasses that override it must call it, since most methods here use
     * these fields.
     */
    protected void initViews() {
        // Thumbnails are sized to the list item image dimension and initialised with the
        // ".thumbnail/" folder name.
        thumbnailLoader = new ImageLoader(getActivity(), getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        thumbnailLoader.init(getActivity(), ".thumbnail/");

        View rootView = getView();
        View emptyView = rootView.findViewById(R.id.empty_rl);
        emptyReturnView = emptyView.findViewById(R.id.file_list_return);
        // The return link inside the empty view starts hidden. Nothing in this class shows it.
        emptyReturnView.setVisibility(View.GONE);
        emptyViewHelper.bind(emptyView, getActivity());

        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        // The loading text stays until onError or onNetworkUnavailable replace it, or items arrive
        // and the empty view hides.
        emptyText.setText(R.string.tip_is_loading);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.filelist_add_btn);

        listView = (ListView) rootView.findViewById(R.id.list);
        // With this set, ListView shows the empty view itself whenever the adapter is missing or
        // has no items.
        listView.setEmptyView(emptyView);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Builds a new adapter over the given items and attaches it and the scroll listener. When the
     * fragment is not added, nothing happens and fileAdapter keeps its old value.
     */
    protected void bindAdapter(ArrayList<FileItem2> items, boolean showDropDownControl) {
        if (isAdded()) {
            fileAdapter = new FileListAdapter2(getActivity(), items, listView, thumbnailLoader, this, showDropDownControl);
            listView.setAdapter(fileAdapter);
            listView.setOnScrollListener(this);
        }
    }

    /**
     * 判断当前是否为文件根目录
     *
     * @return 是否
     */
    public boolean isRootFolder() {
        // Removes every slash and tests for emptiness. Example: "", "/" and "//" count as root,
        // while "/docs/" leaves "docs" and does not.
        return TextUtils.isEmpty(currentPath.replace("/", ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While menuHidden is set no file menu is inflated. searchMenuItem and the super call
        // still run.
        if (!menuHidden) {
            inflater.inflate(R.menu.menu_file_list, menu);

            MenuItem menuSettings = menu.findItem(R.id.btn_menu_library_setting);
            // The mount id comes from the hosting activity's intent, with 0 as default. The
            // settings item is hidden when the mount hides members, and with null properties it
            // keeps its inflated visibility.
            int mountId = getActivity().getIntent().getIntExtra("mount_id", 0);
            Permissions property = MountDataBaseManager.getInstance().getMountById(mountId).getProperties();
            if (property != null) {
                menuSettings.setVisible(!property.getHideMember());
            }
        }

        searchMenuItem = menu.findItem(R.id.btn_menu_search);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A row whose drop-down controls are open is folded up, animated, before the menu item is
        // handled.
        if (hasExpandedRow()) {
            collapseExpandedRow(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles results of calls that pass this fragment as the callback, such as lockFileAsync in
     * showItemMenu and the add and delete favorite calls from showFavoriteDialog. The type code
     * picks the branch.
     */
    @Override
    public void onResult(final int type, final Object object, final int errorType) {
        // errorType 1 is treated as no network. Only types 118 and 120 dismiss the progress dialog
        // and toast; other types return silently.
        if (errorType == 1) {

            if (type == 118 || type == 120) {
                ToastUtils.dismissProgress(getActivity());
                ToastUtils.showToast(R.string.tip_net_is_not_available);
            }

            return;
        }

        // The progress dialog is dismissed before any other check, so it closes on every outcome,
        // a null body included.
        if (type == 120) {
            ToastUtils.dismissProgress(getActivity());
            if (object == null) {
                return;
            }

            ResponseData response = (ResponseData) object;
            if (response.getCode() == 200) {
                FileItem2 item = (FileItem2) response.getObj();
                // The message uses the lock state from before the flip, and the new state follows
                // it. Example: lock 2 reports a successful unlock and sets 0; lock 0 reports a
                // successful lock and sets 2.
                ToastUtils.showMessage(String.format(getString(R.string.action_succuss), getString(item.getLock() > 0 ? R.string.unlock : R.string.lock)));
                item.setLock((item.getLock() > 0 ? 0 : 2));

                // The new lock value is saved in the local file database by mount and path, so
                // later loads from the database agree with the screen.
                FileDataBaseManager.getInstance().setLock(item.getMountId(), item.getFullPath(), item.getLock());

                if (fileAdapter != null) {
                    fileAdapter.notifyDataSetChanged();
                }
            } else {
                ToastUtils.showMessage(response.getErrorMsg());
            }
        } else if (type == 209) {

            if (object == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
                return;
            }

            ResponseData response = (ResponseData) object;
            if (response.getCode() == 200) {
                // When the visible screen is the favorites list, a successful cancel reloads it.
                // pendingReload may also have been left set by toggleFavorite, and it is cleared
                // after the reload.
                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof FavoriteFragment) {
                    pendingReload = true;
                }

                if (pendingReload) {
                    refresh();
                    pendingReload = false;
                }

                ToastUtils.showToast(R.string.successfully_canceled);

            } else {
                ToastUtils.showMessage(response.getErrorMsg());
            }

        } else if (type == 208) {
            if (object == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
                return;
            }

            ResponseData response = (ResponseData) object;
            if (response.getCode() == 200) {
                ToastUtils.showToast(R.string.successfully_collected);
            } else {
                ToastUtils.showMessage(response.getErrorMsg());
            }
        }
    }

    /**
     * Opens a rename dialog prefilled with the current name. It checks the new name, renames on
     * the server and then in the local database, and finally reloads. Without a network only the
     * no-network dialog appears.
     */
    protected void showRenameDialog(final FileItem2 item) {
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText editText = (EditText) contentView.findViewById(R.id.dialog_edit);
        final String oldName = item.getFileName();
        editText.setText(oldName);
        editText.setHint(R.string.dialog_rename_hint);

        final TextView checkText = (TextView) contentView.findViewById(R.id.dialog_check);
        final TextView doingText = (TextView) contentView.findViewById(R.id.dialog_doing);

        //不选中后缀部分
        int suffixIndex = item.getFileName().lastIndexOf(".");
        if (suffixIndex > 0) {
            editText.setSelection(0, suffixIndex);
        } else {
            editText.setSelection(0, item.getFileName().length());
        }

        DialogBuilder builder = DialogBuilder.create(getActivity());
        // Auto-dismiss is off, so a name clash or a server error leaves the dialog open. It closes
        // only in onPostExecute after the local rename.
        builder.setTitle(getString(R.string.rename))
                .setContentView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                })
                .setAutoDismiss(false)
                .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        //取消重命名操作
                        if (renameTask != null) {
                            renameTask.cancel(true);
                            renameTask = null;
                        }

                        if (renameLocalTask != null) {
                            renameLocalTask.cancel(true);
                            renameLocalTask = null;
                        }
                    }
                })
                .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(final DialogInterface dialog) {
                        doingText.setText(R.string.tip_is_renaming);
                        doingText.setVisibility(View.VISIBLE);

                        final String newName = editText.getText().toString();
                        // Built from the parent path with its slash, and folders get a trailing
                        // slash. Example: parent "docs/", name "b" and dirFlag 1 give "docs/b/".
                        final String newFullPath = item.getParentPathWithSlash() + newName + (item.getDirFlag() == 1 ? "/" : "");

                        //文件名相同的检查
                        if (FileDataBaseManager.getInstance().isPathExists(newFullPath, item.getMountId())) {
                            doingText.setVisibility(View.GONE);
                            checkText.setVisibility(View.VISIBLE);
                            checkText.setText(R.string.same_file_name_exist);

                            return;
                        }
                        // Disabled so the request cannot be sent twice. The callback enables it
                        // again whatever the outcome.
                        renameConfirmButton.setEnabled(false);

                        final String newFullPathWithSlash = item.getParentPathWithSlash() + newName + (item.getDirFlag() == 1 ? "/" : "");
                        renameTask = CloudApi.getInstance().renameFile(item, newName, new BaseHttpEngine.ResponseCallback() {
                            @Override
                            public void onResult(int type, Object object, int errorType) {
                                renameConfirmButton.setEnabled(true);

                                if (errorType == 1) {
                                    doingText.setText(R.string.tip_net_is_not_available);
                                    return;
                                }
                                // Only type 12 is handled. A null body means the server could not
                                // be reached, and a non-200 code shows the server's message in the
                                // dialog.
                                if (type == 12) {
                                    if (object == null) {
                                        doingText.setText(R.string.tip_connect_server_failed);
                                        return;
                                    }

                                    FileOperationResult result = (FileOperationResult) object;
                                    if (result.getCode() == 200) {
                                        // The local database rename runs off the main thread. The
                                        // dialog and list are updated in onPostExecute on the main
                                        // thread once it is done.
                                        renameLocalTask = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                FileDataBaseManager.getInstance().renameFile(item, newFullPathWithSlash);
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                // Order: close the dialog, tell the subclass the new
                                                // path, update the in-memory item, fold any open
                                                // row, then reload the list.
                                                dialog.dismiss();
                                                onPathChanged(newFullPathWithSlash);
                                                item.setFullPath(newFullPathWithSlash);
                                                item.setFileName(newName);
                                                collapseExpandedRow(false);
                                                reloadData();
                                            }
                                        }.execute();
                                    } else {
                                        doingText.setText(result.getErrorMsg());
                                    }
                                }
                            }
                        });
                    }
                });

        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button starts disabled, and the watcher is attached after the name
                // was prefilled, so confirming needs at least one edit.
                renameConfirmButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                renameConfirmButton.setEnabled(false);

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        boolean isContainSpecial = TextFormatter.containsSpecialChar(s.toString());
                        boolean invalidFileName = TextFormatter.isInvalidFileName(s.toString());
                        boolean sameIgnoringCase = s.toString().toLowerCase().equals(oldName.toLowerCase());
                        boolean special = TextFormatter.containsIllegalChar(s);

                        // A special or illegal character takes priority over an invalid file name
                        // for the message text. The visibility line below covers all three checks.
                        if (isContainSpecial || special) {
                            checkText.setText(R.string.tip_name_contain_special_char);
                        } else if (invalidFileName) {
                            checkText.setText(R.string.name_invalid_file_name);
                        }

                        checkText.setVisibility(isContainSpecial || invalidFileName || special ? View.VISIBLE : View.GONE);
                        // Confirming needs a changed, non-blank name with no special or illegal
                        // character that is a valid file name and differs from the old one in more
                        // than letter case. Example: "Report.pdf" for "report.pdf" stays disabled,
                        // and so does "   ".
                        renameConfirmButton.setEnabled(!oldName.equals(s.toString()) && !isContainSpecial && !special && (s.length() > 0) && !invalidFileName && !sameIgnoringCase && !TextUtils.isEmpty(s.toString().trim()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        builder.build().show();
        // The keyboard is requested after the dialog is shown, for the edit text inside it.
        TextFormatter.showKeyboard(getActivity(), editText);
    }

    /**
     * Offers sharing with colleagues or by link-based channels. Each choice first checks
     * permissions from the file, then from its mount. Without a network or mount info nothing
     * opens.
     */
    protected void showShareSheet(final FileItem2 item, final int sendFileType) {
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        final LibraryMember mount = item.getMountInfo();
        if (mount == null) {
            return;
        }
        final int entId = mount.getEntId();
        final Permissions mountProperty = mount.getProperties();

        BottomSheet bottomSheet = new BottomSheet.Builder(getActivity()).title(R.string.share)
                .sheet(R.menu.menu_sheet_share)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Permissions filePermissions = item.getPermission();

                        if (which == R.id.action_colleagues) {
                            // Colleague sharing needs read permission. File permissions win when
                            // present; otherwise the mount decides, and null mount properties
                            // allow it. Unlike link sharing, the enterprise id is not checked
                            // here.
                            boolean hasReadPermission = filePermissions != null ? filePermissions.getFileRead() : (mountProperty == null || mountProperty.getFileRead());
                            if (!hasReadPermission) {
                                DialogHelper.showNoPermission(getString(R.string.share));
                                return;
                            }

                            //内部分享
                            Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                            intent.putExtra("filedata", item);
                            intent.putExtra("ent_id", entId);
                            intent.putExtra("send_file_type", sendFileType);
                            intent.putExtra("check_mode", 3);
                            startActivity(intent);
                            return;
                        }

                        String[] titles = getResources().getStringArray(R.array.filedetail_share_items);
                        // Link sharing uses the file's permissions only for an enterprise mount
                        // (entId above 0) that has them. Otherwise it uses the mount's link flag,
                        // and null mount properties deny it.
                        boolean hasLinkPermission = entId > 0 && filePermissions != null ? filePermissions.getFileLink() : mountProperty != null && mountProperty.getFileLink();
                        if (!hasLinkPermission) {
                            // A personal library (entId 0) gets a notice that sharing is a paid
                            // function. An enterprise library gets the no-permission dialog.
                            if (entId == 0) {
                                ToastUtils.showMessage(getString(R.string.need_pay_for_sharing_function));
                            } else {
                                DialogHelper.showNoPermission(getString(R.string.share));
                            }
                            return;
                        }


                        // Each channel maps to a share action number, and that number minus one
                        // indexes the share titles array. Example: action_sms gives 2 and reads
                        // the second title, and action_qq gives 8 and reads the eighth.
                        int shareAction = 0;
                        switch (which) {
                            case R.id.action_link:
                                shareAction = 1;
                                break;
                            case R.id.action_sms:
                                shareAction = 2;
                                break;

                            case R.id.action_email:
                                shareAction = 3;
                                break;

                            case R.id.action_wechat:
                                shareAction = 4;
                                break;

                            case R.id.action_friend:
                                shareAction = 5;
                                break;

                            case R.id.action_qq:
                                shareAction = 8;
                                break;
                        }

                        String shareTitle = titles[shareAction - 1];
                        Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                        intent.putExtra("shareAction", shareAction);
                        intent.putExtra("shareTitle", shareTitle);
                        intent.putExtra("filedata", item);
                        // The link settings screen also gets the mount's properties and its
                        // organisation and enterprise ids.
                        intent.putExtra("mount_property_data", mount.getProperties());
                        intent.putExtra("org_id", mount.getOrgId());
                        intent.putExtra("ent_id", mount.getEntId());
                        startActivity(intent);
                    }
                })
                .grid().build();

        // The menu of the built sheet is changed before it is shown.
        Menu menu = bottomSheet.getMenu();

        // Internal sharing with colleagues needs an enterprise, so it is hidden for personal
        // libraries. The hide-member check below can only hide it further.
        if (mount.getEntId() == 0) {
            menu.findItem(R.id.action_colleagues).setVisible(false);
        }

        if (mountProperty != null) {
            menu.findItem(R.id.action_colleagues).setVisible(mount.getEntId() != 0 && !mountProperty.getHideMember());
        }

        // The first comparison matches a literal with itself, so this block always runs and always
        // shows the action_wechat and action_friend items. The next block shows action_qq the same
        // way.
        if (TextUtils.equals("customAlpha", "customAlpha") ||
                TextUtils.equals("customAlpha", "deployBeta") ||
                TextUtils.equals("customAlpha", "deployGamma") ||
                TextUtils.equals("customAlpha", "deployDelta")) {
            menu.findItem(R.id.action_wechat).setVisible(true);
            menu.findItem(R.id.action_friend).setVisible(true);
        }

        if (TextUtils.equals("customAlpha", "customAlpha")) {
            menu.findItem(R.id.action_qq).setVisible(true);
        }

        bottomSheet.show();
    }

    /**
     * Opens the version history screen for the item. The history permission is checked by the
     * caller in showItemMenu.
     */
    protected void openHistory(FileItem2 item) {
        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        intent.putExtra("filedata", item);
        startActivity(intent);
    }

    /**
     * Caches a file for offline use, or manages an existing copy. mountProperty must be non-null
     * whenever file permissions are not used, because its read flag is then read directly.
     */
    protected void showCacheSheet(final FileItem2 item, final int entId, final Permissions mountProperty) {

        Permissions filePermission = item.getPermission();
        boolean canRead = entId > 0 && filePermission != null ? filePermission.getFileRead() : mountProperty.getFileRead();
        if (!canRead) {
            DialogHelper.showNoPermission(getString(R.string.view_this_file));
            return;
        }

        // Completeness is checked from the hash, size and name. An incomplete copy starts caching
        // straight away; a complete one offers a sheet to refresh or remove it.
        boolean isDownloadFinish = CloudUtils.isFileComplete(item.getFileHash(), item.getFileSize(), item.getFileName());
        if (!isDownloadFinish) {
            FilePreviewer.getInstance().cacheFile(getActivity(), item);
        } else {
            new BottomSheet.Builder(getActivity()).title(R.string.cache)
                    .sheet(R.menu.menu_sheet_cache)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int itemId) {
                            switch (itemId) {
                                // Refresh deletes the local copy and caches it again.
                                case R.id.cache_refresh:
                                    TextFormatter.deleteFile(CloudUtils.getFilePath(item.getFileHash(), item.getFileName()));
                                    FilePreviewer.getInstance().cacheFile(getActivity(), item);
                                    break;

                                // Cancel deletes the local copy and marks the file SYNCED in the
                                // database, so rows no longer show it as cached.
                                case R.id.cache_cancel:
                                    TextFormatter.deleteFile(CloudUtils.getFilePath(item.getFileHash(), item.getFileName()));
                                    ToastUtils.showToast(R.string.sheet_cache_cancel);
                                    FileDataBaseManager.getInstance().setFileStatus(item, DatabaseContract.FileState.SYNCED);
                                    if (fileAdapter != null) {
                                        fileAdapter.notifyDataSetChanged();
                                    }
                                    break;
                                default:
                            }
                        }
                    }).show();
        }

        // This redraw runs as soon as the sheet is shown, before the user picks anything.
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * entId and mountProperty are not used here. showShareSheet reads both from the item's mount
     * info.
     */
    protected void shareItem(FileItem2 item, int entId, Permissions mountProperty, int sendFileType) {
        showShareSheet(item, sendFileType);
    }

    protected void openRemark(FileItem2 item) {
        Intent intent = new Intent(getActivity(), FileRemarkActivity.class);
        intent.putExtra("filedata", item);
        startActivity(intent);
    }

    /**
     * Builds and shows the item's action sheet. Folders and files show different actions. flag -1
     * marks the favorites column, which hides folder permissions and decides whether "cancel
     * favorite" is offered for the given favoriteId.
     */
    protected void showItemMenu(final FileItem2 item, final int entId, final int flag, final int favoriteId) {
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity())
                .sheet(R.menu.menu_sheet_file);

        Menu menu = builder.build().getMenu();

        ActionBarTinter.tintMenu(getActivity(), menu, R.color.theme_main_color);

        //文件和文件夹会有所差异
        if (item.getDirFlag() == 1) {
            builder.title(R.string.popupmenu_new_folder);

            if (entId == 0) {
                menu.findItem(R.id.action_permissions).setVisible(false);
            } else {
                Permissions property = item.getMountInfo().getProperties();
                if (property != null) {
                    menu.findItem(R.id.action_permissions).setVisible(!property.getHideMember());
                }
            }


            //文件夹权限管理
            if (flag == -1) {
                menu.findItem(R.id.action_permissions).setVisible(false);
            }

            //文件夹不需要显示的子按钮组:发送、查看历史、锁定
            menu.findItem(R.id.action_send).setVisible(false);
            menu.findItem(R.id.action_history).setVisible(false);
            menu.findItem(R.id.action_lock).setVisible(false);
            menu.findItem(R.id.action_cache).setVisible(false);
        } else {
            // Files never show permissions. History is shown unless the mount hides members.
            builder.title(R.string.popupmenu_upload);

            //文件无权限管理按钮
            menu.findItem(R.id.action_permissions).setVisible(false);

            Permissions permissions = item.getMountInfo().getProperties();
            if (permissions != null) {
                menu.findItem(R.id.action_history).setVisible(!permissions.getHideMember());
            }


            // For mounts with org type 20 the lock item appears only to unlock a locked file.
            // Other mounts show it titled lock or unlock according to the current state.
            if (item.getMountInfo().getOrgType() == 20){
                if (item.getLock() > 0) {
                    menu.findItem(R.id.action_lock).setTitle(R.string.unlock);
                } else {
                    menu.findItem(R.id.action_lock).setVisible(false);
                }
            }else {
                if (item.getLock() > 0) {
                    menu.findItem(R.id.action_lock).setTitle(R.string.unlock);
                } else {
                    menu.findItem(R.id.action_lock).setTitle(R.string.lock);
                }
            }
        }

        //收藏夹栏目在收藏夹文件中没有删除收藏按钮，收藏文件夹栏目在收藏文件夹中有删除收藏动作
        if (flag == -1) {
            if (favoriteId != -1 && favoriteId != -10) {
                menu.findItem(R.id.action_cancel_favor).setVisible(true);
            } else {
                menu.findItem(R.id.action_cancel_favor).setVisible(false);
            }
        } else {
            menu.findItem(R.id.action_cancel_favor).setVisible(false);
        }
        builder.build().show();


        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Mount and permissions are read again when an item is clicked. Where file
                // permissions are missing or the library is personal, the checks below read
                // mountProperty directly, so it must not be null there.
                final LibraryMember mount = item.getMountInfo();
                final Permissions mountProperty = mount.getProperties();
                final int entId = mount.getEntId();
                Permissions filePermissions = item.getPermission();

                switch (which) {
                    case R.id.action_send:
                        // Sending needs read permission and starts a download through
                        // DownloadProgressDialog, using the first of the shared task ids.
                        boolean canSend = entId > 0 && filePermissions != null ? filePermissions.getFileRead() : mountProperty.getFileRead();
                        if (!canSend) {
                            ToastUtils.showToast(R.string.tip_you_need_to_have_download_permission);
                            return;
                        }
                        DownloadProgressDialog.getInstance().startDownload(getActivity(), item, 2, AppConstants.TaskIds.get(0));
                        break;

                    case R.id.action_rename:
                        // Renaming needs write permission.
                        boolean canRename = entId > 0 && filePermissions != null ? filePermissions.getFileWrite() : mountProperty.getFileWrite();
                        if (!canRename) {
                            DialogHelper.showNoPermission(getString(R.string.rename));
                            return;
                        }
                        showRenameDialog(item);
                        break;

                    case R.id.action_move:
                        // In an enterprise library a folder with a non-empty collection type
                        // cannot be moved, whatever other rights the user has.
                        if (entId > 0 && filePermissions != null) {
                            if (!TextUtils.isEmpty(filePermissions.getCollectionType())) {
                                ToastUtils.showToast(R.string.tip_collection_folder_can_not_move);
                                return;
                            }
                        }

                        // Moving needs delete permission and copying needs read. Both open the
                        // folder picker for the single item, starting from its parent folder.
                        boolean canMove = entId > 0 && filePermissions != null ? filePermissions.getFileDelete() : mountProperty.getFileDelete();
                        if (canMove) {
                            ArrayList<FileItem2> items = new ArrayList<>();
                            items.add(item);
                            openFolderPicker(1, items, item.getMountId(), item.getParentPathWithSlash());
                        } else {
                            DialogHelper.showNoPermission(getString(R.string.move));
                            return;
                        }
                        break;
                    case R.id.action_copy:
                        boolean canCopy = entId > 0 && filePermissions != null ? filePermissions.getFileRead() : mountProperty.getFileRead();
                        if (canCopy) {
                            ArrayList<FileItem2> items = new ArrayList<>();
                            items.add(item);
                            openFolderPicker(2, items, item.getMountId(), item.getParentPathWithSlash());
                        } else {
                            DialogHelper.showNoPermission(getString(R.string.copy));
                            return;
                        }
                        break;
                    case R.id.action_delete:
                        // Deleting needs delete permission. It then goes to the confirmation
                        // dialog for this single item.
                        boolean canDelete = entId > 0 && filePermissions != null ? filePermissions.getFileDelete() : mountProperty.getFileDelete();
                        if (!canDelete) {
                            DialogHelper.showNoPermission(getString(R.string.delete));
                            return;
                        }

                        ArrayList<FileItem2> items = new ArrayList<>();
                        items.add(item);
                        confirmDelete(items, mount.getMountId());
                        break;

                    case R.id.action_lock:
                        // Any lock other than 0 counts as locked. A locked file may be unlocked
                        // without write permission, but locking needs write permission.
                        boolean isLocked = item.getLock() != 0;
                        boolean hasWritePermission = entId > 0 && filePermissions != null ? filePermissions.getFileWrite() : mountProperty.getFileWrite();
                        boolean canLock = isLocked || hasWritePermission;
                        if (!canLock) {
                            DialogHelper.showNoPermission(getString(R.string.lock));
                            return;
                        }

                        // The new task is assigned first, so the progress dialog is given the
                        // running lockTask. Without a network the call has already answered
                        // through onResult and gives back null, so no dialog is shown.
                        lockTask = CloudApi.getInstance().lockFileAsync(item.getFullPath(), item.getMountId(), item, BaseFileListFragment.this);
                        if (lockTask != null) {
                            ToastUtils.showProgress(getActivity(), getString(R.string.sending), lockTask);
                        }
                        break;
                    case R.id.action_history:
                        // History depends only on the mount's history flag. File permissions are
                        // not consulted.
                        if (!mountProperty.getFileHistory()) {
                            DialogHelper.showNoPermission(getString(R.string.view_history));
                            return;
                        }

                        openHistory(item);
                        break;
                    case R.id.action_permissions:
                        Intent intent = new Intent(getActivity(), PermissionSelectActivity.class);
                        intent.putExtra("mount_id", mount.getMountId());
                        intent.putExtra("filedata", item);
                        startActivity(intent);
                        break;

                    case R.id.action_cache:
                        // The network check gets the file size first. Only onProceed opens the
                        // cache sheet, and onSkip does nothing.
                        DownloadNetTransformHelper.getInstance().checkDownloadNetwork(getActivity(), item.getFileSize(), new DownloadNetTransformHelper.NetworkCallback() {
                            @Override
                            public void onProceed() {
                                showCacheSheet(item, entId, mountProperty);
                            }

                            @Override
                            public void onSkip() {

                            }
                        });

                        // The row's drop-down folds up as soon as the cache action is chosen,
                        // before the user answers the network prompt.
                        collapseExpandedRow(false);

                        break;

                    case R.id.action_attribute:
                        Intent intentForAttribute = new Intent(getActivity(), FileAttributeActivity.class);
                        intentForAttribute.putExtra("filedata", item);
                        startActivity(intentForAttribute);
                        break;

                    case R.id.action_cancel_favor:
                        // Removes the item from the favorite group favoriteId. On success the
                        // cached list for that group loses the item, is saved back, and becomes
                        // the bound adapter's content, so fileAdapter must be bound.
                        cancelFavoriteTask = CloudApi.getInstance().deleteFavoriteFile(new BaseHttpEngine.ResponseCallback() {
                            @Override
                            public void onResult(int i, Object object, final int errorType) {
                                if (errorType == 1) {
                                    if (i == 118 || i == 120) {
                                        ToastUtils.dismissProgress(getActivity());
                                        ToastUtils.showToast(R.string.tip_net_is_not_available);
                                    }
                                    return;
                                }
                                if (object == null) {
                                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                                    return;
                                }

                                final ResponseData res = (ResponseData) object;
                                if (res.getCode() == 200) {

                                    // remove relies on FileItem2 equality to find the item in the
                                    // cached list. Example: a cached list of three files with this
                                    // one among them is saved back with two.
                                    ArrayList<FileItem2> cacheItems = CacheStorage.loadRecentModified(favoriteId).getItems();
                                    cacheItems.remove(item);
                                    FileListResponse fileListResponse = new FileListResponse();
                                    fileListResponse.setItems(cacheItems);

                                    CacheStorage.saveRecentModified(fileListResponse, favoriteId);

                                    fileAdapter.replaceItems(cacheItems);
                                    fileAdapter.notifyDataSetChanged();
                                } else {
                                    ToastUtils.showMessage(res.getErrorMsg());
                                }
                            }
                        }, item.getMountId() + "", item.getFullPath(), favoriteId);
                        break;

                    case R.id.action_add_favor:

                        // Remembered so that, after a new favorite group is created, the picker
                        // can reopen for this same file.
                        pendingFavoriteFile = item;

                        addToFavorite(item);
                        break;
                    default:
                }
            }
        });

    }

    /**
     * Without a connection only a toast is shown. Otherwise the file's current info is fetched in
     * the background and the favorite picker opens with it.
     */
    private void addToFavorite(final FileItem2 item) {
        if (!CloudUtils.isNetworkConnected()) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else {
            favoriteListTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... voids) {
                    // Fresh info is fetched, so the picker shows the file's current favorite ids
                    // and not the ones in the list row.
                    return CloudApi.getInstance().getFileInfo(item.getFullPath(), item.getMountId(), "");
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    // When the fetch returns null, the progress dialog is dismissed and a
                    // connection failure toast is shown instead of the dialog.
                    ToastUtils.dismissProgress(getActivity());
                    if (o != null) {
                        FileItem2 fileInfo = (FileItem2) o;
                        showFavoriteDialog(fileInfo);
                    } else {
                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                    }
                }
            }.execute();
            // The progress dialog is shown after execute and is given the task. onPostExecute
            // dismisses it before looking at the result.
            ToastUtils.showProgress(getActivity(), getString(R.string.favorite_dialog), favoriteListTask);
        }
    }

    /**
     * Lists the cached favorite groups, marks those that already hold the file, and toggles
     * membership on a click. Its last entry starts creating a new group.
     */
    private void showFavoriteDialog(final FileItem2 item) {
        // Stored in the field because showCreateFavoriteDialog later picks a group name from it by
        // color index.
        favoriteGroups = ColorPalette.getColorNames(getActivity());
        LabelList labelList = CacheStorage.loadFavorites();
        final ArrayList<Integer> favorIds = item.getFavoriteIds();
        ArrayList<Integer> drawables = ColorPalette.getColorDrawables();
        ArrayList<Integer> selectIcons = ColorPalette.getSelectedColorDrawables();

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.favorite_dialog_list, null);
        RecyclerView favoriteDialogListRv = (RecyclerView) contentView.findViewById(R.id.favorite_dialog_list_rv);
        CollectListAdapter adapter = new CollectListAdapter(labelList, favorIds, drawables, selectIcons, favoriteGroups);
        favoriteDialogListRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        favoriteDialogListRv.setAdapter(adapter);

        DialogBuilder builder = DialogBuilder.create(getActivity()).setTitleRes(R.string.lib_menu_favorite).setContentView(contentView);
        final DialogBuilder finalBuilder = builder;
        builder.build().show();

        adapter.setOnItemClickListener(new CollectListAdapter.OnCollectItemClickListener() {
            @Override
            public void onItemClick(int favoriteId, int id) {

                boolean isFavorite = false;

                // A click on a group that already holds the file removes it from that group; any
                // other group gets it added. Example: favorIds [3, 7] with a click on 7 deletes,
                // and a click on 4 adds.
                if (favorIds != null) {
                    for (Integer favoriteIdTemp : favorIds) {
                        if (favoriteIdTemp == favoriteId) {
                            isFavorite = true;
                        }
                    }
                }

                if (isFavorite) {
                    // Both calls pass this fragment as the callback, so their results are handled
                    // in onResult. The picker closes at once, before the result arrives.
                    cancelFavoriteTask = CloudApi.getInstance().deleteFavoriteFile(BaseFileListFragment.this, item.getMountId() + "", item.getFullPath(), favoriteId);
                    finalBuilder.getDialog().dismiss();
                } else {
                    addFavoriteTask = CloudApi.getInstance().addFavoriteFile(BaseFileListFragment.this, item.getMountId() + "", item.getFullPath(), favoriteId);
                    finalBuilder.getDialog().dismiss();
                }

            }
        });

        adapter.setOnCreateFavoriteListener(new CollectListAdapter.OnCreateFavoriteListener() {
            @Override
            public void onCreateFavoriteClick() {
                // Creating a new group starts with color index 0 and an empty name.
                finalBuilder.getDialog().dismiss();
                showCreateFavoriteDialog(0, "");
            }
        });
    }

    /**
     * Dialog to name a new favorite group in the color at index id. The color row opens the color
     * list, which reopens this dialog with the chosen index and the name typed so far.
     */
    private void showCreateFavoriteDialog(final int id, final String name) {
        ArrayList<Integer> drawables = ColorPalette.getColorDrawables();
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_create_favorite, null);
        final EditText nameEdit = (EditText) contentView.findViewById(R.id.dialog_create_fav_name_et);
        RelativeLayout colorRl = (RelativeLayout) contentView.findViewById(R.id.dialog_create_color_rl);
        final TextView checkText = (TextView) contentView.findViewById(R.id.dialog_check);
        final TextView doingText = (TextView) contentView.findViewById(R.id.dialog_doing);
        ImageView displayImageView = (ImageView) contentView.findViewById(R.id.dialog_create_fav_color_iv);
        // id indexes both the color drawables and favoriteGroups, so it must be a valid position
        // in both lists.
        displayImageView.setImageResource(drawables.get(id));

        DialogBuilder builder = DialogBuilder.create(getActivity()).setTitleRes(R.string.lib_menu_favorite).setContentView(contentView);
        builder.setAutoDismiss(false);

        // Kept in a final local so the callbacks below can dismiss this dialog.
        final DialogBuilder dialog = builder;

        builder.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(final DialogInterface dialogInterface) {
                //请求中显示
                doingText.setText(R.string.tip_is_creating);
                doingText.setVisibility(View.VISIBLE);

                // Disabled while the request runs. It is enabled again as soon as any result
                // arrives.
                createConfirmButton.setEnabled(false);

                // The typed name is passed through TextFormatter.formatName before it is sent.
                String favoriteName = TextFormatter.formatName(nameEdit.getText().toString());

                createFavoriteTask = CloudApi.getInstance().addFavorites(new BaseHttpEngine.ResponseCallback() {
                    @Override
                    public void onResult(int type, Object object, int errorType) {
                        createConfirmButton.setEnabled(true);
                        if (errorType == 1) {
                            doingText.setText(R.string.tip_net_is_not_available);
                            return;
                        }
                        // Only type 207 is handled. On a 200 code the account info is fetched
                        // again in the background, and the dialog closes only when that fetch
                        // returns something.
                        if (type == 207) {
                            if (object == null) {
                                ToastUtils.showToast(R.string.tip_connect_server_failed);
                                return;
                            }

                            Label label = (Label) object;
                            if (label.getCode() == 200) {

                                new AsyncTask<Void, Void, Object>() {
                                    @Override
                                    protected Object doInBackground(Void... voids) {
                                        return CloudApi.getInstance().fetchAccountInfo(getActivity());
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        if (o != null) {
                                            dialog.getDialog().dismiss();
                                            // Reopens the favorite picker for the file that began
                                            // this flow, so the new group can be chosen.
                                            addToFavorite(pendingFavoriteFile);
                                        }
                                    }
                                }.execute();

                            } else {
                                ToastUtils.showMessage(label.getErrorMsg());
                            }


                        }
                    }
                }, favoriteName, favoriteGroups.get(id), -3);
            }
        });

        builder.setNegativeCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialogInterface) {
                //取消创建收藏夹操作
                if (createFavoriteTask != null) {
                    // Cancelling only stops a pending request. Closing the dialog is left to
                    // DialogBuilder.
                    createFavoriteTask.cancel(true);
                    createFavoriteTask = null;
                }
            }
        });

        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button starts disabled. The text set after the watcher is attached
                // runs it once, which enables the button when a restored name is valid.
                createConfirmButton = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                createConfirmButton.setEnabled(false);
                nameEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Saved on every edit, so the color row can pass the current name to the
                        // color list.
                        lastEditName = s.toString();
                        boolean isContainSpecial = TextFormatter.containsSpecialChar(s.toString());
                        boolean hasSpecial = TextFormatter.containsIllegalChar(s);
                        boolean invalidFileName = TextFormatter.isInvalidFileName(s.toString());

                        // A special or illegal character takes priority over an invalid name for
                        // the message text. Confirming needs a non-blank name that passes all
                        // three checks.
                        if (isContainSpecial || hasSpecial) {
                            checkText.setText(R.string.tip_name_contain_special_char);
                        } else if (invalidFileName) {
                            checkText.setText(R.string.name_invalid_file_name);
                        }

                        checkText.setVisibility(isContainSpecial || invalidFileName || hasSpecial ? View.VISIBLE : View.GONE);
                        createConfirmButton.setEnabled(!isContainSpecial
                                && !hasSpecial
                                && !TextUtils.isEmpty(s.toString().trim())
                                && !invalidFileName
                                && s.length() > 0);
                    }
                });

                // Set after the watcher is attached, so a restored name is checked and
                // lastEditName is updated. The cursor is placed at the end.
                nameEdit.setText(name);
                nameEdit.setSelection(name.length());
            }
        });

        builder.build().show();
        TextFormatter.showKeyboard(getActivity(), nameEdit);

        colorRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create dialog is closed and replaced by the color list, which carries the
                // name typed so far.
                dialog.getDialog().dismiss();
                showFavoriteColorList(lastEditName);
            }
        });
    }

    /**
     * Lists the favorite colors. Tapping a row reopens the create dialog with that row's position
     * as the color index and the name passed in.
     */
    private void showFavoriteColorList(final String name) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        ListView firstListView = (ListView) contentView.findViewById(R.id.dialog_list);
        ArrayList<Integer> drawables = ColorPalette.getColorDrawables();
        ArrayList<String> names = ColorPalette.getFavoriteNames(getActivity());
        CollectDialogAdapter adapter = new CollectDialogAdapter(getActivity(), drawables, names);
        firstListView.setAdapter(adapter);

        DialogBuilder builder = DialogBuilder.create(getActivity()).setTitleRes(R.string.lib_menu_favorite).setContentView(contentView);
        final DialogBuilder dialog = builder;
        builder.build().show();

        firstListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                dialog.getDialog().dismiss();
                showCreateFavoriteDialog(position, name);
            }
        });
    }

    /**
     * Stars or unstars the item. A favorite id of -1 in the item's list marks it as starred. On
     * success the item's favorite JSON is updated in memory and in the database, and when a
     * favorites screen is open its cached lists and the adapter are rebuilt too.
     */
    private void toggleFavorite(final FileItem2 item, final FileListAdapter2 adapter) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_holder);

        final int favoriteId;
        // On a favorites screen its folder id is used for cache updates, and pendingReload makes
        // the success handler rebuild the list.
        if (fragment instanceof FavoriteFragment) {
            favoriteId = ((FavoriteFragment) fragment).getFolderId();
            pendingReload = true;
        } else {
            favoriteId = 0;
        }

        ArrayList<Integer> favoriteIds = item.getFavoriteIds();

        boolean isFavorite = favoriteIds != null && favoriteIds.contains(Integer.valueOf(-1));

        if (isFavorite) {
            cancelFavoriteTask = CloudApi.getInstance().deleteFavoriteFile(new BaseHttpEngine.ResponseCallback() {
                @Override
                public void onResult(int type, Object object, int errorType) {
                    if (type == 209) {
                        if (object != null) {
                            if (errorType == 1) {
                                ToastUtils.showToast(R.string.tip_net_is_not_available);
                                return;
                            }
                            ResponseData res = (ResponseData) object;
                            if (res.getCode() == 200) {
                                // -1 is removed from the item's favorite ids, and the new JSON is
                                // stored on the item and in the database by mount and path.
                                ArrayList<Integer> favorites = item.getFavoriteIds();
                                favorites.remove(Integer.valueOf(-1));

                                String favoritesJson = new Gson().toJson(favorites);
                                item.setFavoritesJson(favoritesJson);
                                FileDataBaseManager.getInstance().setFavorites(item.getMountId(), item.getFullPath(), favoritesJson);

                                // Without pendingReload the row is only redrawn. With it, the
                                // cached list for id -1 loses the item and is saved back.
                                if (pendingReload) {
                                    ArrayList<FileItem2> favoriteItems = CacheStorage.loadRecentModified(-1).getItems();
                                    favoriteItems.remove(item);
                                    FileListResponse cacheFileListResponse = new FileListResponse();
                                    cacheFileListResponse.setItems(favoriteItems);
                                    CacheStorage.saveRecentModified(cacheFileListResponse, -1);

                                    ArrayList<FileItem2> items = adapter.getItems();
                                    // When the open folder is -1 itself, the adapter gets the
                                    // updated favorites. For any other folder the adapter's
                                    // current items are saved as that folder's cache.
                                    if (favoriteId == -1) {
                                        items.clear();
                                        items.addAll(favoriteItems);
                                    } else {
                                        FileListResponse fileListResponse = new FileListResponse();
                                        fileListResponse.setItems(items);
                                        CacheStorage.saveRecentModified(fileListResponse, favoriteId);
                                    }

                                    adapter.clearItems();
                                    adapter.replaceItems(items);
                                    adapter.notifyDataSetChanged();

                                    // Cleared, so the next toggle outside a favorites screen only
                                    // redraws.
                                    pendingReload = false;
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                ToastUtils.showMessage(res.getErrorMsg());
                            }
                        } else {
                            ToastUtils.showToast(R.string.tip_connect_server_failed);
                        }
                    }
                }
            }, item.getMountId() + "", item.getFullPath(), -1);
        } else {
            // Mirror of the unstar branch: it adds -1, saves the JSON, and on a favorites screen
            // adds the item to the cached -1 list and rebuilds the adapter.
            createFavoriteTask = CloudApi.getInstance().addFavoriteFile(new BaseHttpEngine.ResponseCallback() {
                @Override
                public void onResult(int type, Object object, int errorType) {
                    if (errorType == 1) {
                        ToastUtils.showToast(R.string.tip_net_is_not_available);
                        return;
                    }
                    if (type == 208 && object != null) {
                        ResponseData res = (ResponseData) object;
                        if (res.getCode() == 200) {
                            ArrayList<Integer> favorites = item.getFavoriteIds();
                            favorites.add(Integer.valueOf(-1));

                            String favoritesJson = new Gson().toJson(favorites);
                            item.setFavoritesJson(favoritesJson);
                            FileDataBaseManager.getInstance().setFavorites(item.getMountId(), item.getFullPath(), favoritesJson);

                            if (pendingReload) {
                                ArrayList<FileItem2> favoriteItems = CacheStorage.loadRecentModified(-1).getItems();
                                favoriteItems.add(item);
                                FileListResponse cacheFileListResponse = new FileListResponse();
                                cacheFileListResponse.setItems(favoriteItems);
                                CacheStorage.saveRecentModified(cacheFileListResponse, -1);

                                ArrayList<FileItem2> items = adapter.getItems();
                                if (favoriteId == -1) {
                                    items.clear();
                                    items.addAll(favoriteItems);
                                } else {
                                    FileListResponse fileListResponse = new FileListResponse();
                                    fileListResponse.setItems(items);
                                    CacheStorage.saveRecentModified(fileListResponse, favoriteId);
                                }

                                adapter.clearItems();
                                adapter.replaceItems(items);
                                adapter.notifyDataSetChanged();

                                pendingReload = false;
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showMessage(res.getErrorMsg());
                        }
                    }
                }
            }, item.getMountId() + "", item.getFullPath(), -1);
        }
    }

    /**
     * Deletes without an action mode. deleteFiles shows the confirmation dialog.
     */
    protected void confirmDelete(final ArrayList<FileItem2> list, final int mountId) {
        deleteFiles(list, null, mountId);
    }

    /**
     * Asks for confirmation, then deletes every listed file of the mount on the server. Each is
     * then removed from the local database in the background before the list reloads. Without a
     * network only the no-network dialog appears.
     */
    protected void deleteFiles(final ArrayList<FileItem2> list, final ActionMode actionMode, final int mountId) {
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        final DialogBuilder builder = DialogBuilder.create(getActivity());
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.tip_confirm_to_delete_selected))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (actionMode != null) {
                            // Closing the dialog in any way ends the action mode and reports edit
                            // mode off (0), so the selection UI never outlives the confirmation.
                            actionMode.finish();
                        }
                        onSelectionChanged(0);
                    }
                })
                .setNegativeCallback(null)
                .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(final DialogInterface dialog) {
                        // Paths are joined with a bar and the trailing bar is cut off. Example:
                        // "a/" and "b.txt" become "a/|b.txt". The list must hold at least one item
                        // for the cut to work.
                        String fullPath = "";
                        for (FileItem2 dataItem : list) {
                            fullPath += dataItem.getFullPath() + "|";
                        }
                        deleteTask = CloudApi.getInstance().deleteFiles(mountId, fullPath.substring(0, fullPath.length() - 1), new BaseHttpEngine.ResponseCallback() {
                            @Override
                            public void onResult(int type, Object object, int errorType) {
                                ToastUtils.dismissProgress(getActivity());
                                if (errorType == 1) {
                                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                                    return;
                                }

                                // Only type 34 is handled. A 200 code starts the local removal;
                                // other codes show the server's message.
                                if (type == 34) {
                                    if (object == null) {
                                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                                        return;
                                    }
                                    ResponseData response = (ResponseData) object;
                                    if (response.getCode() == 200) {
                                        new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                final int size = list.size();

                                                for (int i = 0; i < size; i++) {
                                                    FileItem2 item = list.get(i);
                                                    FileDataBaseManager.getInstance().deleteFile(item);
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                // Runs once every local row has been removed: it
                                                // closes the dialog, folds any open row, reports
                                                // selection mode off and reloads.
                                                dialog.dismiss();
                                                collapseExpandedRow(false);
                                                onSelectionChanged(0);
                                                reloadData();
                                            }

                                        }.execute();
                                    } else {
                                        ToastUtils.showMessage(response.getErrorMsg());
                                    }
                                }
                            }
                        });
                        // The progress dialog is given the deleteTask assigned above. A null
                        // task means the no-network answer was already given.
                        if (deleteTask != null) {
                            ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_deleting), deleteTask);
                        }
                    }
                });

        builder.build().show();

    }

    /**
     * 打开选择移动目录/复制目录页
     *
     * @param action
     * @param mountId
     */
    protected void openFolderPicker(int action, ArrayList<FileItem2> list, int mountId, String originPath) {
        if (!TextFormatter.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }
        LibraryMember mounts = MountDataBaseManager.getInstance().getMountById(mountId);
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", action == 1 ? "move" : "copy");
        intent.putExtra("name", mounts.getLibraryName());
        intent.putExtra("originPath", originPath);
        intent.putExtra("mount_id", mountId);
        intent.putExtra("mount_property_data", mounts.getProperties());
        intent.putExtra("ent_id", mounts.getEntId());
        intent.putExtra("filedatas", list);
        startActivityForResult(intent, 1013);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Thumbnail loading stops while the fragment is in the background. onResume starts it
        // again.
        if (thumbnailLoader != null) {
            thumbnailLoader.setPaused(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (thumbnailLoader != null) {
            thumbnailLoader.setPaused(false);
        }

        // The wake-up flag is cleared each time it is found set, whether or not a redraw happened.
        // The redraw needs needsRefresh and a bound adapter.
        if (VelvovikConfig.isListRefreshWhenWakeUp(getActivity())) {
            if (needsRefresh && fileAdapter != null) {
                fileAdapter.notifyDataSetChanged();
                AppLog.logTrace("notifyDataSetChanged when wake up");
            }
            VelvovikConfig.setListRefreshWhenWakeUp(getActivity(), false);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy, while the activity it was registered on
        // is still reachable.
        unregisterFileReceiver();

        super.onDestroy();

        // Requests still running are cancelled, and the thumbnail loader is released and nulled,
        // so later callbacks find no loader.
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }

        if (thumbnailLoader != null) {
            thumbnailLoader.release();
            thumbnailLoader = null;
        }

        if (createFavoriteTask != null) {
            createFavoriteTask.cancel(true);
            createFavoriteTask = null;
        }

        if (cancelFavoriteTask != null) {
            cancelFavoriteTask.cancel(true);
            cancelFavoriteTask = null;
        }

        if (addFavoriteTask != null) {
            addFavoriteTask.cancel(true);
            addFavoriteTask = null;
        }
    }

    /**
     * Titles the hosting activity. A null title or a detached fragment is ignored.
     */
    protected void updateTitle(String title) {
        if (title != null && isAdded()) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Public entry point that reloads the list. onResult and onActivityResult also use it.
     */
    public void refresh() {
        reloadData();
    }

    /**
     * Stops the pull-to-refresh spinner only if it is showing. It is safe to call before
     * initViews.
     */
    public void stopRefreshing() {
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * True while a row of the list has its drop-down controls open.
     */
    public boolean hasExpandedRow() {
        if (fileAdapter != null) {
            return fileAdapter.hasExpandedItem();
        }

        return false;
    }

    /**
     * Folds up the row whose drop-down controls are open, animated or at once.
     */
    public void collapseExpandedRow(boolean animated) {
        if (fileAdapter != null) {
            fileAdapter.collapseExpanded(animated);
        }
    }

    @Override
    public void onItemButtonClick(FileListAdapter2 adapter, View view, int position) {
        FileItem2 item = (FileItem2) adapter.getItem(position);
        if (view.getId() == R.id.file_item_drop_down_control_remark) {
            openRemark(item);
        } else if (view.getId() == R.id.file_item_drop_down_control_star) {
            toggleFavorite(item, adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only request code 1204 with RESULT_OK reloads the list. Other results are left to super
        // and subclasses.
        if (requestCode == 1204 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    /**
     * Called on pull-to-refresh, from refresh(), and after a successful rename or delete.
     */
    public abstract void reloadData();

    /**
     * Called once, 100 ms after onActivityCreated has bound the views.
     */
    public abstract void loadData();
}
