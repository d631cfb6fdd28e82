/*
 * The shared part of LibMemberDetailActivity and LibDepartmentDetailActivity: one member or
 * department of the library of the "mount_id" extra, with its role in the library. The role row
 * opens RoleSelectedActivity with the enterprise's roles and sends the chosen one (sendRole); the
 * remove button asks first and sends sendRemove. Either change returns RESULT_OK. The subclass
 * names the replies' task ids in its constructor.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

abstract class LibItemDetailActivity extends ToolbarActivity implements View.OnClickListener,
        BaseHttpEngine.ResponseCallback {

    private static final int ROLE_REQUEST_CODE = 1016;

    private final int roleRequestId;
    private final int removeRequestId;
    private int roleRowId;
    private int removeButtonId;
    private TextView roleView;
    LibraryMember mount;
    private ArrayList<EntRoleData> roles;
    private int pendingRoleId;
    private AsyncTask editTask;

    LibItemDetailActivity(int roleRequestId, int removeRequestId) {
        this.roleRequestId = roleRequestId;
        this.removeRequestId = removeRequestId;
    }

    /**
     * Reads the library of the "mount_id" extra and its enterprise's roles. Without the item
     * (hasItem false) or the library the screen closes, and false comes back.
     */
    boolean loadMount(boolean hasItem) {
        mount = MountDataBaseManager.getInstance().getMountById(getIntent().getIntExtra("mount_id", 0));
        if (!hasItem || mount == null) {
            finish();
            return false;
        }
        roles = MountDataBaseManager.getInstance().getEntRoles(mount.getEntId());
        return true;
    }

    /**
     * Shows the item's role and listens to the role row and the remove button.
     */
    void bindRoleViews(int roleTextId, int roleRowId, int removeButtonId, int roleId) {
        this.roleRowId = roleRowId;
        this.removeButtonId = removeButtonId;
        roleView = (TextView) findViewById(roleTextId);
        showRole(roleId);

        findViewById(roleRowId).setOnClickListener(this);
        findViewById(removeButtonId).setOnClickListener(this);
    }

    /**
     * The name in the remove question.
     */
    abstract String itemName();

    abstract AsyncTask sendRole(int roleId);

    abstract AsyncTask sendRemove();

    /**
     * The server took the new role; it is shown next.
     */
    void onRoleChanged(int roleId) {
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
        if (v.getId() == roleRowId) {
            Intent intent = new Intent(this, RoleSelectedActivity.class);
            intent.putExtra("role_datas", roles);
            startActivityForResult(intent, ROLE_REQUEST_CODE);
        } else if (v.getId() == removeButtonId) {
            DialogBuilder.create(this)
                    .setTitle(R.string.scr_remove_from_library)
                    .setMessage(getString(R.string.scr_tip_remove_lib_member, itemName()))
                    .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            enableProgress(true);
                            editTask = sendRemove();
                        }
                    })
                    .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                        }
                    })
                    .build().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ROLE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            int index = data.getIntExtra("role_selected_item", -1);
            if (index > -1 && roles != null && index < roles.size()) {
                pendingRoleId = roles.get(index).getId();
                enableProgress(true);
                editTask = sendRole(pendingRoleId);
            }
        }
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        enableProgress(false);
        editTask = null;
        if (DialogHelper.showReplyError(result, errorType)) {
            return;
        }
        setResult(RESULT_OK);
        if (requestId == roleRequestId) {
            onRoleChanged(pendingRoleId);
            showRole(pendingRoleId);
            ToastUtils.show(R.string.contact_modify_successful_toast);
        } else if (requestId == removeRequestId) {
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
