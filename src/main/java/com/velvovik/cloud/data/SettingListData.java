/*
 * Parses a settings response Bundle into a list of SettingData. It can also read the
 * "preview_format" setting's property as a JSON map from names to string arrays. create returns
 * null for text that cannot be parsed. On code 200 it fills the list, or an empty list when "list"
 * is missing, and on any other code it records the error fields. getPreviewArrayMap works from
 * that list afterwards.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class SettingListData extends ResponseData {
    public static final String KEY_PREVIEW_FORMAT = "preview_format";

    public static final String KEY_LIST = "list";

    public static SettingListData create(Bundle data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        SettingListData apiData = new SettingListData();

        int code = data.getInt("code");
        apiData.setCode(code);

        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);
            if (jsonArray != null) {
                ArrayList<SettingData> settingsList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    SettingData settingData = SettingData.create(jsonArray.optJSONObject(i));
                    if (settingData != null) {
                        settingsList.add(settingData);
                    }
                }
                apiData.setList(settingsList);
            } else {
                apiData.setList(new ArrayList<SettingData>());
            }
        } else {
            apiData.setErrorCode(jsonObject.optInt("error_code"));
            apiData.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return apiData;
    }

    private ArrayList<SettingData> list;

    /**
     * Built by the first call to getPreviewArrayMap that finds and parses the setting, then reused
     * on later calls.
     */
    private HashMap<String, String[]> previewArrayMap;

    public void setList(ArrayList<SettingData> list) {
        this.list = list;
    }

    public ArrayList<SettingData> getList() {
        return this.list;
    }

    /**
     * Scans the list for the first setting named preview_format and parses its property. For
     * example, {"doc":["pdf","txt"]} becomes "doc" mapped to {"pdf","txt"}. The result is null
     * when the list is null or holds no such setting, and the scan runs again on the next call.
     */
    public HashMap<String, String[]> getPreviewArrayMap() {
        if (previewArrayMap == null && list != null) {
            for (SettingData settingData : list) {
                if (settingData.getSetting().equals(SettingListData.KEY_PREVIEW_FORMAT)) {
                    try {
                        JSONObject jsonObject = new JSONObject(settingData.getProperty());
                        Iterator<String> previews = jsonObject.keys();
                        // The map is created only after the property has parsed as JSON, so a
                        // property that is not JSON leaves it null.
                        previewArrayMap = new HashMap<>();
                        while (previews.hasNext()) {
                            String key = previews.next();
                            JSONArray jsonArray = jsonObject.optJSONArray(key);
                            String[] stringArray = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                stringArray[i] = jsonArray.optString(i);
                            }
                            previewArrayMap.put(key, stringArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only the first preview_format setting is used; later ones are ignored.
                    break;
                }
            }
        }
        return previewArrayMap;
    }
}
