/*
 * Turns a server response Bundle into a list of Dialog2 objects, or into error details when the
 * code is not 200.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class DialogList extends ResponseData {
    ArrayList<Dialog2> dialogs;

    public ArrayList<Dialog2> getDialogs() {
        return dialogs;
    }

    public void setDialogs(ArrayList<Dialog2> dialogs) {
        this.dialogs = dialogs;
    }

    public static DialogList fromBundle(Bundle bundle) {
        JSONObject data = null;
        try {
            data = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        // A missing or unparseable response yields null rather than a DialogList.
        if (data == null) {
            return null;
        }
        DialogList list = new DialogList();
        int code = bundle.getInt("code");
        list.setCode(code);
        if (code == 200) {
            // A missing "list" array still produces an empty, non-null list.
            JSONArray ja_list = data.optJSONArray("list");
            ArrayList<Dialog2> dialogs = new ArrayList<Dialog2>();
            if (ja_list != null) {
                for (int i = 0; i < ja_list.length(); i++) {
                    Dialog2 dialog = Dialog2.fromJson(ja_list.optJSONObject(i));
                    dialogs.add(dialog);
                }
            }
            list.setDialogs(dialogs);
        } else {
            list.setErrorCode(data.optInt("error_code"));
            list.setErrorMsg(data.optString("error_msg"));
        }

        return list;
    }
}
