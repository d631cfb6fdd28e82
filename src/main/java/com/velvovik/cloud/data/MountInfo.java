/*
 * Holds one mount record with org, mount, enterprise, group and role ids, an add time, a path, an
 * item count and a name. It is built from JSON in two ways. fromJson maps a plain JSON object and
 * never sets a response code. fromBundle parses a Bundle's "response" string, copies its "code",
 * and fills either the record fields on 200 or the error code and message otherwise.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class MountInfo extends ResponseData {

    private int orgId;
    private int mountId;
    private int entId;
    private int groupId;
    private int roleId;
    private long addTime;
    private String path;
    private int count;
    private String name;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Missing keys get the opt* defaults instead of throwing, so any object produces a record;
     * only a null object yields null.
     */
    public static MountInfo fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        MountInfo result = new MountInfo();
        result.setOrgId(jsonObject.optInt("org_id"));
        result.setMountId(jsonObject.optInt("mount_id"));
        result.setEntId(jsonObject.optInt("ent_id"));
        result.setGroupId(jsonObject.optInt("group_id"));
        result.setRoleId(jsonObject.optInt("role_id"));
        result.setAddTime(jsonObject.optLong("addtime"));
        result.setPath(jsonObject.optString("path"));
        result.setName(jsonObject.optString("name"));
        result.setCount(jsonObject.optInt("count"));

        return result;
    }

    /**
     * Returns null when the response is missing or not valid JSON, so the caller gets no code in
     * that case. "name" is not read here, so getName stays null for records built from a Bundle,
     * unlike those from fromJson.
     */
    public static MountInfo fromBundle(Bundle bundle) {

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        MountInfo result = new MountInfo();


        int code = bundle.getInt("code");
        result.setCode(code);

        if (code == 200) {
            result.setOrgId(jsonObject.optInt("org_id"));
            result.setMountId(jsonObject.optInt("mount_id"));
            result.setEntId(jsonObject.optInt("ent_id"));
            result.setGroupId(jsonObject.optInt("group_id"));
            result.setRoleId(jsonObject.optInt("role_id"));
            result.setAddTime(jsonObject.optLong("addtime"));
            result.setPath(jsonObject.optString("path"));
            result.setCount(jsonObject.optInt("count"));

        } else {
            result.setErrorCode(jsonObject.optInt("error_code"));
            result.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
