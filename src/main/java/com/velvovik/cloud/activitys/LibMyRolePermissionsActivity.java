/*
 * Shows the current user's role in one library and which of five file permissions that role
 * grants. onCreate loads the library record for the "mount_id" extra into a LibraryMember, binds
 * the views, then resolves a role name and a Permissions object. When entId is 0, the role is
 * looked up by member type in the cached enterprise role list. Otherwise the first non-zero role
 * id is used: -1 means owner with every permission, and any other id is matched against the
 * enterprise roles in the mount database. applyPermissions then turns each flag into a text colour
 * and a shown or hidden icon.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.library.activitys.ToolbarActivity;

import java.util.ArrayList;

public class LibMyRolePermissionsActivity extends ToolbarActivity {
    /**
     * Filled in place by MountDataBaseManager.loadMount in onCreate; every later read comes from
     * this object.
     */
    private LibraryMember libraryData;
    private TextView roleNameView;
    private TextView previewText;
    private TextView downloadText;
    private TextView editorText;
    private TextView delText;
    private TextView linkText;
    private ImageView previewIcon;
    private ImageView downloadIcon;
    private ImageView editorIcon;
    private ImageView delIcon;
    private ImageView linkIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_role);
        setTitle(R.string.lib_setting_role_text);
        // A missing extra yields 0, which is passed to loadMount unchanged.
        int mountId = getIntent().getIntExtra("mount_id", 0);
        libraryData = new LibraryMember();
        MountDataBaseManager.getInstance().loadMount(mountId, libraryData);
        // Views must be bound first, because showRolePermissions writes to roleNameView and to every
        // permission row.
        bindViews();
        showRolePermissions();
    }

    private void showRolePermissions() {
        // Stays empty when no role is resolved, so the role label is cleared rather than keeping
        // its layout text.
        String roleName = "";
        if (libraryData.getEntId() == 0) {
            int memberType = libraryData.getMemberType();
            EntRoleListData roleList = CacheStorage.loadEntRoleList();
            // When the cached list or its entries are missing, applyPermissions is not called and
            // the rows keep whatever state the layout gives them.
            if (roleList != null && roleList.getList() != null) {
                // The name map and the role map below are both keyed by member type; a missing
                // name leaves roleName empty.
                if (roleList.generateRoleMapName().get(memberType) != null)
                    roleName = roleList.generateRoleMapName().get(memberType);
                EntRoleData data = roleList.generateRoleMap().get(memberType);
                applyPermissions(data == null || data.getPropertyData() == null ? createEmptyPermissions() : data.getPropertyData());
            }
        } else {
            // If roleId names a role that is absent from the enterprise list, this freshly
            // constructed object is what gets applied, and roleName stays empty.
            Permissions permissions = new Permissions();
            // -2: no role assigned, -1: library owner, otherwise an enterprise role id
            int roleId = findFirstRoleId();
            if (roleId == -2) {
                permissions = createEmptyPermissions();
            } else {
                if (roleId == -1) {
                    roleName = getString(R.string.lib_setting_owner_text);
                    // The owner gets all five flags set true without any lookup in the role list.
                    permissions.setFileDelete(true);
                    permissions.setFileLink(true);
                    permissions.setFilePreview(true);
                    permissions.setFileRead(true);
                    permissions.setFileWrite(true);
                } else {
                    ArrayList<EntRoleData> list = MountDataBaseManager.getInstance().getEntRoles(libraryData
                            .getEntId());
                    // Linear search by id; the first matching role wins and the loop stops at the
                    // break.
                    for (EntRoleData data : list) {
                        if (roleId == data.getId()) {
                            roleName = data.getName();
                            // A role without property data is shown as granting nothing rather
                            // than passing null to applyPermissions.
                            if (data.getPropertyData() == null) {
                                permissions = createEmptyPermissions();
                            } else {
                                permissions = data.getPropertyData();
                            }
                            break;
                        }
                    }
                }
            }
            applyPermissions(permissions);
        }
        roleNameView.setText(roleName);
    }

    // Returns the first non-zero role id, or -2 when there is none
    private int findFirstRoleId() {
        // Trace: [0, 7, 3] skips the 0 and returns 7; [0, 0] and an empty list both fall through
        // to -2.
        ArrayList<Integer> roleList = libraryData.getRoleIds();
        if (roleList.size() > 0) {
            for (int role : roleList) {
                if (role != 0) {
                    return role;
                }
            }
        }
        return -2;
    }

    private Permissions createEmptyPermissions() {
        // Every flag is set explicitly, so the result never depends on the default field values of
        // Permissions.
        Permissions permissions = new Permissions();
        permissions.setFilePreview(false);
        permissions.setFileRead(false);
        permissions.setFileWrite(false);
        permissions.setFileDelete(false);
        permissions.setFileLink(false);
        return permissions;

    }

    /**
     * Each flag drives one row: preview, read to download, write to editor, delete, link. A
     * granted flag gives color_2 text and a visible icon. A denied one gives color_9 text and
     * hides the icon with GONE, so it takes no space.
     */
    private void applyPermissions(Permissions permissions) {
        if (permissions.getFilePreview()) {
            previewText.setTextColor(getResources().getColor(R.color.color_2));
            previewIcon.setVisibility(View.VISIBLE);
        } else {
            previewText.setTextColor(getResources().getColor(R.color.color_9));
            previewIcon.setVisibility(View.GONE);
        }
        if (permissions.getFileRead()) {
            downloadText.setTextColor(getResources().getColor(R.color.color_2));
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            downloadText.setTextColor(getResources().getColor(R.color.color_9));
            downloadIcon.setVisibility(View.GONE);
        }
        if (permissions.getFileWrite()) {
            editorText.setTextColor(getResources().getColor(R.color.color_2));
            editorIcon.setVisibility(View.VISIBLE);
        } else {
            editorText.setTextColor(getResources().getColor(R.color.color_9));
            editorIcon.setVisibility(View.GONE);
        }
        if (permissions.getFileDelete()) {
            delText.setTextColor(getResources().getColor(R.color.color_2));
            delIcon.setVisibility(View.VISIBLE);
        } else {
            delText.setTextColor(getResources().getColor(R.color.color_9));
            delIcon.setVisibility(View.GONE);
        }
        if (permissions.getFileLink()) {
            linkText.setTextColor(getResources().getColor(R.color.color_2));
            linkIcon.setVisibility(View.VISIBLE);
        } else {
            linkText.setTextColor(getResources().getColor(R.color.color_9));
            linkIcon.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        // Ids come from activity_lib_role, which onCreate sets before calling this; any field left
        // null here would fail on first use in showRolePermissions.
        roleNameView = (TextView) findViewById(R.id.tv_lib_setting_role);
        previewText = (TextView) findViewById(R.id.tv_lib_setting_role_preview);
        downloadText = (TextView) findViewById(R.id.tv_lib_setting_role_download);
        editorText = (TextView) findViewById(R.id.tv_lib_setting_role_editor);
        delText = (TextView) findViewById(R.id.tv_lib_setting_role_del);
        linkText = (TextView) findViewById(R.id.tv_lib_setting_role_link);
        previewIcon = (ImageView) findViewById(R.id.iv_lib_setting_role_preview);
        downloadIcon = (ImageView) findViewById(R.id.iv_lib_setting_role_download);
        editorIcon = (ImageView) findViewById(R.id.iv_lib_setting_role_editor);
        delIcon = (ImageView) findViewById(R.id.iv_lib_setting_role_del);
        linkIcon = (ImageView) findViewById(R.id.iv_lib_setting_role_link);

    }

}
