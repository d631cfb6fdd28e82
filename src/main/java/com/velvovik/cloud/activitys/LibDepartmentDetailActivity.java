/*
 * One department added to a library, from the "group_data" and "mount_id" extras: its name, member
 * count and role in the library. The library's department list keeps the department's role id in
 * GroupData's depth. The role row opens RoleSelectedActivity and sends the chosen role with
 * CloudApi.updateLibraryGroup (task 152); the remove button asks first and sends
 * CloudApi.removeLibraryGroup (task 150). Either change returns RESULT_OK, so the departments tab
 * and the members tab reload.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.util.CloudApi;

public class LibDepartmentDetailActivity extends LibItemDetailActivity {

    private GroupData groupData;

    public LibDepartmentDetailActivity() {
        super(152, 150);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_department_detail);
        setTitle(R.string.scr_title_lib_department_detail);

        groupData = getIntent().getParcelableExtra("group_data");
        if (!loadMount(groupData != null)) {
            return;
        }

        ((TextView) findViewById(R.id.lib_department_detail_name_tv)).setText(groupData.getGroupCode());
        ((TextView) findViewById(R.id.lib_department_detail_count_tv)).setText(getString(R.string.library_child_member_count, groupData.getMemberCount()));
        bindRoleViews(R.id.lib_department_detail_role_tv, R.id.lib_department_detail_role_ll,
                R.id.lib_department_detail_remove_btn, groupData.getDepth());
    }

    @Override
    String itemName() {
        return groupData.getGroupCode();
    }

    @Override
    AsyncTask sendRole(int roleId) {
        return CloudApi.getInstance().updateLibraryGroup(mount.getEntId(), mount.getOrgId(), groupData.getId(), roleId, this);
    }

    @Override
    AsyncTask sendRemove() {
        return CloudApi.getInstance().removeLibraryGroup(mount.getEntId(), mount.getOrgId(), groupData.getId(), this);
    }

    @Override
    void onRoleChanged(int roleId) {
        groupData.setDepth(roleId);
    }
}
