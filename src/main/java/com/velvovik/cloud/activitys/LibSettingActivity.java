/*
 * Shows and edits the settings of one mounted library, identified by the "mount_id" intent extra.
 * Data moves from the local mount store into libData, and the refresh methods copy it out to the
 * rows. fetchLibrary and the role task pull fresh data from the server, save it to the store and
 * repaint through reloadLibrary. refreshPermissions picks between a delete and a quit action in
 * canDelete, and onClick starts the delete, quit or shortcut requests, whose replies come back
 * through onResult. A broadcast receiver, registered in onCreate and removed in onDestroy,
 * triggers a refetch, and finish tells the library list to refresh.
 */
package com.velvovik.cloud.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.LibLogoData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.OperationResult;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Implements ResponseCallback so that this activity itself gets the replies to the delete, quit
 * and shortcut requests onClick sends with it as callback.
 */
public class LibSettingActivity extends ToolbarActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback {

    /**
     * Non-null only between registerRefreshReceiver and unregisterRefreshReceiver.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * The current library snapshot. loadLibrary, reloadLibrary, fetchLibrary and the role task
     * each replace it with a new object, so every refresh method reads whichever object was
     * assigned last.
     */
    private LibraryMember libData;

    private ImageView picView;
    private TextView nameView;
    private TextView spaceView;
    private TextView topView;
    private TextView memberView;
    private TextView ownerView;
    private TextView exitView;
    private TextView roleView;

    private LinearLayout picLayout;
    private LinearLayout nameLayout;
    private LinearLayout memberLayout;
    private LinearLayout spaceLayout;
    private LinearLayout roleLayout;
    private LinearLayout roleRowLayout;
    private RelativeLayout exitLayout;
    private RelativeLayout topLayout;
    private LinearLayout ownerLayout;

    /**
     * Read from the "mount_id" extra in loadLibrary, defaulting to 0 when the extra is absent;
     * every store lookup and server request on this screen keys on it.
     */
    private int mountId;
    /**
     * Parallel lists: index i in logoUrls and logoValues come from the same logo entry, and
     * onActivityResult maps the index returned by LibIconActivity back into logoUrls.
     */
    private ArrayList<String> logoUrls;
    private ArrayList<String> logoValues;
    /**
     * Copied from libData, sent to the icon and name editors, and used to purge the local mounts
     * after a delete or quit.
     */
    private int orgId;
    private String libName;
    private String logoUrl;
    private Permissions libProperty;

    /**
     * Stays false unless the library has properties whose getEntOrg is true; it gates the picture
     * and name rows.
     */
    private boolean canEdit;
    /**
     * Set in refreshPermissions; true makes the exit row delete the library, false makes it quit.
     */
    private boolean canDelete;
    /**
     * Picks the label of the top row and whether tapping it removes or adds the shortcut; it is
     * only set in loadLibrary.
     */
    private boolean isOnTop;

    /**
     * Handles of requests that may still be running, kept so that onDestroy can cancel each one.
     */
    private AsyncTask detailTask;
    private AsyncTask exitTask;
    private AsyncTask topTask;
    private AsyncTask topCancelTask;
    private AsyncTask roleTask;

