/*
 * Turns a network result Bundle into a list of LibLogoData items read from the "list" array. The
 * Bundle holds JSON text under "response" and a status under "code". Text that cannot be parsed
 * gives null, and any code other than 200 gives an empty list.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class LibLogoListData extends ResponseData {
    public static final String KEY_LIST = "list";

    public static LibLogoListData create(Bundle data) {
        LibLogoListData result = new LibLogoListData();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return null;
        }

        int code = data.getInt("code");
        result.setCode(code);

        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            ArrayList<LibLogoData> list = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // Items for which LibLogoData.create returns null are skipped, so the list can be
                // shorter than the JSON array.
                LibLogoData item = LibLogoData.create(jsonArray.optJSONObject(i));
                if (item != null) {
                    list.add(item);
                }
            }
            result.setList(list);
        } else {
            // Unlike the other response classes, no error_code or error_msg is read here, so
            // callers see only the code and an empty list.
            result.setList(new ArrayList<LibLogoData>());
        }

        return result;
    }

    private ArrayList<LibLogoData> list;

    public ArrayList<LibLogoData> getList() {
        return list;
    }

    public void setList(ArrayList<LibLogoData> list) {
        this.list = list;
    }
}
