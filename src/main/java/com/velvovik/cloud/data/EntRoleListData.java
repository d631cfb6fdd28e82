/*
 * Parses a role list reply from a Bundle and can index the roles by member type. On code 200 the
 * list comes from EnterpriseInfo.parseEntRoles applied to the "list" value taken as a string; on
 * other codes the error code and message are stored instead and the list stays null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.util.SparseArray;

import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntRoleListData extends ResponseData {

    private ArrayList<EntRoleData> list;

    public static EntRoleListData create(Bundle b) {
        JSONObject jResponse = null;
        try {
            jResponse = new JSONObject(b.getString("response"));
        } catch (Exception e) {

        }
        if (jResponse == null) {
            return null;
        }

        EntRoleListData data = new EntRoleListData();

        int code = b.getInt("code");
        data.setCode(code);

        if (code == 200) {
            // optString gives "" when the list key is missing, and that empty string is what
            // parseEntRoles then receives.
            data.setList(EnterpriseInfo.parseEntRoles(jResponse.optString("list")));
        } else {
            data.setErrorCode(jResponse.optInt("error_code"));
            data.setErrorMsg(jResponse.optString("error_msg"));
        }

        return data;
    }

    public ArrayList<EntRoleData> getList() {
        return list;
    }

    public void setList(ArrayList<EntRoleData> list) {
        this.list = list;
    }

    /**
     * Maps member type to role name. Two roles with the same member type leave only the later one,
     * since SparseArray.put replaces, and roles without member_type share key 0. Returns an empty
     * map when list is null.
     */
    public SparseArray<String> generateRoleMapName(){
        SparseArray<String> roleMap = new SparseArray<>();
        if(list != null){
            for(EntRoleData data : list){
                roleMap.put(data.getMemberType(),data.getName());
            }
        }

        return roleMap;
    }

    /**
     * Same keying and duplicate handling as generateRoleMapName, but keeps the whole role object.
     */
    public SparseArray<EntRoleData> generateRoleMap() {
        SparseArray<EntRoleData> roleMap = new SparseArray<>();
        if (list != null) {
            for (EntRoleData data : list) {
                roleMap.put(data.getMemberType(), data);
            }
        }

        return roleMap;
    }
}
