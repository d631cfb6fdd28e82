/*
 * Sends two contact requests through CloudApi, adding members to a library and creating a
 * department under a group, and handles both replies in one onResult callback. Each call stores
 * the Context that onResult later uses to dismiss the loading dialog and start activities, so the
 * most recent call's context is the one used. The returned AsyncTask is kept so cancelTasks can
 * abort either request. Replies are told apart by request code: 148 is read as a member list and
 * leads to LibMemberActivity, and 196 is read as a plain response and leads to
 * EntDepartmentActivity.
 */
package com.velvovik.cloud.helper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.EntDepartmentActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.MemberResult;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

public class ContactOperationHelper implements BaseHttpEngine.ResponseCallback {

    private AsyncTask addTask;
    private AsyncTask departmentTask;
    private Context context;

    public void addMembers(Context context, int entId, int libId, String names, int type) {
        this.context = context;
        addTask = CloudApi.getInstance().addLibraryMember(libId, names, type, this);
        // A null task means the request was not started, so no loading dialog is shown.
        if (addTask != null) {
            ToastUtils.showLoadingDialog(context, context.getString(R.string.lib_setting_dialog_loading), addTask);
        }
    }

    public void createDepartment(Context context, int entId, int groupId, String deptName) {
        this.context = context;
        departmentTask = CloudApi.getInstance().addGroupMember(entId, groupId, deptName, this);
        if (departmentTask != null) {
            ToastUtils.showLoadingDialog(context, context.getString(R.string.tip_is_loading), departmentTask);
        }
    }

    public void cancelTasks() {
        if (addTask != null) {
            addTask.cancel(true);
        }
        if (departmentTask != null) {
            departmentTask.cancel(true);
        }
    }

    @Override
    public void onResult(int requestCode, Object object, int responseCode) {
        // The dialog is dismissed first for every reply, including network failures and
        // unrecognised request codes.
        ToastUtils.dismissLoadingDialog(context);
        // responseCode 1: network not available
        if (responseCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else if (requestCode == 148) {
            if (object != null) {
                RelativeMemberListData data = (RelativeMemberListData) object;
                if (data.getCode() == 200) {
                    // Added members and failed members can both be present in one reply. Any
                    // additions trigger the success toast and a return to LibMemberActivity, and
                    // any failed names are still reported afterwards.
                    if (data.getMembers().size() > 0) {
                        ToastUtils.showToast(R.string.contact_add_successful_toast);
                        Intent intent = new Intent(context, LibMemberActivity.class);
                        // CLEAR_TOP together with SINGLE_TOP brings an existing LibMemberActivity
                        // to the front, drops the activities above it, and hands it the
                        // refresh_view extra instead of creating a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("refresh_view", 0);
                        context.startActivity(intent);
                    }
                    if (data.getErrorList().size() > 0) {
                        // Each name is prefixed with a comma, and substring(1) drops the leading
                        // one. For names a and b the loop builds ",a,b" and the message receives
                        // "a,b".
                        String errorStr = "";
                        for (MemberResult member : data.getErrorList()) {
                            errorStr += "," + member.getMemberName();
                        }
                        errorStr = String.format(context.getString(R.string.contact_add_member_fail_format), errorStr.substring(1));
                        ToastUtils.showMessage(errorStr);
                    }

                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 196) {
            if (object != null) {
                ResponseData data = (ResponseData) object;
                if (data.getCode() == 200) {
                    Intent intent = new Intent(context, EntDepartmentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Here refresh_view is sent as a boolean, while LibMemberActivity receives an
                    // int, so each activity must read it with the matching type.
                    intent.putExtra("refresh_view", true);
                    context.startActivity(intent);
                } else {
                    ToastUtils.showMessage(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
