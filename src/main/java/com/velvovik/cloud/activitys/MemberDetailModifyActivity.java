/*
 * Lets a user edit an enterprise member's phone number, departments and two permission switches,
 * and sends all of them in one update request. onCreate reads the member and enterprise id from
 * the intent and fills the views from that member and the cached department list. It then starts a
 * background load of fresh member info, which binds the switches and records the baseline used for
 * change detection. A department selection comes back through onNewIntent. onCreateOptionsMenu
 * enables Save only when something differs from the baseline, and onResult caches the departments
 * and closes the screen when the update succeeds.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ResponseCallback so that the updateMember call made on Save reports back through
 * onResult.
 */
public class MemberDetailModifyActivity extends ToolbarActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback{
    private ImageView avatarLIV;
    private TextView nameTV;
    private TextView accountTV;
    private TextView departmentTV;
    private EditText phoneEdit ;

    private ImageView departmentArrowIV;
    private RelativeLayout departmentRL;
    private SwitchCompat swchPost;
    private SwitchCompat swchCreate;

    private MemberData memberData;
    private int entId;
    private ArrayList<GroupData> groupDatas;
    /**
     * Stays empty until a department selection arrives; a non-empty value enables Save and is sent
     * with the update.
     */
    private String groupIds = "";
    /**
     * Holds the keys of the switches that are on; originalOpitons is its snapshot taken after
     * loading, and the two are compared to detect changes.
     */
    private ArrayList<String> selectOptions;
    private ArrayList<String> originalOpitons;
    /**
     * phone follows the editor text as typed, untrimmed; oldPhone keeps the loaded value so the
     * menu can tell whether the phone changed.
     */
    private String phone;
    private String oldPhone;

