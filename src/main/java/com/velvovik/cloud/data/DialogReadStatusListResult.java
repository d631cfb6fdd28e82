/*
 * Turns a response Bundle carrying an int "code" and a "response" JSON string into a list of
 * DialogReadStatus records when the code is 200, or into the error code and message otherwise.
 * Each array entry is handed to DialogReadStatus.fromJson.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class DialogReadStatusListResult extends ResponseData {
    ArrayList<DialogReadStatus> readStatusList;
    public ArrayList<DialogReadStatus> getReadStatusList() {
        return readStatusList;
    }

    public void setReadStatusList(ArrayList<DialogReadStatus> readStatusList) {
        this.readStatusList = readStatusList;
    }

    /**
     * Returns null when "response" is absent or is not a JSON object, before "code" is even read,
     * so callers must null-check even when the server sent an error code.
     */
    public static DialogReadStatusListResult parseResponse(Bundle data){
        JSONObject object = null;
        try {
            object = new JSONObject(data.getString("response"));
        } catch (Exception e) {

        }

        if (object == null) {
            return null;
        }

        DialogReadStatusListResult result = new DialogReadStatusListResult();
        // Bundle.getInt gives 0 when "code" is missing, which takes the error branch.
        int code = data.getInt("code");
        result.setCode(code);
        if(code == 200){
            JSONArray jsonArray = object.optJSONArray("list");

            ArrayList<DialogReadStatus> items = new ArrayList<>();

            // A missing "list" still yields an empty list, never null, on a 200. A non-object
            // entry becomes an empty record that is still added.
            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    DialogReadStatus record = DialogReadStatus.fromJson(jsonObject);
                    items.add(record);
                }
            }

            result.setReadStatusList(items);
        } else {
            result.setErrorCode(object.optInt("error_code"));
            result.setErrorMsg(object.optString("error_msg"));
        }

        return result;
    }
}
