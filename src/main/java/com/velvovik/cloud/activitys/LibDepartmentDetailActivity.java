/*
 * One department added to a library, from the "group_data" and "mount_id" extras: its name, member
 * count and role in the library. The library's department list keeps the department's role id in
 * GroupData's depth. The role row opens RoleSelectedActivity and sends the chosen role with
 * CloudApi.updateLibraryGroup (task 152); the remove button asks first and sends
 * CloudApi.removeLibraryGroup (task 150). Either change returns RESULT_OK, so the departments tab
 * and the members tab reload.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class LibDepartmentDetailActivity extends ToolbarActivity implements View.OnClickListener,
        BaseHttpEngine.ResponseCallback {

    private static final int ROLE_REQUEST_CODE = 1016;

    private TextView roleView;
    private GroupData groupData;
    private LibraryMember mount;
    private ArrayList<EntRoleData> roles;
    private int pendingRoleId;
    private AsyncTask editTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_department_detail);
        setTitle(R.string.scr_title_lib_department_detail);

        groupData = getIntent().getParcelableExtra("group_data");
        mount = MountDataBaseManager.getInstance().getMountById(getIntent().getIntExtra("mount_id", 0));
        if (groupData == null || mount == null) {
            finish();
            return;
        }
        roles = MountDataBaseManager.getInstance().getEntRoles(mount.getEntId());

        ((TextView) findViewById(R.id.lib_department_detail_name_tv)).setText(groupData.getGroupCode());
        ((TextView) findViewById(R.id.lib_department_detail_count_tv)).setText(getString(R.string.library_child_member_count, groupData.getMemberCount()));
        roleView = (TextView) findViewById(R.id.lib_department_detail_role_tv);
        showRole(groupData.getDepth());

        findViewById(R.id.lib_department_detail_role_ll).setOnClickListener(this);
        findViewById(R.id.lib_department_detail_remove_btn).setOnClickListener(this);
    }

    private void showRole(int roleId) {
        SparseArray<String> roleNames = MountDataBaseManager.getInstance().getRoleNameMap(mount.getEntId(), this);
        roleView.setText(getString(R.string.scr_format_role, roleNames.get(roleId, "")));
    }

    @Override
    public void onClick(View v) {
        if (editTask != null) {
            return;
        }
        switch (v.getId()) {
            case R.id.lib_department_detail_role_ll:
                Intent intent = new Intent(this, RoleSelectedActivity.class);
                intent.putExtra("role_datas", roles);
                startActivityForResult(intent, ROLE_REQUEST_CODE);
                break;
            case R.id.lib_department_detail_remove_btn:
                DialogBuilder.create(this)
                        .setTitle(R.string.scr_remove_from_library)
                        .setMessage(getString(R.string.scr_tip_remove_lib_member, groupData.getGroupCode()))
                        .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                enableProgress2(true);
                                editTask = CloudApi.getInstance().removeLibraryGroup(mount.getEntId(), mount.getOrgId(),
                                        groupData.getId(), LibDepartmentDetailActivity.this);
                            }
                        })
                        .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                            }
                        })
                        .build().show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ROLE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            int index = data.getIntExtra("role_selected_item", -1);
            if (index > -1 && roles != null && index < roles.size()) {
                pendingRoleId = roles.get(index).getId();
                enableProgress2(true);
                editTask = CloudApi.getInstance().updateLibraryGroup(mount.getEntId(), mount.getOrgId(),
                        groupData.getId(), pendingRoleId, this);
            }
        }
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        enableProgress2(false);
        editTask = null;
        if (errorType == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
            return;
        }
        if (result == null) {
            ToastUtils.show(R.string.tip_connect_server_failed);
            return;
        }
        ResponseData response = (ResponseData) result;
        if (response.getCode() != 200) {
            ToastUtils.show(response.getErrorMsg());
            return;
        }
        setResult(RESULT_OK);
        if (requestId == 152) {
            groupData.setDepth(pendingRoleId);
            showRole(pendingRoleId);
            ToastUtils.show(R.string.contact_modify_successful_toast);
        } else if (requestId == 150) {
            ToastUtils.show(R.string.contact_del_successful_toast);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editTask != null) {
            editTask.cancel(true);
        }
    }
}