    private AsyncTask saveTask;
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail_modify);

        setTitle(R.string.menu_member_detail_modify);

        memberData = getIntent().getParcelableExtra("member_data");
        entId = getIntent().getIntExtra("ent_id", -1);
        selectOptions = new ArrayList<>();
        originalOpitons = new ArrayList<>();
        // initViews must run first because loadMemberInfo writes into the views it looks up.
        initViews();

        loadMemberInfo();
    }

    private void initViews() {
        avatarLIV = (ImageView) findViewById(R.id.member_avatar);
        nameTV = (TextView) findViewById(R.id.member_name);
        accountTV = (TextView) findViewById(R.id.member_account);
        departmentTV = (TextView) findViewById(R.id.tv_member_detail_department_content);
        departmentRL = (RelativeLayout) findViewById(R.id.rl_member_detail_department);
        phoneEdit = (EditText) findViewById(R.id.member_detail_modify_ent_phone_et);
        departmentArrowIV = (ImageView) findViewById(R.id.member_detail_department_arrow_iv);
        swchCreate = (SwitchCompat) findViewById(R.id.btn_member_info_create);
        swchPost = (SwitchCompat) findViewById(R.id.btn_member_info_post);

        // The text is set before the watcher is attached, so the initial fill neither flags an
        // error nor counts as an edit.
        phoneEdit.setText(memberData.getPhone());
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the length is checked: empty or whitespace-only input clears the error, and
                // any other length than 11 shows the phone tip.
                boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
                boolean isRigth =s.length() == 11;
                if(isEmpty) {
                    phoneEdit.setError(null);
                } else if(!isRigth) {
                    phoneEdit.setError(getString(R.string.yk_member_detail_modify_phone_tip));
                }

                phone = s.toString();
                // Rebuilds the menu so the Save item is enabled again against the new phone.
                MemberDetailModifyActivity.this.supportInvalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void loadMemberInfo(){
        // Both fields start from the same value, so Save stays disabled until the user edits the
        // phone.
        phone = memberData.getPhone();
        oldPhone = memberData.getPhone();
        nameTV.setText(memberData.getName());
        accountTV.setText(memberData.getEmail());
        AvatarLoader.getInstance().loadAvatar((Context) this, (ImageSource) memberData, (View) avatarLIV);

        // Departments are read from a cache keyed by member id; with nothing cached, groupDatas is
        // null and refreshGroupTV shows the no-information text.
        ItemListData itemListData = CacheStorage.loadContactGroups(memberData.getMemberId());
        groupDatas = itemListData == null ? null : itemListData.getItems();

        refreshGroupTV();

        if (canEditDepartment()) {
            departmentArrowIV.setVisibility(View.VISIBLE);
            departmentRL.setEnabled(true);
        } else {
            departmentArrowIV.setVisibility(View.GONE);
            departmentRL.setEnabled(false);
        }
        enableProgress(true);
        loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The result is either a MemberData or null; onPostExecute treats null as a
                // failure to reach the server.
                return CloudApi.getInstance().getMemberInfo(entId, memberData.getMemberId());
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                enableProgress(false);
                if (obj != null) {
                    MemberData response = (MemberData)obj;
                    if (response.getCode() == 200) {
                        // The fresh member replaces the one passed in. After a failed load the
                        // switches are bound from the member passed in instead.
                        memberData = response;
                        bindSwitchButtons();
                    } else {
                        ToastUtils.showTextToast(response.getErrorMsg());
                        bindSwitchButtons();
                    }
                } else {
                    ToastUtils.showResToast(R.string.tip_connect_server_failed);
                    bindSwitchButtons();
                }
            }
        }.execute();
    }

    private void bindSwitchButtons(){
        // setChecked runs before the listener is attached so the initial state does not add to
        // selectOptions; the list is seeded from the member afterwards.
        swchCreate.setChecked(memberData.isEnableCreateOrg());
        swchCreate.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // add does not check for duplicates; removeSelector deletes only the first
                    // matching entry.
                    selectOptions.add("enable_create_org");
                } else {
                    removeSelector("enable_create_org");
                }
                MemberDetailModifyActivity.this.supportInvalidateOptionsMenu();
            }
        });
        swchPost.setChecked(memberData.isEnablePublishNotice());
        swchPost.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    selectOptions.add("enable_publish_notice");
                } else {
                    removeSelector("enable_publish_notice");
                }
                MemberDetailModifyActivity.this.supportInvalidateOptionsMenu();
            }
        });

        if (memberData.isEnableCreateOrg()) {
            selectOptions.add("enable_create_org");
        }

        if (memberData.isEnablePublishNotice()) {
            selectOptions.add("enable_publish_notice");
        }

        // Taken after seeding, so the baseline equals the current state and Save starts disabled.
        // clone gives a separate list, so later toggles do not change the baseline.
        this.originalOpitons = (ArrayList<String>)selectOptions.clone();
    }

    /**
     * Removes only the first entry equal to selector and leaves the list unchanged when there is
     * no match.
     */
    private void removeSelector(String selector) {
        for (int i = 0; i < selectOptions.size(); i++) {
            if (selectOptions.get(i).equals(selector)) {
                selectOptions.remove(i);
                break;
            }
        }
    }

    /**
     * Joins the names with a full-width comma, for example ["Sales", "HR"] gives "Sales，HR".
     */
    private void refreshGroupTV() {
        if (groupDatas != null && groupDatas.size() > 0) {
            String departmentName = "";
            for (int i = 0; i < groupDatas.size(); i++) {
                if(i == groupDatas.size() - 1) {
                    departmentName += groupDatas.get(i).getName();
                } else {
                    departmentName += groupDatas.get(i).getName() + "，";
                }

            }
            departmentTV.setText(departmentName);
        } else {
            departmentTV.setText(R.string.tip_no_information);
        }
        // The listener is attached even without edit permission; in that case departmentRL was
        // disabled, so it receives no clicks.
        departmentRL.setOnClickListener(this);
    }

    private boolean canEditDepartment() {
        // permission 0 of the enterprise allows editing departments
        if (MountDataBaseManager.getInstance().getEntById(entId).getPermission().getManageGroupIds().contains(0)) {
            return true;
        }
        return false;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The department selection arrives as a new intent to this instance. ids must be present,
        // since its length is read below.
        int[] ids = intent.getIntArrayExtra("groupids");
        groupDatas = intent.getParcelableArrayListExtra("group_datas");
        refreshGroupTV();

        String newGroupIds = "";
        // Joins the ids with commas, for example {3, 7, 12} gives "3,7,12". An empty array leaves
        // groupIds empty.
        for (int i = 0; i < ids.length; i++) {
            if(i == ids.length - 1) {
                newGroupIds += ids[i];
            } else {
                newGroupIds += ids[i] + ",";
            }

        }
        groupIds = newGroupIds;

        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yk_menu_member_detail_modify, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_save);

        // Both lists are sorted before joining, so only the set of keys matters. For example,
        // turning the create switch off and on again leaves both strings as "enable_create_org".
        String[] oldOptions = new String[originalOpitons.size()];
        oldOptions = originalOpitons.toArray(oldOptions);
        Arrays.sort(oldOptions);
        String[] optins = new String[selectOptions.size()];
        optins = selectOptions.toArray(optins);
        Arrays.sort(optins);

        String oString = TextFormatter.join(oldOptions, ",");
        String nString = TextFormatter.join(optins, ",");

        // Save is enabled when a department selection was received, when the set of switch keys
        // differs, or when the phone text differs from the loaded one.
        boolean enable = ((!groupIds.isEmpty()) || (!oString.equals(nString))) || (!oldPhone.equals(phone));
        menuItem.setEnabled(enable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            // Accepts a phone of exactly 11 characters or an empty one; anything else shows the
            // tip in a dialog and sends nothing.
            if (phone.length() == 11 || TextUtils.isEmpty(phone)) {
                boolean enablePublishNotice = swchPost.isChecked();
                boolean enableCreateOrg = swchCreate.isChecked();
                String strMemberId = "" + memberData.getMemberId();
                // The switch states are sent as 1 or 0, groupIds may be empty, and the reply is
                // delivered to onResult.
                saveTask = CloudApi.getInstance().updateMember(entId, strMemberId, groupIds, enablePublishNotice?1:0, enableCreateOrg?1:0, phone, this);
                if (saveTask != null) {
                    ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), saveTask);
                }
            } else {
                DialogBuilder.from(this).setMessage(R.string.yk_member_detail_modify_phone_tip).setPositiveListener((DialogBuilder.OnDialogClickListener) null).create().show();
            }
        }
        // Every menu item, Save included, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_member_detail_department) {
            Intent intent = new Intent(this, DepartmentSelectActivity.class);
            intent.putExtra("ent_id", entId);
            intent.putExtra("check_mode", 5);
            // Passes the current departments, which may be null if none were cached.
            intent.putExtra("group_datas", groupDatas);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any pending load or save so that their callbacks do not act on a destroyed
        // activity.
        if (saveTask != null) {
            saveTask.cancel(true);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResult(int requestCode, Object obj, int errorType) {
        // The loading dialog is dismissed first for every reply, including the network error case.
        ToastUtils.dismissLoadingDialog(this);
        // An errorType of 1 shows the network-unavailable message and skips the response checks.
        if (errorType == 1) {
            ToastUtils.showResToast(R.string.tip_net_is_not_available);
            return;
        }

        if (requestCode == 165) {
            if (obj != null) {
                ResponseData response = (ResponseData)obj;
                if (response.getCode() == 200) {
                    // Stores the departments under the member id so that the cache read in
                    // loadMemberInfo shows them next time. If no new selection was made, this
                    // writes back the list that was loaded from the cache.
                    CacheStorage.saveContactGroups(ItemListData.fromList(groupDatas), memberData.getMemberId());
                    // RESULT_OK is set only when the server returns code 200, after which the
                    // screen closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showTextToast(response.getErrorMsg());
                }
            } else {
                ToastUtils.showResToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
