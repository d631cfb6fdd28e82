/*
 * Converts a member-list response Bundle into MemberData items, each read from the "list" array
 * with MemberData.create(JSONObject). JSON that cannot be parsed gives null. Code 200 fills the
 * list, and any other code records error_code and error_msg while the list stays null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class MemberListData extends ResponseData {
    public static final String KEY_MEMBERS = "list";

    public static MemberListData create(Bundle data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }

        MemberListData listData = new MemberListData();
        int code = data.getInt("code");
        listData.setCode(code);

        if (code == 200) {
            try {
                // getJSONArray throws JSONException when "list" is missing or is not an array. The
                // catch below turns that into an empty list instead of a failure.
                JSONArray jsonArray = jsonObject.getJSONArray(KEY_MEMBERS);
                if (jsonArray != null) {
                    ArrayList<MemberData> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // An entry that is not an object gives null from optJSONObject,
                        // MemberData.create returns null for it, and the entry is skipped.
                        MemberData item = MemberData.create(jsonArray.optJSONObject(i));
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    listData.setList(list);
                } else {
                    listData.setList(new ArrayList<MemberData>());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listData.setList(new ArrayList<MemberData>());
            }
        } else {
            listData.setErrorCode(jsonObject.optInt("error_code"));
            listData.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return listData;
    }

    private ArrayList<MemberData> list;

    /**
     * create does not set this field, so it stays 0 until setEntIdForSearch is called.
     */
    private int entIdForSearch;

    public ArrayList<MemberData> getList() {
        return list;
    }

    public void setList(ArrayList<MemberData> list) {
        this.list = list;
    }

    public int getEntIdForSearch() {
        return entIdForSearch;
    }

    public void setEntIdForSearch(int entIdForSearch) {
        this.entIdForSearch = entIdForSearch;
    }
}
