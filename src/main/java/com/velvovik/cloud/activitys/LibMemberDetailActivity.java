/*
 * One member of a library, from the "member_data" and "mount_id" extras: name, email and role in
 * the library. The role row opens RoleSelectedActivity with the enterprise's roles and sends the
 * chosen one with CloudApi.updateLibraryMember (task 151); the remove button asks first and sends
 * CloudApi.removeLibraryMember (task 149). Either change returns RESULT_OK, so the members tab
 * reloads.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class LibMemberDetailActivity extends ToolbarActivity implements View.OnClickListener,
        BaseHttpEngine.ResponseCallback {

    private static final int ROLE_REQUEST_CODE = 1016;

    private TextView roleView;
    private MemberData memberData;
    private LibraryMember mount;
    private ArrayList<EntRoleData> roles;
    private int pendingRoleId;
    private AsyncTask editTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_member_detail);
        setTitle(R.string.scr_title_lib_member_detail);

        memberData = getIntent().getParcelableExtra("member_data");
        mount = MountDataBaseManager.getInstance().getMountById(getIntent().getIntExtra("mount_id", 0));
        if (memberData == null || mount == null) {
            finish();
            return;
        }
        roles = MountDataBaseManager.getInstance().getEntRoles(mount.getEntId());

        AvatarLoader.getInstance().loadAvatar(this, (ImageSource) memberData, findViewById(R.id.lib_member_detail_avatar_iv));
        ((TextView) findViewById(R.id.lib_member_detail_name_tv)).setText(memberData.getName());
        ((TextView) findViewById(R.id.lib_member_detail_email_tv)).setText(getString(R.string.scr_format_email, memberData.getEmail()));
        roleView = (TextView) findViewById(R.id.lib_member_detail_role_tv);
        showRole(memberData.getLibraryRoleId());

        findViewById(R.id.lib_member_detail_role_ll).setOnClickListener(this);
        findViewById(R.id.lib_member_detail_remove_btn).setOnClickListener(this);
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
            case R.id.lib_member_detail_role_ll:
                Intent intent = new Intent(this, RoleSelectedActivity.class);
                intent.putExtra("role_datas", roles);
                startActivityForResult(intent, ROLE_REQUEST_CODE);
                break;
            case R.id.lib_member_detail_remove_btn:
                DialogBuilder.create(this)
                        .setTitle(R.string.scr_remove_from_library)
                        .setMessage(getString(R.string.scr_tip_remove_lib_member, memberData.getName()))
                        .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                enableProgress2(true);
                                editTask = CloudApi.getInstance().removeLibraryMember(mount.getOrgId(),
                                        String.valueOf(memberData.getMemberId()), LibMemberDetailActivity.this);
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
                editTask = CloudApi.getInstance().updateLibraryMember(mount.getOrgId(),
                        String.valueOf(memberData.getMemberId()), pendingRoleId, this);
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
        if (requestId == 151) {
            showRole(pendingRoleId);
            ToastUtils.show(R.string.contact_modify_successful_toast);
        } else if (requestId == 149) {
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
