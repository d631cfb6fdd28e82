/*
 * Wraps a list of GroupData, either parsed from a request bundle's JSON "list" or built directly
 * from an existing list. fromBundle returns null when the response text cannot be parsed;
 * otherwise it records the status code and then either the items or the server's error fields.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class ItemListData extends ResponseData {

    public ArrayList<GroupData> items;

    public ArrayList<GroupData> getItems() {
        return items;
    }

    public void setItems(ArrayList<GroupData> items) {
        this.items = items;
    }

    /**
     * 取出请求返回值
     */
    public static ItemListData fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        ItemListData itemListData = new ItemListData();
        int code = bundle.getInt("code");
        itemListData.setCode(code);

        // On success items is always a list, empty when "list" is missing; each element goes
        // through GroupData.fromJson and whatever that returns is added as is.
        if (code == 200) {
            JSONArray itemsJson = jsonObject.optJSONArray("list");
            ArrayList<GroupData> groupDateList = new ArrayList<GroupData>();
            if (itemsJson != null) {
                for (int i = 0; i < itemsJson.length(); i++) {
                    JSONObject jsonObjectItem = itemsJson.optJSONObject(i);
                    GroupData item = GroupData.fromJson(jsonObjectItem);
                    groupDateList.add(item);
                }
            }
            itemListData.setItems(groupDateList);
        } else {
            // On a non-200 code items stays null, so callers must check the code or items before
            // iterating.
            itemListData.setErrorCode(jsonObject.optInt("error_code"));
            itemListData.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return itemListData;
    }

    /**
     * 将ArrayList封装在Object中并返回
     */
    public static ItemListData fromList(ArrayList<GroupData> list) {
        // Wraps the given list as it is, without setting any code or error fields.
        ItemListData itemListData = new ItemListData();
        itemListData.setItems(list);
        return itemListData;
    }

}
