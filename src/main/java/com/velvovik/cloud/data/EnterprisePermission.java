/*
 * Parses the permission JSON text held in an enterprise's property field into boolean flags and a
 * list of manageable group ids. fromJson returns null for null or unparseable text. Otherwise it
 * returns an object whose flags are true only where the key's value is the number 1.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;

public class EnterprisePermission extends ResponseData {
    private boolean enableCreateOrg;
    private boolean enablePublishNotice;
    private boolean entAdmin;
    private boolean enableManageMember;
    //超级管理员
    private boolean entSuperAdmin;
    private String manageGroups;
    private ArrayList<Integer> manageGroupIds;

    public ArrayList<Integer> getManageGroupIds() {
        return manageGroupIds;
    }

    public void setManageGroupIds(ArrayList<Integer> manageGroupIds) {
        this.manageGroupIds = manageGroupIds;
    }

    /**
     * Empty text also ends with null, because JSONObject rejects it and json stays null after the
     * catch.
     */
    public static EnterprisePermission fromJson(String response) {
        EnterprisePermission enterprisePermission = new EnterprisePermission();
        if (response == null) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) {
            return null;
        }

        enterprisePermission.setEnableManageMember(json.optInt("enable_manage_member") == 1);
        enterprisePermission.setEnableCreateOrg(json.optInt("enable_create_org") == 1);
        enterprisePermission.setEnablePublishNotice(json.optInt("enable_publish_notice") == 1);
        enterprisePermission.setEntAdmin(json.optInt("ent_admin") == 1);
        enterprisePermission.setEntSuperAdmin(json.optInt("ent_super_admin") == 1);
        // enable_manage_groups is read as text. optString turns an array value into its JSON text,
        // and a missing key gives "", which leads to an empty id list.
        enterprisePermission.setManageGroups(json.optString("enable_manage_groups"));
        ArrayList<Integer> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(enterprisePermission.getManageGroups())) {
            // Each run of digits becomes one id, whatever the separators are. "[3,12,7]" yields 3,
            // 12 and 7, and "-5" yields 5 because the minus sign is not matched.
            Pattern pattern = Pattern.compile("(\\d+)");
            Matcher matcher = pattern.matcher(enterprisePermission.getManageGroups());
            while (matcher.find()) {
                try {
                    ids.add(Integer.valueOf(matcher.group(0)));
                } catch (NumberFormatException ex) {
                    AppLog.logError("createEnableManageGroups", ex.getMessage());
                }
            }

        }
        // On this path the list is never null, only empty when nothing matched.
        enterprisePermission.setManageGroupIds(ids);
        return enterprisePermission;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public void setEntAdmin(boolean entAdmin) {
        this.entAdmin = entAdmin;
    }

    public void setEntSuperAdmin(boolean entSuperAdmin) {
        this.entSuperAdmin = entSuperAdmin;
    }

    public String getManageGroups() {
        return manageGroups;
    }

    public void setManageGroups(String manageGroups) {
        this.manageGroups = manageGroups;
    }
}
