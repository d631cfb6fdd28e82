/*
 * Holds one storage point entry, with an id, a storage point string and a name, built from a JSON
 * object.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class StoragePoint extends ResponseData {
    private int id;
    private String storagePoint;
    private String name;

    /**
     * Returns null for null input, which lets list parsers skip missing entries; absent keys
     * become 0 or an empty string through the opt getters.
     */
    public static StoragePoint fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        StoragePoint item = new StoragePoint();
        item.setId(jsonObject.optInt("id"));
        item.setStoragePoint(jsonObject.optString("storage_point"));
        item.setName(jsonObject.optString("name"));

        return item;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
