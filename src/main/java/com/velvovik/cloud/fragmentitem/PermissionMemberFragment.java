/*
 * Shows the members who hold permissions on one folder, first from a locally cached JSON copy and
 * then from a server request whose successful reply overwrites that cache. loadData reads the
 * folder from the fragment arguments, builds the adapter from the cached members and starts the
 * request. onResult saves the reply and calls refreshMembers, which re-parses the cache into the
 * existing adapter. The loaded flag stops loadData from running twice, and search and resetSearch
 * do nothing until it is set. Tapping a member opens a permissions screen with request code 1207,
 * and an OK result from it re-reads the cache.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class PermissionMemberFragment extends BaseDepartmentFragment
        implements MemberListAdapter.OnMemberClickListener, BaseHttpEngine.ResponseCallback,
        SearchCapable{

    private MemberListAdapter memberAdapter;

    private ListView listView;
    private TextView emptyTextView;
    private TextView emptyTipView;
    /**
     * Handle to the running member-permission request, cancelled in onDetach.
     */
    private AsyncTask loadTask;

    private FileItem2 fileData;
    /**
     * Last parsed permission list, handed on to the permissions screen in onMemberClick.
     */
    private PermissionListData permissionData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.yk_fragment_permission_member, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here because the views were bound in onCreateView and the fragment is
        // attached by now.
        loadData();
    }

    private void bindViews(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list);

        //空view
        View emptyView = rootView.findViewById(R.id.yk_common_empty_view_rl);
        emptyTextView = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        emptyTipView = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        // The list shows this view whenever the adapter has no rows, so the text set on
        // emptyTextView doubles as the loading and no-data message.
        listView.setEmptyView(emptyView);
    }

    @Override
    public void loadData() {
        // Skips work when already loaded or when the fragment is not attached, since the arguments
        // and host activity are used below.
        if (loaded || !isAdded()) {
            return;
        }

        emptyTextView.setText(R.string.tip_is_loading);

        fileData = getArguments().getParcelable("filedata");
        // Without filedata nothing is shown and loaded stays false, so a later call can try again.
        if (fileData == null)
            return;

        int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
        String json = MountDataBaseManager.getInstance().getMemberFolderPermission(fileData.getMountId(), fileData.getFullPath());
        // The cache can be missing or unparseable, in which case permissionData is null and the
        // adapter starts with a null list.
        permissionData = PermissionListData.parseMembersFromJson(json, entId);
        ArrayList<MemberData> memberDatas = permissionData == null ? null : permissionData.getMembers();

        EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
        memberAdapter = new MemberListAdapter(getActivity(), memberDatas, 3, this, enterpriseInfo);
        listView.setAdapter(memberAdapter);
        ((ToolbarActivity) getActivity()).enableProgress(true);

        // The reply arrives in onResult.
        loadTask = CloudApi.getInstance().getMemberPermissions(fileData.getMountId(), entId, fileData.getFullPath(), this);
        // Set before the reply arrives, so a second loadData call in the meantime does not start
        // another request.
        loaded = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void refresh() {
        // Clearing the flag first makes loadData rebuild the adapter and query the server again.
        clearLoadedFlag();
        loadData();
    }

    private void clearLoadedFlag() {
        loaded = false;
    }

    @Override
    public void onResult(int requestCode, Object data, int errorType) {
        ((ToolbarActivity) getActivity()).enableProgress(false);
        // Replaces the loading message on every reply, including failures.
        emptyTextView.setText(R.string.no_member_data);

        // An errorType of 1 is handled as no network, and the request-specific handling below is
        // skipped.
        if (errorType == 1) {
            DialogHelper.showNetUnavailable();
            return;
        }

        switch (requestCode) {
            case 173:
                if (data != null) {
                    PermissionListData result = (PermissionListData) data;
                    if (result.getCode() == 200) {
                        // The raw reply is stored first and refreshMembers then re-parses it from
                        // the cache, so the list shows what was saved.
                        MountDataBaseManager.getInstance().saveMemberFolderPermission(fileData.getMountId(),
                                fileData.getFullPath(), result.getRawJson());
                        refreshMembers();
                    } else {
                        ToastUtils.showMessage(result.getErrorMsg());
                    }
                } else {
                    ToastUtils.showMessageRes(R.string.tip_connect_server_failed);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1207 is the request code used when a member is opened in onMemberClick.
        if (requestCode == 1207 && resultCode == Activity.RESULT_OK) {
            refreshMembers();
        }
    }

    public void refreshMembers() {
        clearLoadedFlag();
        if (memberAdapter != null) {
            // The file data here is read from the host activity's intent, not from the fragment
            // arguments used in loadData.
            FileItem2 fileData = getActivity().getIntent().getParcelableExtra("filedata");
            int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
            String json = MountDataBaseManager.getInstance().getMemberFolderPermission(fileData.getMountId(), fileData.getFullPath());
            permissionData = PermissionListData.parseMembersFromJson(json, entId);
            ArrayList<MemberData> memberDatas = permissionData == null ? null : permissionData.getMembers();
            // Replaces the items of the existing adapter rather than creating a new one.
            memberAdapter.setItems(memberDatas);
            memberAdapter.notifyDataSetChanged();
            loaded = true;
            emptyTextView.setText(R.string.no_member_data);
        } else {
            // A null adapter means loadData never got past its early returns, so this retries the
            // full load.
            loadData();
        }

    }

    @Override
    public void search(String query) {
        // Searching needs the adapter that a finished loadData creates.
        if (!loaded) return;
        if (!isAdded()) {
            return;
        }
        if (memberAdapter == null) {
            return;
        }

        memberAdapter.setSearchKeyword(query);
        memberAdapter.getFilter().filter(query);
        emptyTextView.setText(TextUtils.isEmpty(query) ? R.string.yk_empty_view_no_member_text
                : R.string.yk_search_empty_view_text);
        // The extra tip is shown only while a non-empty query is active.
        emptyTipView.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void resetSearch() {
        if (!loaded) {
            return;
        }
        if (!isAdded())
            return;
        // Clears the search by reloading the full cached member list into the adapter.
        refreshMembers();
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View view, final int position) {
        MemberData memberData = (MemberData) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), FolderPermissionsActivity.class);
        intent.putExtra("member_data", memberData);
        // Sends the folder read from the fragment arguments, not the one refreshMembers reads from
        // the activity intent.
        intent.putExtra("filedata", fileData);
        intent.putExtra("permission_data", permissionData);
        startActivityForResult(intent, 1207);
    }

}
