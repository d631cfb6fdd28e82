/*
 * Parses a response Bundle into a list of DialogSetting entries on code 200, or into error_code
 * and error_msg otherwise. Each list entry is built by DialogSetting.fromJson, which also derives
 * its top and not-disturb flags.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class DialogSettingListResult extends ResponseData {
    ArrayList<DialogSetting> settingList;

    public ArrayList<DialogSetting> getSettingList() {
        return settingList;
    }

    public void setSettingList(ArrayList<DialogSetting> settingList) {
        this.settingList = settingList;
    }

    /**
     * A missing or non-object "response" returns null whatever the code is; otherwise the result
     * always carries the code.
     */
    public static DialogSettingListResult parseResponse(Bundle data){
        JSONObject object = null;
        try {
            object = new JSONObject(data.getString("response"));
        } catch (Exception e) {

        }

        if (object == null) {
            return null;
        }

        DialogSettingListResult result = new DialogSettingListResult();
        int code = data.getInt("code");
        result.setCode(code);
        if(code == 200){
            JSONArray jsonArray = object.optJSONArray("list");

            ArrayList<DialogSetting> items = new ArrayList<>();

            // With no "list" the result still holds an empty list. A non-object entry becomes an
            // empty DialogSetting that is still added.
            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    DialogSetting item = DialogSetting.fromJson(jsonObject);
                    items.add(item);
                }
            }

            result.setSettingList(items);
        } else {
            result.setErrorCode(object.optInt("error_code"));
            result.setErrorMsg(object.optString("error_msg"));
        }

        return result;
    }
}
