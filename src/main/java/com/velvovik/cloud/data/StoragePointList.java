/*
 * Parses a request bundle's JSON "list" into StoragePoint items and keeps the status code.
 * fromBundle returns null only when the response text fails to parse, after printing the
 * exception.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class StoragePointList extends ResponseData {

    private ArrayList<StoragePoint> items;

    /**
     * 取出请求返回值
     */
    public static StoragePointList fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return null;
        }

        StoragePointList storagePointList = new StoragePointList();
        int code = bundle.getInt("code");
        storagePointList.setCode(code);

        // Whenever an object is returned, items is non-null: built from "list" on 200, skipping
        // non-object elements, and empty otherwise.
        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            ArrayList<StoragePoint> items = new ArrayList<StoragePoint>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    StoragePoint storagePoint = StoragePoint.fromJson(jsonArray.optJSONObject(i));
                    if (storagePoint != null) {
                        items.add(storagePoint);
                    }
                }
            }
            storagePointList.setItems(items);
        } else {
            // Unlike the other list responses here, a failure code records no error code or
            // message, only an empty list.
            storagePointList.setItems(new ArrayList<StoragePoint>());
        }

        return storagePointList;
    }

    public ArrayList<StoragePoint> getItems() {
        return items;
    }

    public void setItems(ArrayList<StoragePoint> items) {
        this.items = items;
    }
}
