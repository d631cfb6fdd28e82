/*
 * One department of the company tree inside a member picker, opened from ContactCompanyFragment or
 * from another department with request code 1019. It lists the department's sub-departments and
 * members in a PinnedMemberAdapter, marks the members already picked ("member_datas") and those
 * already in the dialog ("member_in_dialog"), and keeps the picks in the strip at the bottom.
 * Leaving always returns RESULT_OK with the picks under "member_datas", so the page below takes
 * them over. Confirming acts on the "check_mode" extra as MemberSelectActivity does; mode 15 picks
 * one member by tapping it.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.PinnedMemberAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.helper.ContactOperationHelper;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * group, entId, checkMode, listView, emptyText and adapter are inherited fields. This class fills
 * them and decides how fetched members are marked, how taps and picks behave, and what confirming
 * does for each mode.
 */
public class ContactCompanyActivity extends DepartmentListActivity implements
        SelectContainerView.SelectListener<MemberData>,
        SelectContainerView.SelectConfig,
        View.OnClickListener {

    /**
     * The sub-department's result replaces the whole selection here, because the same list is
     * passed down and handed back.
     */
    private static final int SUB_GROUP_REQUEST_CODE = 1019;
    private static final int ROLE_REQUEST_CODE = 1016;

    private SelectContainerView<MemberData> memberSelector;

    /**
     * The picks shared across every department page of the picker. Members are matched by member
     * id, and at most one entry is kept per id.
     */
    private ArrayList<MemberData> selectedMembers = new ArrayList<>();
    /**
     * Loaded only in mode 1 and null otherwise.
     */
    private ArrayList<EntRoleData> roles;
    /**
     * -1 means no role is chosen yet, and -2 hides the role row (see isRoleVisible). Any other
     * value is an index into roles.
     */
    private int selectedRoleIndex = -1;

    private ContactOperationHelper inviter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_company);

        group = getIntent().getParcelableExtra("group_data");
        if (group == null) {
            finish();
            return;
        }
        // Falls back to the department's own enterprise when the extra is absent.
        entId = getIntent().getIntExtra("ent_id", group.getEntId());
        checkMode = getIntent().getIntExtra("check_mode", 0);
        selectedRoleIndex = getIntent().getIntExtra("role_selected_item", -1);
        // The picks made on the page below carry over, so the strip starts with them.
        ArrayList<MemberData> picked = getIntent().getParcelableArrayListExtra("member_datas");
        if (picked != null) {
            selectedMembers.addAll(picked);
        }
        // Only mode 1 (adding members with a role) needs the enterprise roles.
        if (checkMode == 1) {
            roles = MountDataBaseManager.getInstance().getEntRoles(entId);
        }
        inviter = new ContactOperationHelper();
        setTitle(group.getGroupCode());

        listView = (PinnedHeaderListView) findViewById(R.id.contact_company_list);
        emptyText = (TextView) findViewById(R.id.contact_company_empty_tv);
        listView.setEmptyView(emptyText);

        memberSelector = new SelectContainerView<>(this, this);
        memberSelector.bindViews((LinearLayout) findViewById(R.id.select_container_ll));
        memberSelector.setConfirmClickListener(this);
        memberSelector.addListener(this, ContactCompanyActivity.class.getSimpleName());
        memberSelector.setItems(selectedMembers);
        findViewById(R.id.select_container_role_ll).setOnClickListener(this);
        // A role name is shown only for an index inside roles; for example, index 2 with two roles
        // is ignored.
        if (selectedRoleIndex > -1 && roles != null && selectedRoleIndex < roles.size()) {
            memberSelector.setRoleName(roles.get(selectedRoleIndex).getName());
        }

        loadGroup();
    }

    /**
     * Marks the fetched members: current picks as selected and dialog members as checked in the
     * multi-select modes; in mode 15 the dialog members get state 0, so they cannot be picked.
     */
    @Override
    void markMembers(ArrayList<MemberData> members) {
        ArrayList<MemberData> dialogMembers = getIntent().getParcelableArrayListExtra("member_in_dialog");
        for (MemberData member : members) {
            // Mode 15 picks by tapping, so nothing is marked selected. Only the dialog's existing
            // members are blocked.
            if (checkMode == 15) {
                if (dialogMembers != null) {
                    for (MemberData dialogMember : dialogMembers) {
                        if (dialogMember.getMemberId() == member.getMemberId()) {
                            member.setState(MemberData.MEMBER_STATE_DISABLE);
                            break;
                        }
                    }
                }
            } else {
                for (MemberData picked : selectedMembers) {
                    if (picked.getMemberId() == member.getMemberId()) {
                        member.setSelected(true);
                        break;
                    }
                }
                if (dialogMembers != null) {
                    for (MemberData dialogMember : dialogMembers) {
                        if (dialogMember.getMemberId() == member.getMemberId()) {
                            member.setChecked(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(PinnedMemberAdapter adapter, View view, int position, int section) {
        // Looks the row up in the field adapter by section and position, not in the adapter passed
        // in.
        Object item = this.adapter.getItem(section, position);
        if (item instanceof GroupData) {
            // A sub-department opens the same screen, carrying the picks along.
            Intent subIntent = new Intent(getIntent());
            subIntent.setClass(this, ContactCompanyActivity.class);
            subIntent.putExtra("group_data", (Parcelable) item);
            subIntent.putExtra("member_datas", selectedMembers);
            subIntent.putExtra("role_selected_item", selectedRoleIndex);
            startActivityForResult(subIntent, SUB_GROUP_REQUEST_CODE);
        } else if (item instanceof MemberData && checkMode == 15) {
            MemberData member = (MemberData) item;
            if (member.getState() == MemberData.MEMBER_STATE_ENABLE) {
                Intent intent = new Intent(this, TransferMemberActivity.class);
                intent.putExtra("member_data", member);
                // If a TransferMemberActivity is already in the task, these flags close the pages
                // above it and deliver the member to that instance instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                showStateTip(member);
            }
        }
    }

    @Override
    public void onSelectChanged(boolean checked, int position) {
        // The checkbox position counts rows in section 0.
        MemberData member = (MemberData) adapter.getItem(0, position);
        // Disabled or inactivated members cannot be picked; the selection is left as it was.
        if (member.getState() != MemberData.MEMBER_STATE_ENABLE) {
            showStateTip(member);
            return;
        }
        // Sending a file allows at most 9 recipients.
        if (checkMode == 3 && checked && selectedMembers.size() >= 9) {
            ToastUtils.show(R.string.yk_share_file_max_tip);
            return;
        }
        member.setSelected(checked);
        // Removing first and then re-adding keeps one entry per member id; a re-ticked member
        // moves to the end of the strip.
        removePicked(member);
        if (checked) {
            selectedMembers.add(member);
        }
        adapter.notifyDataSetChanged();
        memberSelector.setItems(selectedMembers);
    }

    private void showStateTip(MemberData member) {
        if (member.getState() == MemberData.MEMBER_STATE_DISABLE) {
            ToastUtils.show(getString(R.string.yk_contact_disable_member_select_tip, member.getName()));
        } else if (member.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
            ToastUtils.show(getString(R.string.yk_contact_inactivited_member_select_tip, member.getName()));
        }
    }

    /**
     * Stops at the first match, which is enough because add paths never hold two entries with one
     * id.
     */
    private void removePicked(MemberData member) {
        for (int i = 0; i < selectedMembers.size(); i++) {
            if (selectedMembers.get(i).getMemberId() == member.getMemberId()) {
                selectedMembers.remove(i);
                return;
            }
        }
    }

    /**
     * A tap on a picked member in the strip unpicks it.
     */
    @Override
    public void onItemPicked(MemberData item) {
        // The adapter is null until the department's list has been set up; the strip is updated
        // either way.
        removePicked(item);
        if (adapter != null) {
            adapter.deselectMember(item);
        }
        memberSelector.setItems(selectedMembers);
    }

    @Override
    public boolean isRoleVisible() {
        // Role choice is offered only when adding members (mode 1), and not when the caller passed
        // -2.
        return checkMode == 1 && selectedRoleIndex != -2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_container_member_selected_confirm_btn:
                confirm();
                break;
            case R.id.select_container_role_ll:
                Intent roleIntent = new Intent(this, RoleSelectedActivity.class);
                roleIntent.putExtra("role_datas", roles);
                startActivityForResult(roleIntent, ROLE_REQUEST_CODE);
                break;
        }
    }

    private void confirm() {
        // ids is the comma-joined list for the server calls; for example, members 5 and 8 give
        // "5,8". memberIds carries the same ids as integers for mode 3.
        StringBuilder ids = new StringBuilder();
        ArrayList<Integer> memberIds = new ArrayList<>();
        for (MemberData member : selectedMembers) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(member.getMemberId());
            memberIds.add(member.getMemberId());
        }
        if (checkMode == 1) {
            // When the role row is shown, a role inside the loaded list must be chosen before
            // members are added.
            if (isRoleVisible() && (selectedRoleIndex < 0 || roles == null || selectedRoleIndex >= roles.size())) {
                ToastUtils.show(R.string.tip_select_a_role);
                return;
            }
            // Role id 0 is sent when the role row is hidden.
            int roleId = isRoleVisible() ? roles.get(selectedRoleIndex).getId() : 0;
            inviter.addMembers(this, entId, getIntent().getIntExtra("org_id", 0), ids.toString(), roleId);
        } else if (checkMode == 2) {
            inviter.createDepartment(this, entId, getIntent().getIntExtra("add_group_member_group_id", 0), ids.toString());
        } else if (checkMode == 3) {
            // In mode 3 nothing is sent from here: the file, its send type and the picked ids go
            // on to EntLibraryFilePermissionsActivity.
            FileItem2 fileData = getIntent().getParcelableExtra("filedata");
            Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
            intent.putExtra("filedata", fileData);
            intent.putExtra("send_file_type", getIntent().getIntExtra("send_file_type", 0));
            intent.putExtra("member_ids", memberIds);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result changes nothing. A sub-department always returns RESULT_OK
        // with its picks, because its finish sets them.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == ROLE_REQUEST_CODE) {
            selectedRoleIndex = data.getIntExtra("role_selected_item", -1);
            if (selectedRoleIndex > -1 && roles != null && selectedRoleIndex < roles.size()) {
                memberSelector.setRoleName(roles.get(selectedRoleIndex).getName());
            }
        } else if (requestCode == SUB_GROUP_REQUEST_CODE) {
            // The sub-department returns the whole selection, which replaces this one.
            ArrayList<MemberData> returned = data.getParcelableArrayListExtra("member_datas");
            if (returned != null) {
                selectedMembers = returned;
                // The sub-department may have chosen a role too, so its index is taken over;
                // absent, the current one is kept.
                selectedRoleIndex = data.getIntExtra("role_selected_item", selectedRoleIndex);
                if (adapter != null) {
                    // The ticks on this page are redone from the returned selection, which also
                    // unticks members removed further down.
                    for (Object object : adapter.getFirstSectionItems()) {
                        if (object instanceof MemberData) {
                            MemberData member = (MemberData) object;
                            boolean picked = false;
                            for (MemberData selected : selectedMembers) {
                                if (selected.getMemberId() == member.getMemberId()) {
                                    picked = true;
                                    break;
                                }
                            }
                            member.setSelected(picked);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                memberSelector.setItems(selectedMembers);
            }
        }
    }

    /**
     * Every way of leaving hands the picks back to the page below.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("member_datas", selectedMembers);
        // The role index goes back as well, so the page below keeps the role choice.
        intent.putExtra("role_selected_item", selectedRoleIndex);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // inviter is still null when onCreate closed early for a missing department.
        if (inviter != null) {
            inviter.cancelTasks();
        }
    }
}
