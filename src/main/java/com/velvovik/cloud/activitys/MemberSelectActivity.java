/*
 * Picks colleagues. A ContactFragment shows the company tree, the libraries' members and the
 * frequent contacts, in the mode of the "check_mode" extra; its pages read and change the picks
 * through the SelectDataSource methods of this activity, which keeps them in selectedMembers and
 * shows them in the strip at the bottom. Confirming acts on the mode: 1 adds the picks to the
 * library "org_id" with a chosen role, 2 adds them to the department "add_group_member_group_id",
 * and 3 sends the file of the "filedata" extra to them. Mode 15 picks one member by tapping it,
 * which relaunches TransferMemberActivity, so confirming is not used there.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.helper.ContactOperationHelper;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class MemberSelectActivity extends ToolbarActivity implements
        SelectContainerView.SelectDataSource<MemberData>,
        SelectContainerView.SelectListener<MemberData>,
        SelectContainerView.SelectConfig,
        View.OnClickListener {

    private static final int ROLE_REQUEST_CODE = 1016;

    private SelectContainerView<MemberData> memberSelector;
    /**
     * Shared with the pages: getSelectedItems hands out this list and setItems takes theirs back.
     */
    private ArrayList<MemberData> selectedMembers = new ArrayList<>();

    private int checkMode;
    private int entId;
    private ArrayList<EntRoleData> roles;
    /**
     * -1 until a role is chosen in mode 1; -2 from the caller hides the role row.
     */
    private int selectedRoleIndex = -1;
    private ContactOperationHelper inviter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_select);
        setTitle(R.string.scr_title_member_select);

        checkMode = getIntent().getIntExtra("check_mode", 0);
        entId = getIntent().getIntExtra("ent_id", 0);
        selectedRoleIndex = getIntent().getIntExtra("role_selected_item", -1);
        if (checkMode == 1) {
            roles = MountDataBaseManager.getInstance().getEntRoles(entId);
        }
        inviter = new ContactOperationHelper();

        // The strip exists before the pages are created, because they register with it when
        // their views are built.
        memberSelector = new SelectContainerView<>(this, this);
        memberSelector.bindViews((LinearLayout) findViewById(R.id.select_container_ll));
        memberSelector.setConfirmClickListener(this);
        memberSelector.addListener(this, MemberSelectActivity.class.getSimpleName());
        memberSelector.setItems(selectedMembers);
        findViewById(R.id.select_container_role_ll).setOnClickListener(this);
        if (selectedRoleIndex > -1 && roles != null && selectedRoleIndex < roles.size()) {
            memberSelector.setRoleName(roles.get(selectedRoleIndex).getName());
        }

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_holder) == null) {
            ContactFragment contactFragment = new ContactFragment();
            Bundle args = new Bundle();
            args.putInt("check_mode", checkMode);
            args.putInt("ent_id", entId);
            contactFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, contactFragment)
                    .commit();
        }
    }

    @Override
    public FileItem2 getFileData() {
        return getIntent().getParcelableExtra("filedata");
    }

    @Override
    public ArrayList<MemberData> getSelectedItems() {
        return selectedMembers;
    }

    /**
     * Members already in the dialog, or the member to transfer from; the pages mark or disable
     * them.
     */
    @Override
    public ArrayList<MemberData> getMemberItems() {
        ArrayList<MemberData> members = getIntent().getParcelableArrayListExtra("member_in_dialog");
        return members == null ? new ArrayList<MemberData>() : members;
    }

    @Override
    public int getSourceType() {
        return getIntent().getIntExtra("org_id", 0);
    }

    /**
     * In mode 2 the pages pass this on as the department to add to; in the other modes it is the
     * enterprise.
     */
    @Override
    public int getEntId() {
        if (checkMode == 2) {
            return getIntent().getIntExtra("add_group_member_group_id", 0);
        }
        return entId;
    }

    @Override
    public void setItems(ArrayList<MemberData> members) {
        selectedMembers = members;
        memberSelector.setItems(members);
    }

    @Override
    public void addListener(SelectContainerView.SelectListener listener, String key) {
        memberSelector.addListener(listener, key);
    }

    @Override
    public int getSelectMode() {
        return selectedRoleIndex;
    }

    /**
     * A tap on a picked member in the strip takes it out of the picks.
     */
    @Override
    public void onItemPicked(MemberData item) {
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (selectedMembers.get(i).getMemberId() == item.getMemberId()) {
                selectedMembers.remove(i);
                break;
            }
        }
        memberSelector.setItems(selectedMembers);
    }

    @Override
    public boolean isRoleVisible() {
        return checkMode == 1 && selectedRoleIndex != -2;
    }

    private String joinMemberIds() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (i > 0) {
                ids.append(",");
            }
            ids.append(selectedMembers.get(i).getMemberId());
        }
        return ids.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_container_member_selected_confirm_btn:
                if (checkMode == 1) {
                    if (isRoleVisible() && (selectedRoleIndex < 0 || roles == null || selectedRoleIndex >= roles.size())) {
                        ToastUtils.show(R.string.tip_select_a_role);
                        return;
                    }
                    int roleId = isRoleVisible() ? roles.get(selectedRoleIndex).getId() : 0;
                    inviter.addMembers(this, entId, getSourceType(), joinMemberIds(), roleId);
                } else if (checkMode == 2) {
                    inviter.createDepartment(this, entId, getIntent().getIntExtra("add_group_member_group_id", 0), joinMemberIds());
                } else if (checkMode == 3) {
                    ArrayList<Integer> memberIds = new ArrayList<>();
                    for (MemberData member : selectedMembers) {
                        memberIds.add(member.getMemberId());
                    }
                    Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
                    intent.putExtra("filedata", (Parcelable) getFileData());
                    intent.putExtra("send_file_type", getIntent().getIntExtra("send_file_type", 0));
                    intent.putExtra("member_ids", memberIds);
                    startActivity(intent);
                }
                break;
            case R.id.select_container_role_ll:
                Intent roleIntent = new Intent(this, RoleSelectedActivity.class);
                roleIntent.putExtra("role_datas", roles);
                startActivityForResult(roleIntent, ROLE_REQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pages start their sub-screens from this activity, so the result goes on to them
        // through the fragment manager as well.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ROLE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            selectedRoleIndex = data.getIntExtra("role_selected_item", -1);
            if (selectedRoleIndex > -1 && roles != null && selectedRoleIndex < roles.size()) {
                memberSelector.setRoleName(roles.get(selectedRoleIndex).getName());
            }
        } else if (requestCode == 1019) {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            // A sub-page returns the whole selection; the strip shows it.
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<MemberData> returned = data.getParcelableArrayListExtra("member_datas");
                if (returned != null) {
                    selectedMembers = returned;
                    memberSelector.setItems(selectedMembers);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inviter != null) {
            inviter.cancelTasks();
        }
    }
}
