/*
 * Decodes a response that returns both members and per-member errors. On code 200 the "list" array
 * becomes MemberInfo objects through MemberInfo.fromJson. The "error_list" array becomes
 * MemberResult objects, and null results are dropped. On any other code only the inherited error
 * code and message are set.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelativeMemberListData extends ResponseData {
    private ArrayList<MemberInfo> members;
    private ArrayList<MemberResult> errorList;

    public static RelativeMemberListData fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            // Null means "response" was missing or was not a JSON object.
            return null;
        }

        RelativeMemberListData listData = new RelativeMemberListData();
        int code = bundle.getInt("code");
        listData.setCode(code);

        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray("list");

            ArrayList<MemberInfo> items = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that are not JSON objects turn into null MemberInfo values and are
                    // kept in the list, so readers of members must allow for nulls.
                    items.add(MemberInfo.fromJson(jsonArray.optJSONObject(i)));
                }
            }
            listData.setMembers(items);

            JSONArray errorArr=null;
            try {
                // getJSONArray throws when the key is missing or is not an array. That case is
                // logged, and the else branch then stores an empty list.
                errorArr = jsonObject.getJSONArray("error_list");
            } catch (JSONException e) {
                AppLog.logError("RelativeMemberListData","json parse exception:"+e.getMessage());
            }
            if (errorArr != null) {
                ArrayList<MemberResult> errorList = new ArrayList<>();
                for (int i = 0; i < errorArr.length(); i++) {
                    MemberResult error = MemberResult.fromJson(errorArr.optJSONObject(i));
                    // MemberResult.fromJson may return null. Those entries are skipped, so
                    // errorList holds only real results.
                    if(error!=null) {
                        errorList.add(error);
                    }
                }
                listData.setErrorList(errorList);
            } else {
                listData.setErrorList(new ArrayList<MemberResult>());
            }
        } else {
            // On an error, members and errorList both stay null.
            listData.setErrorCode(jsonObject.optInt("error_code"));
            listData.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return listData;
    }

    public ArrayList<MemberInfo> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<MemberInfo> members) {
        this.members = members;
    }

    public ArrayList<MemberResult> getErrorList() {
        return errorList;
    }

    public void setErrorList(ArrayList<MemberResult> errorList) {
        this.errorList = errorList;
    }

}
