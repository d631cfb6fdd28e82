/*
 * Lists the files of one favorites label, identified by the id taken from the Label given to
 * setFavoritesItem. loadData and pull-to-refresh both go through reloadFolder, which asks
 * FileLoader for the label's list with this fragment as the callback. Results arrive in
 * onItems or onList, which post their view updates through mainHandler. Clicking
 * a row opens a folder in FileListActivity after a permission check, or hands a file to
 * openFileIfAllowed, while the drop-down controls open the item menu or share. The options menu
 * opens search or the label's settings.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.CollectSettingActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.helper.EmptyView;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.DialogHelper;

import java.util.ArrayList;

/**
 * 文件收藏标签page
 */
public class FavoriteFragment extends BaseFileListFragment {
    /**
     * Label shown by this page; setFavoritesItem must be called before loadData, since folderId
     * stays 0 until then.
     */
    private Label favoritesItem;
    private int folderId;
    /**
     * Stays -1 here; it is passed to showItemMenu together with folderId.
     */
    private int selectedId = -1;

    public static synchronized FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    /**
     * Also copies the label's id into folderId; a null label throws here.
     */
    public void setFavoritesItem(Label favoriteItem) {
        this.favoritesItem = favoriteItem;
        this.folderId = favoriteItem.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    protected void onPathChanged(final String path) {
    }

    @Override
    protected void onMountChanged(final int mountId) {
    }

    @Override
    public void onItems(final ArrayList<FileItem2> fileItems) {
        // Posting moves the adapter and ListView changes onto mainHandler's thread, whatever
        // thread invoked this callback.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first result creates the adapter; later results replace its items in place.
                if (fileAdapter == null) {
                    bindAdapter(fileItems, false);
                } else {
                    fileAdapter.setItems(fileItems);
                    fileAdapter.notifyDataSetChanged();
                }
                needsRefresh = true;
                // reloadData sets isLoaded before reloading, so a refresh keeps the scroll position
                // and clears the flag here, while other loads jump back to the top. Example:
                // pull-to-refresh sets isLoaded, then reloadFolder runs, and this branch resets it
                // to false without calling setSelection(0).
                if (!isLoaded) {
                    listView.setSelection(0);
                } else {
                    isLoaded = false;
                }
            }
        });
    }

    @Override
    public void onList(final ArrayList<FileItem2> fileItems, final String path, final int mountId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fileAdapter.setItems(fileItems);
                fileAdapter.notifyDataSetChanged();

                // Replaces the loading text set by reloadFolder; the label-specific empty view is
                // chosen below.
                emptyText.setText(R.string.empty_folder);
                // -10 marks the recently visited list
                if (folderId == -10) {
                    emptyViewHelper.show(EmptyView.EmptyType.FILE_LAST_VISIT);
                } else {
                    emptyViewHelper.show(EmptyView.EmptyType.FILE_FAVOR);
                }
                stopRefreshing();
            }
        });
    }

    //重载一下刷新和加载方法
    @Override
    public void reloadData() {
        // Does nothing until a first load has bound an adapter; a refresh also folds up an open
        // row drop-down.
        if (fileAdapter != null) {
            isLoaded = true;
            collapseExpandedRow(false);
            reloadFolder();
        }
    }

    @Override
    public void loadData() {
        // isAdded guards reloadFolder, which passes getActivity() to FileLoader.
        if (isAdded()) {
            reloadFolder();
        }
    }

    private void reloadFolder() {
        addButton.setVisibility(View.GONE);
        emptyText.setText(R.string.tip_is_loading);
        // This fragment is passed as the callback, so its onItems and onList
        // overrides handle the result.
        FileLoader.getInstance().loadRootList(getActivity(), this, folderId);
    }

    @Override
    public void onItemButtonClick(FileListAdapter2 adapter, View view, final int position) {
        final FileItem2 fileItem = (FileItem2) adapter.getItem(position);
        LibraryMember mount = fileItem.getMountInfo();
        final int entId = mount.getEntId();
        Permissions permission = mount.getProperties();

        // Row and return-button taps open the item, the two drop-down controls open the menu or
        // share, and any other view falls through to the base class.
        if (view.getId() == R.id.file_item_rl ||
                view.getId() == R.id.file_list_return) {
            Permissions filePermission = fileItem.getPermission();//单文件权限
            if (fileItem.getDirFlag() == 1) {

                if (menuHidden) {
                    showFileList();
                }

                // enterprise libraries use the file's own permission when it has one
                if (!(entId > 0 && filePermission != null
                        ? filePermission.getFileRead() || filePermission.getFilePreview()
                        : permission.getFileRead() || permission.getFilePreview())) {
                    // Reached when the chosen permission allows neither read nor preview. Example:
                    // entId 5 with a file permission that allows preview only passes the check,
                    // while entId 0 ignores the file permission and uses the library's properties.
                    DialogHelper.showNoPermission(getString(R.string.view_this_folder));
                    return;
                }

                // Folders open by full path and mount id, with is_redirect set to true for every
                // folder opened from here.
                Intent intent = new Intent(getActivity(), FileListActivity.class);
                intent.putExtra("fullpath", fileItem.getFullPath());
                intent.putExtra("mount_id", fileItem.getMountId());
                intent.putExtra("dir", fileItem.getDirFlag());
                intent.putExtra("is_redirect", true);
                startActivity(intent);
            } else {
                // Files that are not folders go to openFileIfAllowed along with this page's label.
                openFileIfAllowed(fileItem, entId, permission, 23, favoritesItem);
            }

        } else if (view.getId() == R.id.file_item_drop_down_control_more) {
            showItemMenu(fileItem, entId, selectedId, folderId);
        } else if (view.getId() == R.id.file_item_drop_down_control_share) {
            shareItem(fileItem, entId, permission, 1);
        } else {
            super.onItemButtonClick(adapter, view, position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_collect_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_collect_menu_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // Both menu entries pass the current label under favorites_item, so favoritesItem
                // must be set before the menu is used.
                intent.putExtra("favorites_item", favoritesItem);
                intent.putExtra("search_limits", 4);
                startActivity(intent);
                break;
            case R.id.btn_collect_menu_setting:
                Intent settingIntent = new Intent(getActivity(), CollectSettingActivity.class);
                settingIntent.putExtra("favorites_item", favoritesItem);
                // Started from the activity rather than the fragment, so request code 1 is
                // delivered to the activity's onActivityResult.
                getActivity().startActivityForResult(settingIntent, 1);

                break;
            default:
                break;
        }
        // Returning false for every item lets normal menu processing continue after this handler.
        return false;
    }

    /**
     * Exposes the label id copied in setFavoritesItem.
     */
    protected int getFolderId() {
        return folderId;
    }
}
