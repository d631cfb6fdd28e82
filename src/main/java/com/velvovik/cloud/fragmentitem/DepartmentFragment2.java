/*
 * Shows the groups that hold permissions on one folder and lets the user open a group to edit its
 * rights. The folder comes from the "filedata" argument. loadData fills the list at once from the
 * permission JSON cached in MountDataBaseManager, then asks CloudApi for fresh data. onResult
 * saves a good reply back into that cache, and reloadAdapter rebuilds the list by reading the
 * cache again, so the screen always shows what was last stored. A RESULT_OK return from the
 * permissions screen calls refresh, which repeats the whole load. Search only works once
 * dataLoaded is set.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class DepartmentFragment2 extends BaseFragment implements
        AdapterView.OnItemClickListener,
        BaseHttpEngine.ResponseCallback,
        SearchCapable {

    /**
     * The list shows emptyView whenever the adapter has no rows, and the two empty-view texts are
     * switched between loading, no-department and no-search-result messages.
     */
    private ListView departmentList;
    private TextView emptyTitleTv;
    private TextView emptyTipTv;

    private DepartmentListAdapter departmentAdapter;
    /**
     * Last parsed permission list, kept so it can be passed to the permissions screen on item
     * click; null when the cached JSON does not parse.
     */
    private PermissionListData permissionData;
    /**
     * Folder whose permissions are shown; set in loadData and read by every later cache and
     * network call, so reloadAdapter and onResult rely on loadData having set it first.
     */
    private FileItem2 fileData;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.department_fragment, viewGroup, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView){
        departmentList = (ListView) rootView.findViewById(R.id.department_list);
        View emptyView = rootView.findViewById(R.id.yk_common_empty_view_rl);
        emptyTitleTv = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        emptyTipTv = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);

        departmentList.setEmptyView(emptyView);
        departmentList.setOnItemClickListener(this);
    }

    @Override
    public void loadData() {
        // Guards against loading twice and against touching views after the fragment is detached;
        // refresh clears dataLoaded to get past this check.
        if(dataLoaded || !isAdded()){
            return;
        }

        emptyTitleTv.setText(R.string.tip_is_loading);

        fileData = getArguments().getParcelable("filedata");
        // Without folder data nothing is requested and dataLoaded stays false, so search and
        // resetSearch will also do nothing.
        if(fileData == null){
            return;
        }

        // The cached list is shown before the network call so the user sees the last known groups
        // right away; the list may be null when nothing is cached yet.
        String result = MountDataBaseManager.getInstance().getGroupFolderPermission(fileData.getMountId(), fileData.getFullPath());
        permissionData = PermissionListData.parseGroupsFromJson(result);
        ArrayList<GroupData> newList = permissionData == null ? null : permissionData.getGroups();

        departmentAdapter = new DepartmentListAdapter(getActivity(), newList, new SparseArray<String>(), 1);

        departmentList.setAdapter(departmentAdapter);

        CloudApi.getInstance().getGroupPermissions(fileData.getMountId(), fileData.getFullPath(), this);

        // Set as soon as the request is sent, not when its reply arrives.
        dataLoaded = true;
    }

    @Override
    public void refresh() {
        // Same effect as always clearing the flag; clearing it lets loadData run again.
        if(dataLoaded){
            dataLoaded = false;
        }

        loadData();
    }

    public void reloadAdapter(){
        // A null adapter means loadData never got as far as building the list, so a full refresh
        // is done instead of an update.
        if(departmentAdapter != null){
            // Reads the JSON that onResult has just saved, so the list comes from the cache rather
            // than straight from the reply object.
            String result = MountDataBaseManager.getInstance().getGroupFolderPermission(fileData.getMountId(), fileData.getFullPath());
            permissionData = PermissionListData.parseGroupsFromJson(result);
            ArrayList<GroupData> newList = permissionData == null ? null : permissionData.getGroups();

            departmentAdapter.updateData(newList, new SparseArray<String>());
            departmentAdapter.notifyDataSetChanged();
            emptyTitleTv.setText(R.string.yk_empty_view_no_department_text);
        }else {
            refresh();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupData selectedItem = (GroupData)parent.getItemAtPosition(position);

        Intent intent = new Intent(getActivity(), FolderPermissionsActivity.class);
        intent.putExtra("group_data", selectedItem);
        intent.putExtra("filedata", fileData);
        intent.putExtra("permission_data", permissionData);

        // Request code 1207 is the one onActivityResult checks before refreshing.
        startActivityForResult(intent, 1207);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1207 && resultCode == getActivity().RESULT_OK){
            refresh();
        }
    }

    @Override
    public void onResult(int taskId, Object result, int hCode) {
        // The reply can arrive after the fragment has left its activity; then no views are
        // touched.
        if (getActivity() == null) {
            return;
        }
        ((ToolbarActivity) getActivity()).enableProgress(false);
        // The empty text moves from the loading message to the no-department message whatever the
        // outcome, before the error checks below.
        emptyTitleTv.setText(R.string.yk_empty_view_no_department_text);

        // When hCode is 1 a network-unavailable dialog is shown and the reply is not read, for any
        // task id.
        if (hCode == 1){
            DialogHelper.showNetUnavailable();
            return;
        }

        if(taskId == 174){
            if(result != null){
                PermissionListData newPermissionData = (PermissionListData)result;
                // Only a code of 200 updates the cache and list; any other code shows the server's
                // error message and leaves the old list in place.
                if(newPermissionData.getCode() == 200){
                    MountDataBaseManager.getInstance().saveGroupFolderPermission(fileData.getMountId(), fileData.getFullPath(), newPermissionData.getRawJson());
                    reloadAdapter();
                }else {
                    ToastUtils.showToast(newPermissionData.getErrorMsg());
                }
            }else {
                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
            }
        }
    }


    @Override
    public void search(String text) {
        if (!dataLoaded){
            return;
        }

        if(isAdded() && departmentAdapter != null){
            // The keyword is passed to the adapter before filtering. For an empty keyword the
            // normal no-department text is shown and the tip is hidden; for any other keyword the
            // search-empty text and tip are shown.
            departmentAdapter.setSearchKeyword(text);
            departmentAdapter.getFilter().filter(text);
            emptyTitleTv.setText(TextUtils.isEmpty(text)?R.string.yk_empty_view_no_department_text: R.string.yk_search_empty_view_text);
            emptyTipTv.setVisibility(TextUtils.isEmpty(text)? View.GONE: View.VISIBLE);
        }
    }

    @Override
    public void resetSearch() {
        if(!dataLoaded){
            return;
        }

        if(isAdded()){
            // Searching with an empty string restores the no-department empty text and hides the
            // search tip.
            search("");
        }
    }
}
