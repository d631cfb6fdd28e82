/*
 * Shows the recycled files of one mount and lets the user recover them or delete them completely,
 * one at a time, in bulk through an edit action mode, or the whole trash at once. A cached list is
 * shown first and then replaced by a server request. Every server call passes this activity as the
 * callback, and onResult branches on the post id. After a load it replaces the list; after a
 * recover or delete it drops the affected items from fileList (and from searchFileList while
 * searching) and rewrites the cache. Any successful operation sets refresh, which makes finish
 * return RESULT_OK and makes closing a search reload from the server.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class FileRecycleActivity extends ToolbarActivity implements SearchView.OnQueryTextListener, FileListAdapter2.ItemClickListener, BaseHttpEngine.ResponseCallback, SearchCapable {

    @BindView(R.id.lib_recycle_refresh_ll)
    SwipeRefreshLayout mSwipeRefresh;
    @BindView(R.id.lib_recycle_lv)
    ListView mListView;

    /**
     * The full recycle list from the last successful server load. It stays null until that load
     * arrives, because the cached preview is only shown, not stored here. It is trimmed in place
     * after a recover or delete succeeds.
     */
    private ArrayList<FileItem2> fileList;
    /**
     * The subset of fileList that matches the current query, rebuilt on every query change. After
     * an operation it is trimmed only while isSearch is true.
     */
    private ArrayList<FileItem2> searchFileList;
    private FileListAdapter2 adapter;

    /**
     * These tasks are kept only so onDestroy can cancel them. loadTask first holds the cache task
     * and is then overwritten by each server refresh.
     */
    private AsyncTask recoverTask;
    private AsyncTask deleteTask;
    private AsyncTask loadTask;

    private TextView emptyView;

    private ImageLoader thumbnailLoader;

    private int mountId;
    private Permissions mountProperty;

    private MenuItem selectAllItem;
    private MenuItem recoverItem;
    private MenuItem deleteItem;

    /**
     * The number of checked rows in edit mode. It is reset to 0 on entering the mode, set to the
     * row count or 0 by select all, and stepped by row taps. It decides whether recover and delete
     * are enabled and whether select all shows as checked.
     */
    private int selectedCount;

    /**
     * The items of the recover request in flight, kept so onResult can remove them by hash. The
     * list is cleared after a success.
     */
    private ArrayList<FileItem2> tempSelectedList;
    /**
     * The items of the complete-delete request in flight, used by onResult the same way as
     * tempSelectedList.
     */
    private ArrayList<FileItem2> tempSelectedDeleteList;

    private boolean isSearch = false;
    /**
     * Set after any successful recover or delete and never reset, so it reports whether anything
     * changed during this activity's life.
     */
    private boolean refresh = false;
    /**
     * The edit action mode used for multi-select. Its menu items are stored in fields so that row
     * taps in onItemButtonClick can enable or disable them.
     */
    private ActionMode.Callback mode = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_recycle_edit_mode, menu);

            selectAllItem = menu.findItem(R.id.btn_menu_all);
            recoverItem = menu.findItem(R.id.btn_menu_recover);
            deleteItem = menu.findItem(R.id.btn_menu_del_completely);
            // Recover and delete stay disabled until a row is checked. Select all is offered only
            // when the adapter has rows.
            recoverItem.setEnabled(false);
            deleteItem.setEnabled(false);
            selectAllItem.setEnabled(adapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Each prepare resets the same state, so any re-preparing of the mode disables the
            // actions again until the next check.
            recoverItem.setEnabled(false);
            deleteItem.setEnabled(false);
            selectAllItem.setEnabled(adapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.btn_menu_all:
                    // This toggles the check mark and applies it to every row. With 5 rows,
                    // checking it sets selectedCount to 5 and enables both actions; unchecking it
                    // sets 0 and disables them.
                    selectAllItem.setChecked(!selectAllItem.isChecked());
                    adapter.setChecked(selectAllItem.isChecked());

                    if (selectAllItem.isChecked()) {
                        selectedCount = adapter.getCount();
                        recoverItem.setEnabled(true);
                        deleteItem.setEnabled(true);
                    } else {
                        selectedCount = 0;
                        recoverItem.setEnabled(false);
                        deleteItem.setEnabled(false);
                    }
                    break;
                case R.id.btn_menu_del_completely:
                    // The adapter gathers the items to delete using mountProperty and hands the
                    // list to the callback. Passing the action mode lets the dialog's dismissal
                    // end the mode.
                    adapter.collectDeleteCompletely(mountProperty, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            showDeleteDialog((ArrayList<FileItem2>) result, actionMode);
                        }
                    });
                    break;
                case R.id.btn_menu_recover:
                    adapter.collectRecoverable(mountProperty, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            showRecoverDialog((ArrayList<FileItem2>) result, actionMode);
                        }
                    });
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // However the mode ends, the checks are cleared and normal list behaviour returns.
            setEditMode(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_recycle);
        ButterKnife.bind(this);

        this.setTitle(getResources().getString(R.string.popupmenu_lib_recycle));

        // This order matters. The intent extras supply mountId before any load, the adapter needs
        // thumbnailLoader, and the loads need the adapter and emptyView that setupAdapter creates.
        readIntentExtras();
        initThumbnailLoader();
        setupAdapter();
        loadRecycleList();
        setupRefresh();
    }

    private void setupAdapter() {
        // fileList is still null at this point. Rows arrive later through replaceItems in
        // showFiles.
        adapter = new FileListAdapter2(FileRecycleActivity.this, fileList, mListView, thumbnailLoader, this, true);
        adapter.setRecycleMode(true);

        View emptyLayout = findViewById(R.id.empty_ll);
        emptyView = (TextView) emptyLayout.findViewById(R.id.empty);
        emptyView.setText(getString(R.string.tip_is_loading));
        // The empty view shows the loading text until showFiles switches it to the no-file tip.
        mListView.setEmptyView(emptyLayout);

        mListView.setAdapter(adapter);
    }

    private void loadRecycleList() {
        // Reads the cached list on a background thread and shows it if there is one. It then
        // always starts a server refresh, so the cache is only an instant preview and search and
        // empty-trash work on server data only.
        loadTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                FileListResponse response = CacheStorage.loadRecycled(mountId);
                return response.getItems();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                ArrayList<FileItem2> itemList = (ArrayList) o;
                if (itemList != null) {
                    showFiles(itemList);
                }

                refreshFiles();
            }
        }.execute();
    }

    private void initThumbnailLoader() {
        thumbnailLoader = new ImageLoader(FileRecycleActivity.this, this.getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        thumbnailLoader.setCacheDir(this, ".thumbnail/");
    }

    private void refreshFiles() {
        emptyView.setText(getString(R.string.tip_is_loading));
        // Requests the list with an empty path for this mount. The returned task replaces loadTask
        // so onDestroy can cancel it, and the result comes back in onResult.
        loadTask = CloudApi.getInstance().recycleFile(this, "", mountId);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // mountId falls back to 0 when the extra is absent. mountProperty is used for every
        // permission check in menus and row actions.
        mountId = intent.getIntExtra("mount_id", 0);
        mountProperty = intent.getParcelableExtra("mount_property_data");
    }

    private void setupRefresh() {
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFiles();
            }
        });
    }

    private void stopRefreshing() {
        // The spinner is stopped only if it is showing. onResult calls this for every result,
        // including errors.
        if (mSwipeRefresh != null && mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recycle, menu);

        MenuItem searchItem = menu.findItem(R.id.btn_menu_file_search);
        setupSearchView(searchItem, menu, getString(R.string.search_file_empty_description), this, null);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_menu_empty_trash:
                // Emptying a known-empty trash does nothing. With the delete-completely
                // permission, the whole list goes to the dialog without an action mode.
                if (fileList == null || fileList.size() == 0) {
                    return super.onOptionsItemSelected(item);
                }

                if (mountProperty.getFileDeleteCom()) {
                    showDeleteDialog(fileList, null);
                } else {
                    DialogHelper.showNoPermission(getString(R.string.delete_completely));
                }

                break;
            case R.id.btn_menu_edit_mode:
                // Enters multi-select edit mode; see setEditMode.
                setEditMode(true);
                break;
            case R.id.btn_menu_sort:
                if (fileList != null && fileList.size() == 0) {
                    return super.onOptionsItemSelected(item);
                }

                new BottomSheet.Builder(this).title(R.string.popupmenu_sort).sheet(R.menu.menu_sheet_sort).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the chosen sheet entry to a sort value: time gives 1, size gives 2,
                        // any other entry gives 0.
                        int sort = 0;

                        switch (which) {
                            case R.id.sort_time:
                                sort = 1;
                                break;
                            case R.id.sort_size:
                                sort = 2;
                                break;
                        }

                        adapter.setSortMode(sort);
                    }
                }).show();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * true enters edit mode: it resets the count and starts the action mode. false clears all
     * checks. In both cases it flips the adapter's recycle mode and header and turns swipe refresh
     * off while editing, so a reload cannot replace rows during selection.
     */
    private void setEditMode(boolean active) {
        if (adapter != null) {
            if (active) {
                selectedCount = 0;
                FileRecycleActivity.this.startSupportActionMode(mode);
            } else {
                adapter.deselectAll();
            }

            adapter.setRecycleMode(!active);
            adapter.setHeaderDisabled(active);
            adapter.notifyDataSetChanged();
            mSwipeRefresh.setEnabled(!active);
        }
    }

    // 221: recycle list loaded, 222: files recovered, 223: files deleted completely
    @Override
    public void onResult(int postId, Object result, int errorType) {
        // Any pull-to-refresh spinner is stopped before the result is examined.
        stopRefreshing();

        // errorType 1 shows the network dialog and returns before any branch runs.
        if (errorType == 1) {
            DialogHelper.showNetUnavailable();
            return;
        }
        if (postId == 221) {
            if (result != null) {
                FileListResponse response = (FileListResponse) result;
                if (response.getCode() == 200) {
                    ArrayList<FileItem2> newFileList = response.getItems();
                    // A successful load replaces the list and rewrites the cache. Null items
                    // become an empty list, which is shown but not cached.
                    if (newFileList != null) {
                        fileList = newFileList;
                        saveFileList(fileList);
                    } else {
                        fileList = new ArrayList<>();
                    }

                    showFiles(fileList);
                } else {
                    ToastUtils.showToast(response.getErrorMsg());
                }
            } else {
                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
            }
        } else if (postId == 222) {
            ToastUtils.dismissProgressDialog(this);

            if (result != null) {
                ResponseData responseData = (ResponseData) result;
                if (responseData.getCode() == 200) {
                    // Recovered items are matched by hash, removed from the full list, and the
                    // cache is rewritten. While searching, searchFileList is trimmed too and the
                    // server reload waits for onSearchClosed via refresh; otherwise the trimmed
                    // list is shown and reloaded at once.
                    if (fileList != null) {
                        removeFiles(fileList, tempSelectedList);
                        saveFileList(fileList);
                    }

                    if (isSearch) {
                        removeFiles(searchFileList, tempSelectedList);
                        showFiles(searchFileList);
                    } else {
                        showFiles(fileList);
                        refreshFiles();
                    }

                    tempSelectedList.clear();
                    refresh = true;
                } else {
                    ToastUtils.showToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
            }
        } else if (postId == 223) {
            ToastUtils.dismissProgressDialog(this);

            if (result != null) {
                ResponseData responseData = (ResponseData) result;
                if (responseData.getCode() == 200) {
                    // Mirrors the recover branch, using the items of the complete-delete request.
                    if (fileList != null) {
                        removeFiles(fileList, tempSelectedDeleteList);
                        saveFileList(fileList);
                    }

                    if (isSearch) {
                        removeFiles(searchFileList, tempSelectedDeleteList);
                        showFiles(searchFileList);
                    } else {
                        showFiles(fileList);
                        refreshFiles();
                    }

                    tempSelectedDeleteList.clear();
                    refresh = true;
                } else {
                    ToastUtils.showToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Wraps the list in a FileListResponse so the cache holds the same shape that loadRecycled
     * returns.
     */
    private void saveFileList(ArrayList<FileItem2> fileList) {
        FileListResponse response = new FileListResponse();
        response.setItems(fileList);
        CacheStorage.saveRecycled(response, mountId);
    }

    @Override
    public void onItemButtonClick(FileListAdapter2 adapter, View view, int position) {
        // position indexes the adapter's current rows, which are the search results while
        // searching.
        FileItem2 fileItem = (FileItem2) adapter.getItem(position);

        if (view.getId() == R.id.file_item_rl) {
            // Tapping a row toggles its check and updates the count. With 3 rows, checking two
            // gives a count of 2, enables both actions and leaves select all unchecked. Checking
            // the third makes the count equal 3, so select all becomes checked.
            fileItem.setChecked(!fileItem.isChecked());
            this.adapter.notifyDataSetChanged();

            if (fileItem.isChecked()) {
                selectedCount++;
            } else {
                selectedCount--;
            }

            if (selectedCount > 0) {
                recoverItem.setEnabled(true);
                deleteItem.setEnabled(true);
            } else {
                recoverItem.setEnabled(false);
                deleteItem.setEnabled(false);
            }

            selectAllItem.setChecked(this.adapter.getCount() == selectedCount);
        } else if (view.getId() == R.id.file_item_drop_down_recover) {
            // Recovering a single file needs write permission; complete deletion needs the
            // delete-completely permission.
            if (!mountProperty.getFileWrite()) {
                DialogHelper.showNoPermission(getString(R.string.lib_member_menu_recover));
                return;
            }

            ArrayList<FileItem2> recoverList = new ArrayList<>();
            recoverList.add(fileItem);
            showRecoverDialog(recoverList, null);
        } else if (view.getId() == R.id.file_item_drop_down_del_completely) {
            if (!mountProperty.getFileDeleteCom()) {
                DialogHelper.showNoPermission(getString(R.string.delete_completely));
                return;
            }

            ArrayList<FileItem2> deleteList = new ArrayList<>();
            deleteList.add(fileItem);
            showDeleteDialog(deleteList, null);
        }
    }

    /**
     * Asks for confirmation; the positive button starts the recover. Dismissal follows either
     * button, finishing the given action mode and leaving edit state, so edit mode ends whether or
     * not the user confirms.
     */
    private void showRecoverDialog(final ArrayList<FileItem2> recoverList, final ActionMode actionMode) {
        DialogBuilder builder = DialogBuilder.create(this);
        builder.setMessage(getString(R.string.dialog_msg_recycle_file_recover)).setTitle(getString(R.string.tip));
        builder.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                recoverFiles(recoverList);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (actionMode != null)
                    actionMode.finish();
                setEditMode(false);
            }
        });
        builder.setNegativeCallback(null);
        builder.build().show();
    }

    /**
     * Builds the request string by appending each full path followed by "|". For example, paths a
     * and b/c give "a|b/c|". The list is kept for onResult before the request starts.
     */
    private void recoverFiles(ArrayList<FileItem2> tempSelectedList) {
        String paths = "";

        for (FileItem2 item : tempSelectedList) {
            paths += item.getFullPath() + "|";
        }

        this.tempSelectedList = tempSelectedList;
        recoverTask = CloudApi.getInstance().recoverFile(mountId, paths, this);
        if (recoverTask != null) {
            ToastUtils.showProgressDialog(this, getString(R.string.tip_is_recoving), recoverTask);
        }
    }

    /**
     * Works the same way as showRecoverDialog, but the positive button starts deleteFiles.
     */
    private void showDeleteDialog(final ArrayList<FileItem2> deleteList, final ActionMode actionMode) {
        DialogBuilder builder = DialogBuilder.create(this);
        builder.setMessage(getString(R.string.dialog_msg_recycle_file_del_completely)).setTitle(getString(R.string.tip));
        builder.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                deleteFiles(deleteList);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (actionMode != null)
                    actionMode.finish();
                setEditMode(false);
            }
        });
        builder.setNegativeCallback(null);
        builder.build().show();
    }

    /**
     * Uses the same "|"-terminated path string as recoverFiles and keeps the list for the 223
     * branch of onResult.
     */
    private void deleteFiles(ArrayList<FileItem2> tempSelectedDeleteList) {
        String paths = "";

        for (FileItem2 item : tempSelectedDeleteList) {
            paths += item.getFullPath() + "|";
        }

        this.tempSelectedDeleteList = tempSelectedDeleteList;
        deleteTask = CloudApi.getInstance().deleteFileCompletely(mountId, paths, this);
        if (deleteTask != null) {
            ToastUtils.showProgressDialog(this, getString(R.string.tip_is_deleting), deleteTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any request still pending so its callback cannot reach a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (recoverTask != null) {
            recoverTask.cancel(true);
            recoverTask = null;
        }

        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The list is filtered on every keystroke rather than on submit.
        search(s);
        return false;
    }

    @Override
    public void search(String s) {
        isSearch = true;
        // Filters the full list, highlights the key in the rows and shows the matches. If fileList
        // is still null, filterFiles returns null and that null is what gets shown.
        searchFileList = filterFiles(s, fileList);
        adapter.setSearchKeyword(s);
        showFiles(searchFileList);
    }

    @Override
    public void resetSearch() {
        // Restores the full list. Because refresh is never reset, once any operation has succeeded
        // every later close of the search reloads from the server.
        isSearch = false;
        adapter.setSearchKeyword("");
        showFiles(fileList);

        if (refresh) {
            refreshFiles();
        }
    }

    /**
     * Keeps the files whose names contain the key as a literal, case-insensitive substring,
     * because Pattern.quote disables regex syntax. For example, "a.b" matches "DATA.Backup" but
     * not "axb". An empty key matches every file, and a null list returns null.
     */
    public ArrayList<FileItem2> filterFiles(String key, ArrayList<FileItem2> files) {
        if (files != null) {
            ArrayList<FileItem2> fileList = new ArrayList<FileItem2>();

            // 创建一个Pattern对象
            Pattern pattern = Pattern.compile(Pattern.quote(key),
                    Pattern.CASE_INSENSITIVE);

            for (int i = 0; i < files.size(); i++) {
                if (pattern.matcher(files.get(i).getFileName()).find()) {
                    fileList.add(files.get(i));
                }
            }

            return fileList;
        }

        return null;
    }

    @Override
    public boolean onQueryTextSubmit(String key) {
        return false;
    }

    private void setLoading(boolean isLoading) {
        if (adapter != null) {
            emptyView.setText(isLoading ? R.string.tip_is_loading : R.string.yk_library_no_file_tip);
        }
    }

    /**
     * Removes, in place, every file whose hash equals the hash of any item in deleteList. The
     * iterator's remove lets the list shrink during traversal. Each file is compared against the
     * whole deleteList.
     */
    private void removeFiles(ArrayList<FileItem2> fileList, ArrayList<FileItem2> deleteList) {
        Iterator<FileItem2> iterator = fileList.iterator();

        while (iterator.hasNext()) {
            FileItem2 fileItem = iterator.next();
            for (int i = 0; i < deleteList.size(); i++) {
                if (fileItem.getHash().equals(deleteList.get(i).getHash())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clears the loading state, swaps in the rows, and switches the empty text to the no-file tip,
     * so an empty result reads as empty rather than loading.
     */
    private void showFiles(ArrayList<FileItem2> fileList) {
        if (adapter != null) {
            setLoading(false);
            adapter.replaceItems(fileList);
            adapter.notifyDataSetChanged();
            emptyView.setText(R.string.yk_library_no_file_tip);
        }
    }

    @Override
    public void finish() {
        // Reports RESULT_OK only when a recover or delete succeeded; otherwise the caller gets the
        // default result.
        if (refresh) {
            setResult(RESULT_OK, new Intent());
        }

        super.finish();
    }

}
