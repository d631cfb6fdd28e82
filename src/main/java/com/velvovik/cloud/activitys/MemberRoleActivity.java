/*
 * Picks a role for the member in the "member_data" extra and submits that member to organisation
 * orgId. The choices come from the enterprise's roles when ent_id is above 0, otherwise from four
 * entries of member_type_array_items. Tapping the role row opens RoleSelectedActivity with request
 * 1015, and onActivityResult stores the index it returns in selectedIndex. The add button then
 * writes the chosen type or role id into memberData and calls CloudClient.addMember.
 * onResult handles the result as task 102: it caches the new member, refreshes the list and
 * finishes.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.library.net.MemberManager;
import com.velvovik.library.net.OrgDataManager;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.views.AvatarTransformation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class MemberRoleActivity extends BaseActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback {
    /**
     * Display names built in onCreate; index i refers to roleList entry i on the enterprise path,
     * or to memberTypeIds[i] otherwise.
     */
    private ArrayList<String> roleNames;
    private ArrayList<EntRoleData> roleList;
    // indexes into member_type_array_items offered when no enterprise roles exist
    private int[] memberTypeIds = new int[]{1, 2, 4, 5};

    private MemberData memberData;
    private int orgId;
    private int entId;
    private AsyncTask task;
    private TextView roleHintText;
    /**
     * Stays -1 until a role is picked; the add button refuses to send while it is -1.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.choose_member_role);

        setContentView(R.layout.member_role_layout);

        findViewById(R.id.member_role_ll).setOnClickListener(this);
        findViewById(R.id.member_role_add_btn).setOnClickListener(this);

        Intent intent = getIntent();
        memberData = intent.getParcelableExtra("member_data");
        orgId = intent.getIntExtra("org_id", 0);
        // A missing ent_id defaults to 0, which selects the member-type choices.
        entId = intent.getIntExtra("ent_id", 0);
        TextView member_name = (TextView) findViewById(R.id.member_role_name_tv);
        ImageView avatar_img = (ImageView) findViewById(R.id.member_role_avatar_img);
        // With an avatar URL it is used along with the person drawable twice and an
        // AvatarTransformation; otherwise only the person drawable is bound.
        if (!TextUtils.isEmpty(memberData.getAvatarUrl())) {
            Picasso.get()
                    .load(memberData.getAvatarUrl())
                    .placeholder(R.drawable.person)
                    .error(R.drawable.person)
                    .transform(new AvatarTransformation(this))
                    .into(avatar_img);
        } else {
            Picasso.get()
                    .load(R.drawable.person)
                    .into(avatar_img);
        }

        member_name.setText(memberData.getName());

        roleHintText = (TextView) findViewById(R.id.member_role_hint_tv);

        roleNames = new ArrayList<>();
        roleList = new ArrayList<>();

        if (entId > 0) {
            // Names are added in roleList order, so a selected index maps back to the same
            // RoleData.
            roleList = OrgDataManager.getRolesByEntId(entId);
            for (int i = 0; i < roleList.size(); i++) {
                String roleName = roleList.get(i).getName();
                roleNames.add(roleName);
            }
        } else {
            String[] stringAry = getResources().getStringArray(R.array.member_type_array_items);
            for (int i = 0; i < memberTypeIds.length; i++) {
                // For example, entry 0 is stringAry[1], because memberTypeIds[0] is 1.
                String roleName = stringAry[memberTypeIds[i]];
                roleNames.add(roleName);
                // The picker lists roles: one of this name stands for the member type.
                roleList.add(EntRoleData.create(new JSONObject(Collections.singletonMap("name", roleName))));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1015:
                if (resultCode == Activity.RESULT_OK) {
                    // -1 means no index came back; any other value indexes roleNames.
                    int actionId = data.getIntExtra("role_selected_item", -1);
                    if (actionId != -1) {
                        selectedIndex = actionId;
                        roleHintText.setText(roleNames.get(actionId));

                        // Only enterprise roles carry a description, so the description row stays
                        // hidden for member types.
                        if (entId > 0) {
                            findViewById(R.id.member_role_description_ll).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.member_role_description_tv)).setText(roleList.get(selectedIndex).getDescription());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(int taskId, Object object, int errorCode) {
        ToastUtils.dismissProgressDialog(this);
        // The progress dialog is dismissed first on every callback; error code 1 means no network.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        // add member result
        if (taskId == 102) {
            if (object == null) {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            } else {
                ResponseData response = (ResponseData) object;
                if (response.getCode() == 200) {
                    ToastUtils.showToast(R.string.invitation_send);
                    // On success the member object returned by the server is added to the cache
                    // for orgId, then the list is refreshed and the screen closes.
                    MemberManager.getInstance().addMember(orgId, (MemberData) response.getObj());
                    LibMemberActivity.refreshMemberList(this);
                    finish();
                } else {
                    ToastUtils.showToast(response.getErrorMsg());
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.member_role_ll:
                Intent intent = new Intent(this, RoleSelectedActivity.class);
                // The picker gets the roles, in roleNames order, and returns the chosen position as
                // "role_selected_item".
                intent.putParcelableArrayListExtra("role_datas", roleList);
                startActivityForResult(intent, 1015);
                break;
            case R.id.member_role_add_btn:
                if (selectedIndex == -1) {
                    ToastUtils.showToast(R.string.tip_select_a_role);
                    return;
                }
                ToastUtils.showProgressDialog(this, getString(R.string.sending), task);

                // Only one of these is set and the other stays 0. For example, entId 0 with
                // selectedIndex 2 gives member_type 4 and role id "0"; an enterprise role instead
                // gives member_type 0 and that role's id.
                int member_type = 0;
                int custome_role = 0;
                if (entId == 0) {
                    member_type = memberTypeIds[selectedIndex];
                } else {
                    custome_role = roleList.get(selectedIndex).getId();
                }
                memberData.setMemberType(member_type);
                memberData.setLibraryRoleId(custome_role);

                // The role argument is the custom role id when entId is above 0, otherwise the
                // member type; memberData is also passed with both fields already set above.
                task = CloudClient.getInstance().addMember(this, this, orgId, memberData.getEmail(), memberData.getUserId(), entId > 0 ? custome_role : member_type, memberData, entId);
                break;
            default:
                break;
        }
    }
}