    private ImageView picArrow;
    private ImageView nameArrow;
    private ImageView spaceArrow;
    private ImageView ownerArrow;
    /**
     * Starts true and is only ever set true again, so finish always sends the list refresh
     * broadcast.
     */
    private boolean needsRefresh = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_detail_layout);
        bindViews();
        // loadLibrary is posted 50 ms after onCreate rather than called directly, so
        // bindViews has already bound every view it touches. Click listeners are attached
        // only inside it, so no click can reach onClick before libData and mountId are set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLibrary();
            }
        }, 50);
        // The receiver stays registered until onDestroy, so refresh broadcasts are also handled
        // while a screen opened from here is on top.
        registerRefreshReceiver();
    }

    /**
     * Looks up every view once; the exit row starts hidden and only refreshPermissions can show
     * it.
     */
    private void bindViews() {
        picView = (ImageView) findViewById(R.id.iv_lib_setting_pic);
        nameView = (TextView) findViewById(R.id.tv_lib_setting_name);
        spaceView = (TextView) findViewById(R.id.tv_lib_setting_space);
        picLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_pic);
        nameLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_name);
        exitLayout = (RelativeLayout) findViewById(R.id.rl_lib_setting_exit);
        topLayout = (RelativeLayout) findViewById(R.id.rl_lib_setting_top);
        topView = (TextView) findViewById(R.id.tv_lib_setting_top);
        roleLayout = (LinearLayout) findViewById(R.id.lib_setting_role_ll);
        roleView = (TextView) findViewById(R.id.tv_lib_setting_role);
        memberLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_member);
        spaceLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_space);
        memberView = (TextView) findViewById(R.id.tv_lib_setting_member);
        ownerView = (TextView) findViewById(R.id.tv_lib_setting_owner);
        roleRowLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_role);
        ownerLayout = (LinearLayout) findViewById(R.id.ll_lib_setting_owner);
        exitView = (TextView) findViewById(R.id.tv_lib_setting_exit);
        picArrow = (ImageView) findViewById(R.id.iv_lib_setting_pic_arrow);
        nameArrow = (ImageView) findViewById(R.id.iv_lib_setting_name_arrow);
        spaceArrow = (ImageView) findViewById(R.id.iv_lib_setting_space_arrow);
        ownerArrow = (ImageView) findViewById(R.id.iv_lib_setting_owner_arrow);
        exitLayout.setVisibility(View.GONE);
    }

    /**
     * Fills libData from the local store, paints every row from it and wires the click listeners,
     * then refreshes from the server. When entId is 0 and no role list is cached, it fetches
     * library info and roles together; otherwise it calls fetchLibrary.
     */
    private void loadLibrary() {
        Intent intent = getIntent();
        mountId = intent.getIntExtra("mount_id", 0);
        // Read before libData is loaded and never updated later, so the top row keeps the label
        // chosen here until the activity ends.
        isOnTop = MountDataBaseManager.getInstance().isMountInShortCuts(mountId);
        libData = new LibraryMember();
        // loadMount fills the object it is passed; a fresh LibraryMember is created first so that
        // no field from an earlier snapshot stays behind.
        MountDataBaseManager.getInstance().loadMount(mountId, libData);
        orgId = libData.getOrgId();
        libProperty = libData.getProperties();
        libName = libData.getLibraryName();
        if (libProperty != null) {
            canEdit = libProperty.getEntOrg();
        }

        logoUrls = new ArrayList<>();
        logoValues = new ArrayList<>();
        // Logos come from the cache when it is present. Otherwise initLibraryLogos runs in the
        // background and onPostExecute reads the cache again, appending to the same lists; if the
        // cache is still null then, both lists stay empty.
        LibLogoListData logoListData = CacheStorage.loadLogos();
        if (logoListData != null) {
            for (LibLogoData logoData : logoListData.getList()) {
                logoUrls.add(logoData.getUrl());
                logoValues.add(logoData.getValue());
            }
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        CloudApi.getInstance().initLibraryLogos();
                    } catch (ServerException ephttpException) {
                        ephttpException.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread, so this appending cannot interleave with onClick
                    // reading the lists for LibIconActivity; a tap before this point sends empty
                    // lists.
                    LibLogoListData loaded = CacheStorage.loadLogos();
                    if (loaded != null) {
                        for (LibLogoData logoData : loaded.getList()) {
                            logoUrls.add(logoData.getUrl());
                            logoValues.add(logoData.getValue());
                        }
                    }
                }
            }.execute();
        }

        if (isOnTop) {
            topView.setText(R.string.lib_setting_to_top_cancel);
        } else {
            topView.setText(R.string.lib_setting_to_top);
        }

        logoUrl = libData.getOrgLogoUrl();
        AvatarLoader.getInstance().loadAvatarByType(this, ImageSource.AvatarType.LIBRARY, logoUrl, picView);

        refreshTitle();
        refreshSpace();
        refreshMemberCount();
        refreshRoleName();

        // Editing follows canEdit, while the space row is always disabled and shows no arrow.
        picLayout.setEnabled(canEdit);
        nameLayout.setEnabled(canEdit);
        picArrow.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        nameArrow.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        spaceLayout.setEnabled(false);
        spaceArrow.setVisibility(View.GONE);

        picLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        topLayout.setOnClickListener(this);
        roleLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        spaceLayout.setOnClickListener(this);

        // Uses the stored libData and the cached role list as they are now; the role task and
        // fetchLibrary may later replace libData.
        refreshPermissions();

        // Role-based permissions apply only when entId is 0 and need the cached role list, so when
        // that list is missing the role task loads it before permissions are worked out again.
        if (libData.getEntId() == 0) {
            EntRoleListData roleListData = CacheStorage.loadEntRoleList();
            if (roleListData == null) {
                enableProgress(true);
                // Roles are not cached yet: load library info and the role list first
                roleTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        // A null or non-200 info reply is ignored and the role list is still
                        // requested; only the roles result decides success below.
                        LibraryMember member = CloudApi.getInstance().getLibraryInfo(mountId, 0);
                        if (member != null && member.getCode() == 200) {
                            MountDataBaseManager.getInstance().saveMount(member);
                            libData = member;
                        }
                        return CloudApi.getInstance().getRoles(0);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        enableProgress(false);
                        // On a 200 role list the screen is rebuilt from the store and permissions
                        // are worked out again. A null result shows the connection toast, and any
                        // other code shows the server's message.
                        if (result != null) {
                            EntRoleListData listData = (EntRoleListData) result;
                            if (listData.getCode() == 200) {
                                reloadLibrary();
                                refreshPermissions();
                                needsRefresh = true;
                            } else {
                                ToastUtils.showError(listData.getErrorMsg());
                            }
                        } else {
                            ToastUtils.showToast(R.string.tip_connect_server_failed);
                        }
                    }
                }.execute();
            } else {
                fetchLibrary();
            }

        } else {
            fetchLibrary();
        }
    }

    private void refreshTitle() {
        setTitle(libName);
        nameView.setText(libName);
    }

    /**
     * When entId is positive the org size fields are shown, otherwise the plain ones, and a total
     * of -1 shows as unlimited. For example, a use of 512 and a total of 1024 are each passed
     * through formatSize and placed into format_org_usage, which both branches share.
     */
    private void refreshSpace() {
        if (libData.getEntId() > 0) {
            spaceView.setText(libData.getSizeOrgTotal() == -1 ? getString(R.string.no_limited) : String.format(getString(R.string.format_org_usage), TextFormatter.formatSize(this, libData.getSizeOrgUse()), TextFormatter.formatSize(this, libData.getSizeOrgTotal())));
        } else {
            spaceView.setText(libData.getSizeTotal() == -1 ? getString(R.string.no_limited) : String.format(getString(R.string.format_org_usage), TextFormatter.formatSize(this, libData.getSizeUse()), TextFormatter.formatSize(this, libData.getSizeTotal())));
        }
    }

    /**
     * When entId is 0, the member type is looked up in the cached role map. orgDelete sets delete,
     * then orgQuit overrides it with quit, so a role granting both ends with canDelete false and
     * the quit label. The exit row shows if either flag is granted. With no cache or no matching
     * role nothing changes, so canDelete and the row keep their earlier state.
     */
    private void refreshPermissions() {
        if (libData.getEntId() == 0) {
            EntRoleListData roleListData = CacheStorage.loadEntRoleList();
            if (roleListData != null && roleListData.getList() != null) {
                EntRoleData entRoleData = roleListData.generateRoleMap().get(libData.getMemberType());

                if (entRoleData != null) {
                    if (entRoleData.getPropertyData().getOrgDelete()) {
                        exitView.setText(R.string.delete_lib);
                        canDelete = true;
                    }
                    if (entRoleData.getPropertyData().getOrgQuit()) {
                        exitView.setText(R.string.quit_lib);
                        canDelete = false;
                    }
                    if (entRoleData.getPropertyData().getOrgQuit() || entRoleData.getPropertyData().getOrgDelete()) {
                        exitLayout.setVisibility(View.VISIBLE);
                    }

                }
            }

        } else {
            // Otherwise the current member may delete only as owner. An owner id of 0 or below
            // means no owner is known, and in every non-owner case the exit row is hidden, so no
            // quit option is offered here.
            int ownerId = libData.getOwnerMemberId();
            if (ownerId > 0) {
                if (ownerId == CloudApi.getInstance().getMemberId()) {
                    canDelete = true;
                    ownerLayout.setVisibility(View.VISIBLE);
                    ownerArrow.setVisibility(View.GONE);
                } else {
                    canDelete = false;
                    ownerLayout.setVisibility(View.GONE);
                }

                // Shows the signed-in member's name; the row is visible only in the branch where
                // that member is the owner.
                ownerView.setText(CloudApi.getInstance().getMemberName());

            } else {
                ownerLayout.setVisibility(View.GONE);
                canDelete = false;
            }

            if (canDelete) {
                exitView.setText(R.string.delete_lib);
            } else {
                exitView.setText(R.string.quit_lib);
            }
            exitLayout.setVisibility(canDelete ? View.VISIBLE : View.GONE);

        }

        // Attached on each call, replacing the earlier listener with the same one.
        exitLayout.setOnClickListener(this);
    }

    /**
     * Requests library info with its own anonymous callback instead of the activity's onResult.
     * statusCode 1 shows the no-network toast and stops there. A 200 reply is saved to the store,
     * and reloadLibrary repaints the rows from it; permissions are not worked out again here.
     */
    private void fetchLibrary() {
        enableProgress(true);
        detailTask = CloudApi.getInstance().getLibraryInfoAsync(mountId, 0, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int id, Object response, int statusCode) {
                enableProgress(false);
                if (statusCode == 1) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                    return;
                }
                // library details response
                if (id == 164) {
                    // Replies with any other id are ignored; a null response gets the
                    // connection-failed toast.
                    if (response != null) {
                        LibraryMember member = (LibraryMember) response;
                        if (member.getCode() == 200) {
                            MountDataBaseManager.getInstance().saveMount(member);
                            libData = member;
                            reloadLibrary();
                            needsRefresh = true;
                        } else {
                            ToastUtils.showError(member.getErrorMsg());
                        }

                    } else {
                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                    }
                }

            }
        });
    }

    /**
     * When entId is 0 only the member count is shown. Otherwise the member and group strings are
     * joined by a full-width comma; for example, 5 members and 2 groups give the formatted text
     * for 5, then "，", then the formatted text for 2.
     */
    private void refreshMemberCount() {

        int memberCount = libData.getMemberCount();
        int groupCount = libData.getGroupCount();

        String texts = "";
        if (libData.getEntId() == 0)
            texts = String.format(getResources().getString(R.string.library_child_member_count), memberCount);
        else {
            texts =
                    String.format(getString(R.string.library_child_member_count), memberCount)
                            + "，" + String.format(getString(R.string.library_child_group_count), groupCount);
        }
        memberView.setText(texts);
    }

    /**
     * Runs whenever the activity ends through finish, including the default back press and the
     * shortcut replies in onResult.
     */
    @Override
    public void finish() {
        super.finish();
        if (needsRefresh) {
            LibraryFragment.sendRefreshBroadcast(this, true);
        }
    }

    /**
     * When entId is 0, the name comes from the cached role-name map keyed by member type and stays
     * blank when it is unknown. Otherwise roleIds is checked against the store's role-name map;
     * for example, [0, 7, 9] shows the name for 7, and an id missing from the map shows empty
     * text.
     */
    private void refreshRoleName() {

        String texts = "";
        if (libData.getEntId() == 0) {
            int roleId = libData.getMemberType();
            EntRoleListData roleListData = CacheStorage.loadEntRoleList();
            if (roleListData != null && roleListData.getList() != null) {
                if (roleListData.generateRoleMapName().get(roleId) != null) {
                    texts = roleListData.generateRoleMapName().get(roleId);
                }
            }
        } else {
            SparseArray<String> roleArrays = MountDataBaseManager.getInstance().getRoleNameMap(
                    libData.getEntId(), this);
            ArrayList<Integer> roleIds = libData.getRoleIds();
            if (roleIds.size() > 0) {
                // show the first non-zero role
                for (int id : roleIds) {
                    if (id == 0) continue;
                    texts = roleArrays.get(id);
                    break;
                }
            }
        }

        roleView.setText(texts);
    }

    /**
     * Rebuilds libData from the store and repaints the title, space, members and role. It leaves
     * permissions, the logo, canEdit and the top row as they are, so a caller that needs
     * permissions calls refreshPermissions itself, as the role task does.
     */
    private void reloadLibrary() {
        libData = new LibraryMember();
        MountDataBaseManager.getInstance().loadMount(mountId, libData);
        orgId = libData.getOrgId();
        libName = libData.getLibraryName();

        refreshTitle();
        refreshSpace();
        refreshMemberCount();
        refreshRoleName();
    }


    /**
     * Handles replies to the requests onClick starts with this activity as callback. The loading
     * dialog is dismissed first. statusCode 1 shows a no-network toast, after which the id
     * branches still run.
     */
    @Override
    public void onResult(int id, Object response, int statusCode) {
        ToastUtils.dismissDialog(LibSettingActivity.this);

        if (statusCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        }
        // 87 / 107: library deleted or quit
        if (id == 87 || id == 107) {
            ToastUtils.dismissDialog(LibSettingActivity.this);
            if (response != null) {
                OperationResult result = (OperationResult) response;
                if (result.getCode() == 200) {

                    // If the library was a shortcut, it is removed locally through the mount found
                    // for the org id that getRequestCode returns.
                    if (isOnTop) {
                        ShortCutsData data = new ShortCutsData();
                        int orgIdDel = result.getRequestCode();
                        int deletedMountId = MountDataBaseManager.getInstance().getMountByOrgId(orgIdDel).getMountId();
                        data.setValue(deletedMountId);
                        MountDataBaseManager.getInstance().removeShortCut(data);
                    }
                    MountDataBaseManager.getInstance().deleteMountsByOrgId(orgId);     // 这里要删除DB
                    LibraryFragment.sendRefreshBroadcast(LibSettingActivity.this, true);
                    // CLEAR_TOP goes back to an existing MainViewActivity and drops this screen
                    // from the stack, as the library's mounts were just deleted locally.
                    Intent intent = new Intent(this, MainViewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    ToastUtils.showError(result.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }

        } else if (id == 130) {

            // On 200 the returned shortcut is stored locally, the list is told to refresh, and the
            // screen closes; finish then sends a second refresh broadcast because needsRefresh is
            // true.
            if (response != null) {
                ShortCutsData shortCutsData = (ShortCutsData) response;
                if (shortCutsData.getCode() == 200) {
                    MountDataBaseManager.getInstance().addShortCut(shortCutsData);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    ToastUtils.showToast(R.string.lib_setting_to_top_toast);
                    finish();
                } else {
                    ToastUtils.showError(shortCutsData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }

        } else if (id == 131) {
            // Works like the 130 branch, but removes the returned shortcut instead of adding it.
            if (response != null) {
                ShortCutsData shortCutsData = (ShortCutsData) response;
                if (shortCutsData.getCode() == 200) {
                    MountDataBaseManager.getInstance().removeShortCut(shortCutsData);
                    LibraryFragment.sendRefreshBroadcast(this, true);
                    ToastUtils.showToast(R.string.lib_setting_to_top_cancel_toast);
                    finish();
                } else {
                    ToastUtils.showError(shortCutsData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }

        }

    }

    /**
     * Cancels each request handle that was set, and a cancelled AsyncTask skips onPostExecute. The
     * logo task in loadLibrary keeps no handle, so it is not cancelled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exitTask != null) {
            exitTask.cancel(true);
        }
        if (topTask != null) {
            topTask.cancel(true);
        }
        if (topCancelTask != null) {
            topCancelTask.cancel(true);
        }
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        if (roleTask != null) {
            roleTask.cancel(true);
        }
        unregisterRefreshReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Routes taps by view id. The picture and name rows open editors for a result, with request
     * codes 2 and 0 matched in onActivityResult, while the member and role rows open plain
     * screens. The exit row asks for confirmation and then deletes or quits according to
     * canDelete. The top row adds or removes the shortcut according to isOnTop, and these replies
     * arrive in onResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_lib_setting_pic:
                Intent intent = new Intent(this, LibIconActivity.class);
                intent.putExtra("lib_logos", logoUrls);
                intent.putExtra("lib_logo_values", logoValues);
                intent.putExtra("org_id", orgId);
                startActivityForResult(intent, 2);
                break;
            case R.id.ll_lib_setting_member:
                Intent memberIntent = new Intent(this, LibMemberActivity.class);
                memberIntent.putExtra("mount_id", mountId);
                startActivity(memberIntent);
                break;
            case R.id.ll_lib_setting_name:
                Intent nameIntent = new Intent(this, LibNameModifyActivity.class);
                nameIntent.putExtra("name", libName);
                nameIntent.putExtra("org_id", orgId);
                startActivityForResult(nameIntent, 0);
                break;

            case R.id.rl_lib_setting_exit:
                String message = getString(canDelete ? R.string.tip_sure_to_delete_cloud_lib : R.string.tip_sure_to_quit_cloud_lib);
                DialogBuilder.newBuilder(LibSettingActivity.this)
                        .setTitle(getString(R.string.tip))
                        .setMessage(message)
                        .setPositiveButton(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                if (canDelete) {
                                    exitTask = CloudApi.getInstance().deleteLibrary(LibSettingActivity.this, libData.getOrgId());
                                } else {
                                    exitTask = CloudApi.getInstance().quitLibrary(LibSettingActivity.this, libData.getOrgId());
                                }
                                // A null handle means no request was started, so no loading dialog
                                // is shown.
                                if (exitTask != null) {
                                    ToastUtils.showLoading(LibSettingActivity.this, getString(R.string.dialog_loading), exitTask);
                                }
                            }
                        }).setNegativeButton(null).build().show();
                break;
            case R.id.lib_setting_role_ll:
                Intent roleIntent = new Intent(this, LibMyRolePermissionsActivity.class);
                roleIntent.putExtra("mount_id", mountId);
                startActivity(roleIntent);
                break;
            case R.id.rl_lib_setting_top:
                if (isOnTop) {
                    topCancelTask = CloudApi.getInstance().deleteShortcut(LibSettingActivity.this, mountId, 2);
                    if (topCancelTask != null) {
                        ToastUtils.showLoading(LibSettingActivity.this, getString(R.string.lib_setting_dialog_loading), topCancelTask);
                    }
                } else {
                    topTask = CloudApi.getInstance().addShortcut(LibSettingActivity.this, mountId, 2);
                    if (topTask != null) {
                        ToastUtils.showLoading(LibSettingActivity.this, getString(R.string.lib_setting_dialog_loading), topTask);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Request 0 takes the new name from the editor and passes it back to this activity's caller.
     * Request 2 takes an index into logoUrls and shows that logo; for example, index 3 with five
     * logos shows logoUrls[3], and an index equal to or above the size is ignored. Both report
     * RESULT_OK to the caller, and libData is not updated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent resultIntent = new Intent();
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    libName = data.getStringExtra("name");
                    nameView.setText(libName);
                    setTitle(libName);
                    resultIntent.putExtra("name", libName);
                    setResult(RESULT_OK, resultIntent);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    int index = data.getIntExtra("lib_logo_URL", -1);
                    if (index < logoUrls.size()) {
                        logoUrl = logoUrls.get(index);
                        AvatarLoader.getInstance().loadAvatarByType(this, ImageSource.AvatarType.LIBRARY, logoUrl, picView);
                        setResult(RESULT_OK, resultIntent);
                    }
                }
                break;
        }
    }

    /**
     * A refresh broadcast refetches from the server rather than only rereading the local store.
     */
    private void onLibraryChanged() {
        fetchLibrary();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_LIBRARY_SETTING);
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter already limits the receiver
                // to this single action.
                if (intent.getAction().equals(BroadcastActions.ACTION_REFRESH_LIBRARY_SETTING)) {
                    onLibraryChanged();
                }
            }
        };
        registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        // Clearing the field makes a second call do nothing, since unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

}
