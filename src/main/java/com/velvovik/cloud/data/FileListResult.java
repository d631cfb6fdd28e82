/*
 * Wraps a file-list reply carried in a Bundle as a "code" int and a "response" JSON string. Each
 * constructor sets the code, parses the response, and on code 200 reads the permission data; any
 * other code fills the error code and message instead. The longer constructor also stores the
 * caller's count, item type, sort type and tag.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class FileListResult extends ResponseData {

    private int count;
    private String fullPath;
    private int itemType;
    private int sortType;
    private Object tag;
    private String permissionString;
    private Permissions permissions;

    /**
     * This constructor never sets fullPath, count, itemType or sortType, so getDirectoryPath on
     * such an object returns null.
     */
    public FileListResult(Bundle bundle) {
        int code = bundle.getInt("code");
        setCode(code);

        // A missing or malformed response leaves jsonObject null, and the swallowed exception
        // means the object keeps only its code.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return;
        }

        if (code == 200) {
            permissionString = jsonObject.optString("permisson");
            permissions = Permissions.fromCollectionJson(jsonObject);
        } else {
            setErrorCode(jsonObject.optInt("error_code"));
            setErrorMsg(jsonObject.optString("error_msg"));
        }
    }

    /**
     * Unlike the short constructor, the four caller values are stored even when the response
     * cannot be parsed.
     */
    public FileListResult(Bundle bundle, int count, String fullPath, int itemType, int sortType, Object tag) {
        int code = bundle.getInt("code");
        setCode(code);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject != null) {
            if (code == 200) {
                permissionString = jsonObject.optString("permisson");
                permissions = Permissions.fromCollectionJson(jsonObject);

                // A null fullPath argument falls back to the response's "fullpath"; on a non-200
                // code or an unparseable response this.fullPath stays null.
                if (fullPath == null) {
                    fullPath = jsonObject.optString("fullpath");
                }

                this.fullPath = fullPath;

            } else {
                setErrorCode(jsonObject.optInt("error_code"));
                setErrorMsg(jsonObject.optString("error_msg"));
            }
        }

        this.count = count;
        this.itemType = itemType;
        this.sortType = sortType;
        this.tag = tag;

    }

    public String getDirectoryPath() {

        String directoryPath = fullPath;
        // A trailing slash is added only for itemType 1 with a non-empty path, e.g. "/docs"
        // becomes "/docs/" while "/docs/" is returned unchanged; otherwise fullPath is returned as
        // stored, possibly null.
        if (itemType == 1 && !TextUtils.isEmpty(directoryPath)) {
            if (!directoryPath.endsWith("/")) {
                directoryPath += "/";
            }
        }
        return directoryPath;
    }

    public int getCount() {
        return count;
    }

    public int getItemType() {
        return itemType;
    }

    public int getSortType() {
        return sortType;
    }

    public Permissions getPermissions() {
        return permissions;
    }
}
