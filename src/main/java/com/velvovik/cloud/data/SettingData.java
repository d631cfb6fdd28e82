/*
 * Holds one named setting read from JSON. create takes "setting" and "property" as strings, turns
 * a missing key into "", and returns null for a null object.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

public class SettingData {

    public static final String KEY_SETTING = "setting";
    public static final String KEY_PROPERTY = "property";

    private String setting;
    /**
     * create never fills this field, so it stays 0 unless setValue is called.
     */
    private int value;
    private String property;

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getSetting() {
        return setting;
    }

    public int getValue() {
        return value;
    }

    public String getProperty() {
        return property;
    }

    public static SettingData create(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        SettingData data = new SettingData();
        data.setSetting(jsonObject.optString(KEY_SETTING));
        data.setProperty(jsonObject.optString(KEY_PROPERTY));

        return data;
    }
}
