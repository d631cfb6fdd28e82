/*
 * Lets a user edit the permission strings that one member or one group holds on a folder, and
 * sends the result to the server. onCreate reads the member or group, the file and the full
 * permission list from the intent. It also snapshots the starting permissions and decides whether
 * the current user may edit. initSwitches shows the permissions as six switches whose listeners
 * keep the permissions list in step, and some switches force others on. Each toggle refreshes the
 * menu, whose OK item is enabled only when the sorted list differs from the snapshot. OK posts the
 * list, and onResult either saves it locally and closes, or restores the snapshot.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 文件夹权限
 */
public class FolderPermissionsActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {

    /**
     * Header views are bound in initSwitches, so they stay null until onCreate has run it.
     */
    ImageView avatarView;
    TextView nameView;
    TextView descriptionView;
    TextView tipView;

    /**
     * Each switch mirrors one permission string: preview to file_preview, download to file_read,
     * upload to file_upload, editor to file_write, delete to file_delete and link to file_link.
     */
    SwitchCompat previewSwitch;
    SwitchCompat downloadSwitch;
    SwitchCompat uploadSwitch;
    SwitchCompat editorSwitch;
    SwitchCompat deleteSwitch;
    SwitchCompat linkSwitch;

    private MemberData memberData;//成员信息
    private FileItem2 fileData;//文件信息
    /**
     * Edited in place by the switch listeners and sent unchanged when OK is pressed.
     */
    private ArrayList<String> permissions;//所选成员的权限列表
    private ArrayList<String> originalPermissions;//原权限
    private PermissionListData permissionData;//完整的成员权限列表
    private boolean isGroup; //是否是分组
    private GroupData groupData;//所选分组信息
    private boolean canEdit;// 是否可以编辑
    private LibraryMember folderInfo;
    private AsyncTask requestTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_permissions);

        setTitle(R.string.permissions_setting);

        // The presence of the group_data extra alone selects group mode; otherwise member_data has
        // to be present, because the permissions are read from whichever object was loaded.
        isGroup = getIntent().hasExtra("group_data");
        if (isGroup) {
            groupData = getIntent().getParcelableExtra("group_data");
        } else {
            memberData = getIntent().getParcelableExtra("member_data");
        }

        fileData = getIntent().getParcelableExtra("filedata");
        permissionData = getIntent().getParcelableExtra("permission_data");

        permissions = isGroup ? groupData.getPermissions() : memberData.getPermissions();
        // A missing list is treated as no permissions, so every switch starts unchecked.
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }

        // Copy taken before any listener can run, so later toggles change only permissions; the
        // menu compares against this copy and resetPermissions restores the switches from it.
        originalPermissions = (ArrayList<String>) permissions.clone();
        // The mount record supplies the role and owner id that canEditPermissions checks, so it
        // has to be loaded before canEdit is computed.
        folderInfo = MountDataBaseManager.getInstance().getMountById(fileData.getMountId());
        canEdit = canEditPermissions();
        supportInvalidateOptionsMenu();//触发onCreateOptionsMenu 查询是否可点击"OK"按钮

        initSwitches();
    }

    /**
     * 初始化权限开关！
     */
    private void initSwitches() {
        avatarView = (ImageView) findViewById(R.id.permission_avatar_iv);
        nameView = (TextView) findViewById(R.id.permission_name_tv);
        descriptionView = (TextView) findViewById(R.id.permission_description_tv);
        tipView = (TextView) findViewById(R.id.permission_tip_tv);

        previewSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_preview);
        downloadSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_download);
        uploadSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_upload);
        editorSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_editor);
        deleteSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_del);
        linkSwitch = (SwitchCompat) findViewById(R.id.btn_setting_permission_link);

        // Groups show their code, a fixed department icon and an empty description; members show
        // their avatar, name and email.
        if (isGroup) {
            nameView.setText(groupData.getGroupCode());
            avatarView.setImageResource(R.drawable.department_head_icon);
            descriptionView.setText("");
        } else {
            AvatarLoader.getInstance().loadAvatar(this, memberData, avatarView);
            nameView.setText(memberData.getName());
            descriptionView.setText(memberData.getEmail());
        }

        // Checks are set before the listeners below are attached, so loading the initial state
        // fires no listener and leaves permissions unchanged.
        setPermissionChecks(permissions);

        updateSwitchEnabled(permissions);

        if (canEdit) {
            // When editable, the tip appears only for a file_sync holder, whose switches
            // updateSwitchEnabled has just locked; when not editable, the tip shows the
            // owner-or-manager text instead.
            tipView.setVisibility(permissions.contains("file_sync") ? View.VISIBLE : View.GONE);
        } else {
            tipView.setText(R.string.tip_only_owner_or_manager_can_edit);
        }

        // Each listener adds its string when switched on and removes it when switched off, then
        // refreshes the menu so the OK state is recomputed.
        previewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_preview");
                } else {
                    removePermission("file_preview");
                }

                supportInvalidateOptionsMenu();
            }
        });

        uploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_upload");
                } else {
                    removePermission("file_upload");
                }

                supportInvalidateOptionsMenu();
            }
        });

        downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_read");
                } else {
                    removePermission("file_read");
                }

                // Turning download on forces preview on and locks it. Turning download off unlocks
                // preview only while link is off, because link also requires preview.
                if (on) {
                    previewSwitch.setChecked(true);
                    previewSwitch.setEnabled(false);
                } else {
                    if (!linkSwitch.isChecked()) {
                        previewSwitch.setEnabled(true);
                    }
                }

                supportInvalidateOptionsMenu();
            }
        });

        editorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_write");
                } else {
                    removePermission("file_write");
                }

                // Editing implies download and upload. setChecked fires their listeners only when
                // the state actually changes, so from an empty list, switching editor on yields
                // file_write, file_read, file_preview, file_upload in that order, with download,
                // upload and preview locked. Switching editor off unlocks download and upload but
                // leaves them checked, so their strings stay in the list.
                if (on) {
                    downloadSwitch.setChecked(true);
                    downloadSwitch.setEnabled(false);

                    uploadSwitch.setChecked(true);
                    uploadSwitch.setEnabled(false);
                } else {
                    downloadSwitch.setEnabled(true);
                    uploadSwitch.setEnabled(true);
                }

                supportInvalidateOptionsMenu();
            }
        });

        deleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_delete");
                } else {
                    removePermission("file_delete");
                }

                supportInvalidateOptionsMenu();
            }
        });

        linkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (on) {
                    permissions.add("file_link");
                } else {
                    removePermission("file_link");
                }

                // Mirrors the download rule: link forces preview on, and preview is unlocked again
                // only if download is also off.
                if (on) {
                    previewSwitch.setChecked(true);

                    previewSwitch.setEnabled(false);
                } else {
                    if (!downloadSwitch.isChecked()) {
                        previewSwitch.setEnabled(true);
                    }
                }

                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * 是否有编辑权限
     */
    private boolean canEditPermissions() {
        int memberId = CloudApi.getInstance().getMemberId();

        // Edit rights are granted when the user's member type on the mount equals the ordinal of
        // SUPER_MANAGER or MANAGER, or when the current member id is the mount's owner id.
        return folderInfo.getMemberType() == LibraryMember.MemberRole.SUPER_MANAGER.ordinal()
                || folderInfo.getMemberType() == LibraryMember.MemberRole.MANAGER.ordinal()
                || folderInfo.getOwnerMemberId() == memberId;
    }

    /**
     * 添加权限列表
     */
    public void setPermissionChecks(ArrayList<String> permissions) {
        // Also used by resetPermissions. Once the listeners are attached, each check that changes
        // also runs its listener, which updates the permissions field rather than the list passed
        // in.
        previewSwitch.setChecked(permissions.contains("file_preview"));
        downloadSwitch.setChecked(permissions.contains("file_read"));
        uploadSwitch.setChecked(permissions.contains("file_upload"));
        editorSwitch.setChecked(permissions.contains("file_write"));
        deleteSwitch.setChecked(permissions.contains("file_delete"));
        linkSwitch.setChecked(permissions.contains("file_link"));
    }

    /**
     * 更新权限处理
     */
    private void updateSwitchEnabled(ArrayList<String> permissions) {
        // Only the first matching rule applies. file_sync locks every switch except link;
        // file_write locks preview, download and upload; file_read or file_link locks only
        // preview. For example, [file_read, file_write] takes the file_write branch. This method
        // only disables switches and never enables one.
        if (canEdit) {
            if (permissions.contains("file_sync")) {
                previewSwitch.setEnabled(false);
                downloadSwitch.setEnabled(false);
                uploadSwitch.setEnabled(false);
                editorSwitch.setEnabled(false);
                deleteSwitch.setEnabled(false);
            } else if (permissions.contains("file_write")) {
                previewSwitch.setEnabled(false);
                downloadSwitch.setEnabled(false);
                uploadSwitch.setEnabled(false);
            } else if (permissions.contains("file_read")) {
                previewSwitch.setEnabled(false);
            } else if (permissions.contains("file_link")) {
                previewSwitch.setEnabled(false);
            }
        } else {
            // Users without edit rights get every switch locked, and onCreateOptionsMenu inflates
            // no OK item for them.
            previewSwitch.setEnabled(false);
            downloadSwitch.setEnabled(false);
            uploadSwitch.setEnabled(false);
            editorSwitch.setEnabled(false);
            deleteSwitch.setEnabled(false);
            linkSwitch.setEnabled(false);
        }
    }

    /**
     * 删除权限
     */
    private void removePermission(String permission) {

        // Removes only the first equal entry, and does nothing when the string is absent.
        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).equals(permission)) {
                permissions.remove(i);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (canEdit) {
            getMenuInflater().inflate(R.menu.menu_folder_permission, menu);
            MenuItem item = menu.findItem(R.id.btn_menu_ok);

            // Both lists are sorted before joining, so order does not matter. Original [file_read,
            // file_preview] and current [file_preview, file_read] both join to
            // "file_preview,file_read", which leaves OK disabled.
            String[] previousPermission = new String[originalPermissions.size()];
            previousPermission = originalPermissions.toArray(previousPermission);
            Arrays.sort(previousPermission);

            String[] currentPermission = new String[permissions.size()];
            currentPermission = permissions.toArray(currentPermission);
            Arrays.sort(currentPermission);

            item.setEnabled(!TextFormatter.join(previousPermission, ",").equals(TextFormatter.join(currentPermission, ",")));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_ok) {
            //点击OK按钮 处理执行事件
            Gson gson = new Gson();
            // The target id becomes the only key of the map, so Gson writes one object whose key
            // is that id as text and whose value is the list, such as
            // {"12":["file_read","file_preview"]}.
            HashMap<Object, ArrayList<String>> permissionMap = new HashMap<>();
            permissionMap.put(isGroup ? groupData.getId() : memberData.getMemberId(), permissions);
            //提示加载权限ing
            requestTask = CloudApi.getInstance().setFilePermission(this, fileData.getMountId(), fileData.getFullPath(), gson.toJson(permissionMap), isGroup);
            // The dialog is shown only when a task was started; onResult dismisses it whatever the
            // outcome.
            if (requestTask != null) {
                ToastUtils.showProgressDialog(this, getString(R.string.lib_setting_dialog_loading), requestTask);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResult(int requestId, Object data, int errorType) {
        // The dialog is dismissed before any branch, so it closes on errors as well as on success.
        // errorType 1 is reported as no network, and nothing else changes.
        ToastUtils.dismissProgressDialog(this);
        if (errorType == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        switch (requestId) {
            // Only request id 154 is handled; any other id leaves the screen as it is.
            case 154:
                if (data != null) {
                    ResponseData responseData = (ResponseData) data;
                    // On code 200 the full permission list is updated for this member or group,
                    // and its JSON is saved under the mount and path before RESULT_OK is set and
                    // the screen closes.
                    if (responseData.getCode() == 200) {
                        if (isGroup) {
                            permissionData.setGroupPermissions(groupData.getId(), permissions);
                            MountDataBaseManager.getInstance().saveGroupFolderPermission(fileData.getMountId(), fileData.getFullPath(), permissionData.getGroupsJson());
                        } else {
                            permissionData.setMemberPermissions(memberData.getMemberId(), permissions);
                            MountDataBaseManager.getInstance().saveMemberFolderPermission(fileData.getMountId(), fileData.getFullPath(), permissionData.getPermissionsJson());
                        }
                        setResult(Activity.RESULT_OK);
                        finish();
                        ToastUtils.showToast(R.string.contact_modify_successful_toast);
                    } else {
                        ToastUtils.showTextToast(responseData.getErrorMsg());
                        // A rejected or failed request puts the switches back to the snapshot.
                        resetPermissions();
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                    resetPermissions();
                }
                break;
        }
    }

    /**
     * 重置权限池！
     */
    private void resetPermissions() {
        // setPermissionChecks fires the listener of every switch whose state differs from the
        // snapshot, and those listeners add or remove strings in permissions. updateSwitchEnabled
        // then locks switches again for the restored set.
        setPermissionChecks(originalPermissions);
        updateSwitchEnabled(originalPermissions);
    }
}
