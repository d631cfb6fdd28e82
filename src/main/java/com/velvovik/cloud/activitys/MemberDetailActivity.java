/*
 * Shows one enterprise member's profile (avatar, name, account, email, phone, title, departments
 * and active state) and offers management actions from the options menu. The member arrives as an
 * intent extra; shortly after creation the screen binds it together with any cached department
 * list, then asks the server for fresh member details and groups. Every server reply returns
 * through onResult, which rebinds the views, stores the groups, sets hasGroups and rebuilds the
 * menu. Menu actions either start more requests that also end in onResult, or open child screens
 * whose results come back in onActivityResult and are passed up through setResult. Any task still
 * held is cancelled in onDestroy.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.SearchItemViewFactory;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MemberDetailActivity extends ToolbarActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback {

    /**
     * Views are looked up once in initViews and refreshed by bindMemberInfo each time
     * memberData changes.
     */
    private ImageView avatarIv;
    private TextView nameTv;
    private TextView accountTv;
    private RelativeLayout emailRl;
    private ImageView emailIv;
    private TextView emailTv;
    private ImageView entPhoneIv;
    private ImageView smsIv;
    private ImageView disableIv;
    private TextView inactiveTv;
    private TextView entPhoneTv;
    /**
     * Drawn at half opacity whenever the member's state is anything other than 1.
     */
    private View infoView;

    private LinearLayout departmentLl;
    private RelativeLayout entPhoneRl;
    private View sendFileView;
    private LinearLayout positiionLl;
    private TextView positionTv;
    private View emailLl;
    private View phoneLl;

    /**
     * Comes from the "member_data" extra. A successful member response replaces it, and the
     * recover-style response sets its state to 1 in place.
     */
    private MemberData memberData;
    /**
     * Defaults to -1 when the extra is missing. It is used for every API call and enterprise
     * lookup.
     */
    private int entId;

    /**
     * Handles are kept only so onDestroy can cancel them. Repeating a request overwrites the
     * handle, so only the latest task of each kind is cancelled.
     */
    private AsyncTask memberTask;
    private AsyncTask groupTask;
    private AsyncTask removeGroupTask;
    private AsyncTask recoverTask;
    private AsyncTask transferTask;

    /**
     * -1 when no department was given, 0 for the enterprise level, and any other value means the
     * "group_data" extra describes the department being viewed.
     */
    private int groupId;
    /**
     * Written by removeFromGroup or by the group picker, and read later by requestRemoveFromGroup.
     * It must be set before the removal dialog is confirmed.
     */
    private int selectedGroupId;

    /**
     * Starts empty, is replaced by the cached list and then by the server list. Both the menu
     * permission check and removeFromGroup read it.
     */
    private ArrayList<GroupData> memberGroups = new ArrayList<>();

    /**
     * Stays false until a group list arrives from the server, so cached groups alone never cause
     * the options menu to be inflated.
     */
    private boolean hasGroups;//是否有groups


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);

        // Intent data must be read before the delayed runnable runs, because that runnable
        // dereferences memberData straight away.
        readIntent();
        initViews();

        // Binding, the cache read and the network calls are deferred by 50 ms on this thread's
        // Handler, so onCreate returns with only the empty layout set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindMemberInfo();
                // The cache is keyed by member id. When nothing is cached, memberGroups stays the
                // empty list, and showGroups then just clears the department container.
                ItemListData itemListData = CacheStorage.loadContactGroups(memberData.getMemberId());
                if (itemListData != null) {
                    memberGroups = itemListData.getItems();
                }
                showGroups(memberGroups);
                // Both requests start together and their replies may arrive in either order; each
                // is handled on its own in onResult.
                loadMemberData();
            }
        }, 50);
    }

    /**
     * Missing integer extras default to -1, which for groupId means no department was given.
     */
    private void readIntent() {
        Intent intent = getIntent();
        memberData = intent.getParcelableExtra("member_data");
        entId = intent.getIntExtra("ent_id", -1);
        groupId = intent.getIntExtra("group_id", -1);
    }

    /**
     * Turns the progress indicator on; the first onResult call turns it off. Only the send-file
     * row gets its click listener here, while the email and phone rows get theirs in
     * bindMemberInfo, and only when a value is present.
     */
    private void initViews() {
        setContentView(R.layout.activity_member_detail);
        setTitle(R.string.title_detail);
        enableProgress(true);

        avatarIv = (ImageView) findViewById(R.id.member_avatar);
        nameTv = (TextView) findViewById(R.id.member_name);
        accountTv = (TextView) findViewById(R.id.member_account);
        emailRl = (RelativeLayout) findViewById(R.id.member_detail_user_email_rl);
        emailTv = (TextView) findViewById(R.id.member_detail_user_email_content);
        emailIv = (ImageView) findViewById(R.id.member_detail_user_email_iv);
        entPhoneRl = (RelativeLayout) findViewById(R.id.member_detail_ent_phone_rl);
        entPhoneTv = (TextView) findViewById(R.id.member_detail_ent_phone_content_tv);
        entPhoneIv = (ImageView) findViewById(R.id.member_detail_ent_phone_iv);
        smsIv = (ImageView) findViewById(R.id.member_detail_ent_sms_iv);
        departmentLl = (LinearLayout) findViewById(R.id.department_content_ll);

        infoView = findViewById(R.id.member_detail_info_rl);
        disableIv = (ImageView) findViewById(R.id.member_disable_iv);
        inactiveTv = (TextView) findViewById(R.id.member_inactivated_tv);
        positiionLl = (LinearLayout) findViewById(R.id.member_detail_position_ll);
        positionTv = (TextView) findViewById(R.id.member_detail_position_content_tv);

        emailLl = findViewById(R.id.member_detail_user_email_ll);
        phoneLl = findViewById(R.id.member_detail_ent_phone_ll);
        sendFileView = findViewById(R.id.member_detail_send_file_rl);
        sendFileView.setOnClickListener(this);

    }

    /**
     * Safe to call again and again: it is run on first display, after a member refresh and after a
     * recover-style response, and it resets every field from memberData.
     */
    private void bindMemberInfo() {

        if (TextFormatter.shouldRefreshAvatar()) {
            Picasso.get().invalidate(memberData.getAvatarUrl());
        }
        AvatarLoader.getInstance().loadAvatar(this, memberData, avatarIv);
        nameTv.setText(memberData.getName());
        // The account line shows the email and falls back to the user id when the email is empty.
        accountTv.setText(TextUtils.isEmpty(memberData.getEmail()) ? memberData.getUserId() : memberData.getEmail());
        emailLl.setVisibility(TextUtils.isEmpty(memberData.getEmail()) ? View.GONE : View.VISIBLE);
        phoneLl.setVisibility(TextUtils.isEmpty(memberData.getPhone()) ? View.GONE : View.VISIBLE);
        // With no email the row shows placeholder text, hides its icon and is disabled, so an
        // earlier click listener cannot fire.
        if (TextUtils.isEmpty(memberData.getEmail())) {
            emailTv.setText(R.string.yk_member_detail_empty_text);
            emailTv.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.color_c));
            emailIv.setVisibility(View.GONE);
            emailRl.setEnabled(false);
        } else {
            emailIv.setVisibility(View.VISIBLE);
            emailRl.setEnabled(true);
            emailTv.setText(memberData.getEmail());
            emailRl.setOnClickListener(this);
        }

        // State 1 shows full opacity with no badge, state 2 shows the inactive label, and any
        // other value shows the disabled icon. For example, state 0 gives alpha 0.5 with disableIv
        // visible.
        if (memberData.getState() != MemberData.MEMBER_STATE_ENABLE) {
            infoView.setAlpha(0.5f);
            if (memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
                disableIv.setVisibility(View.GONE);
                inactiveTv.setVisibility(View.VISIBLE);
            } else {
                disableIv.setVisibility(View.VISIBLE);
                inactiveTv.setVisibility(View.GONE);
            }
        } else {
            infoView.setAlpha(1f);
            disableIv.setVisibility(View.GONE);
            inactiveTv.setVisibility(View.GONE);
        }
        // Phone gets the same treatment as email, except that the call and SMS icons are shown or
        // hidden together.
        if (TextUtils.isEmpty(memberData.getPhone())) {
            entPhoneTv.setText(R.string.yk_member_detail_empty_text);
            entPhoneTv.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.color_c));
            entPhoneIv.setVisibility(View.GONE);
            smsIv.setVisibility(View.GONE);
            entPhoneRl.setEnabled(false);
        } else {
            entPhoneIv.setVisibility(View.VISIBLE);
            smsIv.setVisibility(View.VISIBLE);
            entPhoneRl.setEnabled(true);
            entPhoneTv.setText(memberData.getPhone());
            entPhoneRl.setOnClickListener(this);
        }
        // The position row is hidden entirely when the member has no title, instead of showing
        // placeholder text.
        if (TextUtils.isEmpty(memberData.getMemberTitle())) {
            positiionLl.setVisibility(View.GONE);
        } else {
            positiionLl.setVisibility(View.VISIBLE);
            positionTv.setText(memberData.getMemberTitle());
        }
    }

    /**
     * Both responses use this activity as their callback. This is called again after a successful
     * modify result, and the new task handles replace the old ones.
     */
    private void loadMemberData() {
        memberTask = CloudApi.getInstance().getMemberInfoAsync(entId, memberData.getMemberId(), this);
        groupTask = CloudApi.getInstance().getMemberGroups(entId, memberData.getMemberId(), this);

    }

    /**
     * A null list is ignored and the existing rows stay. Otherwise the container is cleared and
     * rebuilt with one factory row per group, view type 7, passing the list index, so an empty
     * list leaves it blank.
     */
    private void showGroups(final ArrayList<GroupData> groupDatas) {
        if (groupDatas == null) {
            return;
        }
        departmentLl.removeAllViews();
        SearchItemViewFactory searchItemViewFactory = new SearchItemViewFactory();
        if (groupDatas.size() > 0) {
            for (int i = 0; i < groupDatas.size(); i++) {
                int type = 7;
                View departmentView = searchItemViewFactory.createItemView(MemberDetailActivity.this, type, i, groupDatas.get(i), null);
                departmentLl.addView(departmentView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom menu is built only after the server group list has arrived, with a member
        // present and an empty out id. Otherwise only the superclass menu is shown.
        if (hasGroups && memberData != null && TextUtils.isEmpty(memberData.getOutId())) {
            getMenuInflater().inflate(R.menu.menu_member_detail, menu);
            MenuItem removeFromGroup = menu.findItem(R.id.member_detail_remove_from_group_menu);
            MenuItem removeFromEnt = menu.findItem(R.id.member_detail_remove_from_enterprise_menu);
            MenuItem recover = menu.findItem(R.id.member_detail_recover_menu);
            MenuItem transferAdmin = menu.findItem(R.id.member_detail_transfer_admin_menu);
            // When opened from a library or a dialog, the remove-from-group option is always
            // hidden.
            boolean libView = getIntent().getBooleanExtra("member_detail_view_from_library", false);
            boolean dialogView = getIntent().getBooleanExtra("member_detail_view_from_dialog", false);
            // Recover is offered only for members whose state is 0.
            boolean isHasRecover = memberData.getState() == MemberData.MEMBER_STATE_DISABLE;

            boolean isTransferVisible = false;// 是否转让管理员
            EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
            // Transfer is offered only when the current user is super admin of this enterprise and
            // its product id is 30.
            if (enterpriseInfo.isEntSuperAdmin() && enterpriseInfo.getProductId() == 30) {
                isTransferVisible = true;
            }
            boolean isHasRemove;
            //移除出企业
            boolean isHasRemovefromEnt = false;
            // Members in state 2 also lose the remove option. A permission list containing 0
            // allows both group and enterprise removal; otherwise only group removal can be
            // allowed, depending on groupId.
            if (libView || dialogView || memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
                isHasRemove = false;
            } else {
                ArrayList<Integer> permission = enterpriseInfo.getPermission().getManageGroupIds();

                if (permission.contains(0)) {
                    isHasRemove = true;
                    isHasRemovefromEnt = true;
                } else {
                    // 未指定部门时，检查成员所在的任一部门是否在权限列表中
                    if (groupId <= -1) {
                        isHasRemove = false;
                        // The labelled break leaves both loops at the first matching owner id.
                        outter:
                        for (GroupData g : memberGroups) {
                            ArrayList<Integer> ownerIds = g.getGroupCodeIds();
                            if (ownerIds != null && ownerIds.size() > 0) {
                                for (Integer owenerId : ownerIds) {
                                    if (permission.contains(owenerId)) {
                                        isHasRemove = true;
                                        break outter;
                                    }
                                }
                            }
                        }
                        //在企业中查看成员详情
                    } else if (groupId == 0) {
                        // Inside this branch the list is already known not to contain 0, so this
                        // always evaluates to false.
                        isHasRemove = permission.contains(0);
                        //在部门查看成员
                    } else {
                        // The department passed by the caller decides here: removal is allowed if
                        // any of its owner ids is in the permission list.
                        GroupData groupData = getIntent().getParcelableExtra("group_data");
                        isHasRemove = false;
                        ArrayList<Integer> ids = groupData.getGroupCodeIds();
                        for (Integer id : ids) {
                            if (permission.contains(id)) {
                                isHasRemove = true;
                                break;
                            }
                        }
                    }
                }
            }
            removeFromGroup.setVisible(isHasRemove);
            removeFromEnt.setVisible(isHasRemovefromEnt);
            recover.setVisible(isHasRecover);
            transferAdmin.setVisible(isTransferVisible);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Compares member ids with the current user. Remove, modify and enterprise removal refuse
        // to act on yourself with a warning toast, while recover and transfer are not checked.
        boolean isSelf = memberData.getMemberId() == CloudApi.getInstance().getMemberId();
        switch (item.getItemId()) {
            case R.id.member_detail_remove_from_group_menu:
                if (isSelf) {
                    ToastUtils.showToast(R.string.yk_ent_member_detail_operate_warn);
                } else {
                    removeFromGroup();
                }
                break;
            case R.id.member_detail_modify_menu:
                if (isSelf) {
                    ToastUtils.showToast(R.string.yk_ent_member_detail_operate_warn);
                } else {
                    Intent intent = new Intent(this, MemberDetailModifyActivity.class);
                    intent.putExtra("member_data", memberData);
                    intent.putExtra("ent_id", entId);
                    // Request code 1206 is handled in onActivityResult, which reloads the member
                    // and groups on success.
                    startActivityForResult(intent, 1206);
                }
                break;
            case R.id.member_detail_remove_from_enterprise_menu:
                if (isSelf) {
                    ToastUtils.showToast(R.string.yk_ent_member_detail_operate_warn);
                } else {
                    removeFromEnterprise();
                }
                break;

            case R.id.member_detail_recover_menu:
                // The loading dialog is dismissed by onResult, whichever response arrives. The
                // request asks for state 1 for this member, whose id is sent as a string.
                recoverTask = CloudApi.getInstance().updateMemberState(
                        entId, memberData.getMemberId() + "",
                        MemberData.MEMBER_STATE_ENABLE, this);
                if (recoverTask != null) {
                    ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), recoverTask);
                }
                break;
            case R.id.member_detail_transfer_admin_menu:
                showTransferAdminDialog();
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Relies on selectedGroupId having been set by removeFromGroup or by the group picker before
     * the dialog was confirmed.
     */
    private void requestRemoveFromGroup() {
        removeGroupTask = CloudApi.getInstance().removeGroupMember(entId, selectedGroupId, memberData.getMemberId() + "", this);
        if (removeGroupTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), removeGroupTask);
        }
    }

    //移除分组成员
    private void showRemoveFromGroupDialog(String memberName, String departName) {
        // The message is formatted with the member name and the department name. Only the positive
        // button starts the removal request.
        DialogBuilder.from(this).setMessage(getString(R.string.yk_dialog_member_detail_remove_from_group_tip_one, memberName, departName)).setNegativeText(getString(R.string.yk_dialog_member_detail_remove_from_group_cancel)).setNegativeCallback(null).setPositiveText(getString(R.string.yk_dialog_member_detail_remove_from_group_ok)).setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                requestRemoveFromGroup();
            }
        }).create().show();
    }

    //转让管理员
    private void requestTransferAdmin() {
        // The member id is sent as a string. On success the local super-admin flag is cleared in
        // onResult.
        transferTask = CloudApi.getInstance().transferSuperAdmin(entId, memberData.getMemberId() + "", this);
        if (transferTask != null) {
            ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), transferTask);
        }
    }

    //转让管理员
    private void showTransferAdminDialog() {
        DialogBuilder.from(this).setTitle(R.string.yk_dialog_member_detail_set_as_super_administrator_title).setMessageRes(R.string.yk_dialog_member_detail_set_as_super_administrator_content).setNegativeText(getString(R.string.yk_dialog_member_detail_transfer_cancel)).setNegativeCallback(null).setPositiveTextRes(R.string.yk_dialog_member_detail_transfer).setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                requestTransferAdmin();
            }
        }).create().show();
    }

    //移除企业
    private void showRemoveFromEnterpriseDialog(String memberName, String departName) {
        // Confirming here does not send a request; it goes to removeFromEnterprise, which opens
        // the transfer screen.
        DialogBuilder.from(this).setMessage(getString(R.string.yk_dialog_member_detail_remove_from_ent_tip, memberName, departName)).setNegativeText(getString(R.string.yk_dialog_member_detail_remove_from_group_cancel)).setNegativeCallback(null).setPositiveText(getString(R.string.yk_dialog_member_detail_remove_from_group_ok)).setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                removeFromEnterprise();
            }
        }).create().show();
    }

    //移除分组成员
    private void removeFromGroup() {
        // With a known department and more than one membership, that department is preselected and
        // named after the enterprise (id 0) or the passed group's code. With a single membership,
        // enterprise removal is offered instead, named after that one group.
        if (groupId > -1) {
            if (memberGroups.size() > 1) {
                selectedGroupId = groupId;
                String departName;
                if (groupId == 0) {
                    departName = MountDataBaseManager.getInstance().getEntById(entId).getEntName();
                } else {
                    GroupData group = getIntent().getParcelableExtra("group_data");
                    departName = group.getGroupCode();
                }
                showRemoveFromGroupDialog(memberData.getName(), departName);
            } else {
                showRemoveFromEnterpriseDialog(memberData.getName(), memberGroups.get(0).getGroupCode());
            }
        } else {
            // Without a department, a picker lists only removable groups: every group when
            // permissions contain 0, otherwise groups that have an owner id in the permission
            // list.
            if (memberGroups.size() > 1) {
                ArrayList<Integer> permission = MountDataBaseManager.getInstance().getEntById(entId).getPermission().getManageGroupIds();
                // Keyed by group code, so two groups with the same code collapse into one entry
                // that keeps the later id. HashMap iteration order also means the picker order is
                // not the list order.
                final HashMap<String, Integer> groupIdsByName = new HashMap<>();
                if (permission.contains(0)) {
                    for (GroupData group : memberGroups) {
                        groupIdsByName.put(group.getGroupCode(), group.getId());
                    }
                } else {
                    for (GroupData group : memberGroups) {
                        ArrayList<Integer> ownerIds = group.getGroupCodeIds();
                        if (ownerIds != null && ownerIds.size() > 0) {
                            for (Integer ownerId : ownerIds) {
                                if (permission.contains(ownerId)) {
                                    groupIdsByName.put(group.getGroupCode(), group.getId());
                                    break;
                                }
                            }
                        }
                    }
                }

                // The array is filled in key-iteration order, and the click position maps back
                // through this same array to the name and then to the id.
                final String[] groupNames = new String[groupIdsByName.size()];
                int index = 0;
                Iterator it = groupIdsByName.keySet().iterator();
                while (it.hasNext()) {
                    groupNames[index] = (String) it.next();
                    index++;
                }
                DialogBuilder.from(this).setItems(groupNames).setOnItemClickListener(new DialogBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        selectedGroupId = groupIdsByName.get(groupNames[position]);
                        showRemoveFromGroupDialog(memberData.getName(), groupNames[position]);
                    }
                }).create().show();
            } else {
                // A member in one group cannot be removed from it alone; enterprise removal is
                // offered, named after that group.
                showRemoveFromEnterpriseDialog(memberData.getName(), memberGroups.get(0).getGroupCode());
            }
        }
    }

    //移除企业
    private void removeFromEnterprise() {
        // This self-check is repeated because the enterprise-removal dialog also reaches this
        // method, and it uses a different warning from the menu check.
        if (memberData.getMemberId() == CloudApi.getInstance().getMemberId()) {
            ToastUtils.showToast(R.string.yk_member_detail_remove_warn);
        } else {
            Intent intent = new Intent(this, TransferMemberActivity.class);
            intent.putExtra("member_data", memberData);
            // Request code 1217: on success this screen reports OK and closes as well.
            startActivityForResult(intent, 1217);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_detail_user_email_rl:
                // The email sheet handles only the email action; any other choice does nothing.
                new com.cocosw.bottomsheet.BottomSheet.Builder(this)
                        .title(memberData.getEmail()).sheet(R.menu.menu_sheet_email)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == R.id.action_email) {
                                    TextFormatter.sendEmail(MemberDetailActivity.this,memberData.getEmail(),"","");
                                }
                            }
                        }).show();
                break;
            // The phone sheet maps its two actions to a call or an SMS to the member's phone.
            case R.id.member_detail_ent_phone_rl:
                new com.cocosw.bottomsheet.BottomSheet.Builder(this)
                        .title(memberData.getPhone()).sheet(R.menu.menu_sheet_phone)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case R.id.action_phone:
                                        TextFormatter.callPhone(MemberDetailActivity.this, memberData.getPhone());
                                        break;
                                    case R.id.action_sms:
                                        TextFormatter.sendSms(MemberDetailActivity.this, memberData.getPhone());
                                        break;
                                }
                            }
                        }).show();
                break;
            case R.id.member_detail_send_file_rl:
                // The network is checked first. After that, only members in state 1 can be
                // sent files.
                if (!CloudUtils.isNetworkAvailable()) {
                    DialogHelper.showNetUnavailable();
                    return;
                }
                if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
                    // Uses the member's own enterprise id rather than the entId extra, and passes
                    // select type 1.
                    Intent intent = new Intent(this, EntLibrarySelectActivity.class);
                    intent.putExtra("ent_id", memberData.getEntId());
                    intent.putExtra("member_name", memberData.getName());
                    intent.putExtra("member_id", memberData.getMemberId());
                    intent.putExtra("select_library_file_type", 1);
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(R.string.yk_member_detail_send_file_error_tip);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Modify success reloads both requests and marks OK so the caller can refresh. Transfer
        // success passes OK up and closes.
        switch (requestCode) {
            case 1206:
                if (resultCode == RESULT_OK) {
                    loadMemberData();
                    setResult(RESULT_OK);
                }
                break;
            case 1217:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(int requestType, Object resultObj, int statusCode) {
        // Each response hides the progress indicator and any loading dialog before anything else,
        // even when it is then rejected.
        enableProgress(false);
        ToastUtils.dismissLoadingDialog(this);

        // Status 1 is shown as network unavailable and stops processing, whatever the request
        // type.
        if (statusCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // A good group list is cached for the next visit, replaces memberGroups, rebuilds the rows
        // and enables the menu through hasGroups.
        if (requestType == 190) {
            if (resultObj != null) {
                ItemListData responseData = (ItemListData) resultObj;
                if (responseData.getCode() == 200) {
                    CacheStorage.saveContactGroups(responseData, memberData.getMemberId());
                    memberGroups = responseData.getItems();
                    showGroups(memberGroups);
                    hasGroups = true;
                    supportInvalidateOptionsMenu();
                } else {
                    ToastUtils.showTextToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestType == 141) {

            // A null member result shows the member-quit tip rather than the connection error the
            // other branches use. A successful one replaces memberData completely.
            if (resultObj != null) {
                MemberData memberResponseData = (MemberData) resultObj;
                if (memberResponseData.getCode() == 200) {
                    memberData = memberResponseData;
                    bindMemberInfo();
                } else {
                    ToastUtils.showTextToast(memberResponseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.yk_member_detail_ent_member_quit_tip);
            }
        } else if (requestType == 197) {
            // Success reports OK to the caller and closes this screen.
            if (resultObj != null) {
                ResponseData responseData = (ResponseData) resultObj;
                if (responseData.getCode() == 200) {
                    setResult(RESULT_OK);
                    ToastUtils.showToast(R.string.contact_del_successful_toast);
                    finish();
                } else {
                    ToastUtils.showTextToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestType == 198) {
            // The state is set to 1 locally without a refetch, so the rebind shows full opacity
            // and the rebuilt menu hides recover.
            if (resultObj != null) {
                ResponseData responseData = (ResponseData) resultObj;
                if (responseData.getCode() == 200) {
                    memberData.setState(MemberData.MEMBER_STATE_ENABLE);
                    setResult(RESULT_OK);
                    bindMemberInfo();
                    supportInvalidateOptionsMenu();
                    ToastUtils.showToast(R.string.contact_modify_successful_toast);
                } else {
                    ToastUtils.showTextToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestType == 200) {
            // The stored super-admin flag for this enterprise is cleared before the menu is
            // rebuilt, which hides the transfer option.
            if (resultObj != null) {
                ResponseData responseData = (ResponseData) resultObj;
                if (responseData.getCode() == 200) {
                    MountDataBaseManager.getInstance().updateEntSuperAdmin(false, entId);
                    supportInvalidateOptionsMenu();
                    DialogHelper.showAlertDialog(this, getString(R.string.yk_dialog_member_detail_transfer));
                } else {
                    ToastUtils.showTextToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Each task still held is cancelled with interruption. Cancelling an AsyncTask that has
        // already finished has no effect.
        super.onDestroy();
        if (memberTask != null) {
            memberTask.cancel(true);
        }

        if (groupTask != null) {
            groupTask.cancel(true);
        }

        if (removeGroupTask != null) {
            removeGroupTask.cancel(true);
        }

        if (recoverTask != null) {
            recoverTask.cancel(true);
        }

        if (transferTask != null) {
            transferTask.cancel(true);
        }
    }

}
