/*
 * Parses a file-activity list response from a request bundle, turning each JSON entry into a
 * FileActivity stamped with the caller's org id. fromBundle chooses between the success path,
 * which fills files, and the error path, which records the server's error code and message and
 * leaves files null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class FileActivityList extends ResponseData {

    private ArrayList<FileActivity> files;

    public ArrayList<FileActivity> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<FileActivity> files) {
        this.files = files;
    }

    public static FileActivityList fromBundle(Bundle bundle, int orgId) {
        FileActivityList fileActivityList = new FileActivityList();

        int code = bundle.getInt("code");
        fileActivityList.setCode(code);

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        // An unparseable response yields null even though the code was already set, so callers
        // must null-check the result before reading anything from it.
        if (jsonObject == null) {
            return null;
        }

        if (code == 200) {
            fileActivityList.setFiles(parseList(jsonObject, orgId));
        } else {
            fileActivityList.setErrorCode(jsonObject.optInt("error_code"));
            fileActivityList.setErrorMsg(jsonObject.optString("error_msg"));
        }

        return fileActivityList;
    }

    /**
     * Elements that are not JSON objects come back null from optJSONObject and are skipped; a
     * missing "list" key gives an empty list rather than null.
     */
    private static ArrayList<FileActivity> parseList(JSONObject jsonObject, int orgId) {
        JSONArray jsonArray = jsonObject.optJSONArray("list");
        if (jsonArray != null) {
            ArrayList<FileActivity> fileActivityList = new ArrayList<FileActivity>();
            for (int i = 0; i < jsonArray.length(); i++) {
                FileActivity fileActivity = FileActivity.fromJson(jsonArray.optJSONObject(i));
                if (fileActivity != null) {
                    fileActivity.setOrgId(orgId);
                    fileActivityList.add(fileActivity);
                }
            }
            return fileActivityList;
        } else {
            return new ArrayList<FileActivity>();
        }
    }
}
