/*
 * Decodes a bundled list response into MountInfo objects. It follows the same shape as the other
 * response classes here: the "response" JSON and the "code" come from the bundle. Code 200 fills
 * items, and any other code fills only the inherited error fields.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemListData2 extends ResponseData {
    private ArrayList<MountInfo> items;

    public static ItemListData2 fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            // Null means the response was missing or was not a JSON object. An error code alone
            // does not produce null.
            return null;
        }

        ItemListData2 itemListData2 = new ItemListData2();
        int code = bundle.getInt("code");
        itemListData2.setCode(code);

        // Only a success sets items. A missing list gives an empty list, and an error response
        // leaves items null.
        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray("list");

            ArrayList<MountInfo> items = new ArrayList<>();
            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    // An element that is not an object reaches MountInfo.fromJson as null, because
                    // optJSONObject returns null for it.
                    items.add(MountInfo.fromJson(jsonArray.optJSONObject(i)));
                }
            }

            itemListData2.setItems(items);
        } else {
            itemListData2.setErrorCode(jsonObject.optInt("error_code"));
            itemListData2.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return itemListData2;
    }

    public ArrayList<MountInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<MountInfo> items) {
        this.items = items;
    }

}
