/*
 * Represents one dialog's settings, keeping the raw "setting" JSON string and the top and
 * not_disturb booleans in step. setSetting derives the flags from the string, and toSettingJson
 * rebuilds the string from the flags. fromJson fills a new instance from a server object.
 */
package com.velvovik.cloud.data;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class DialogSetting {
    public String dialogId;
    public long dateline;
    public String setting;

    public boolean top;
    public boolean notDisturb;

    /**
     * The setting string goes through setSetting, so the flags are set as a side effect; a missing
     * "setting" key gives "" and leaves both false.
     */
    public static DialogSetting fromJson(JSONObject obj){
        DialogSetting item = new DialogSetting();
        if(obj != null){
            item.setDialogId(obj.optString("dialog_id"));
            item.setDateline(obj.optLong("dateline"));
            item.setSetting(obj.optString("setting"));
        }

        return item;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getSetting() {
        return setting;
    }

    // Also parses the top / not_disturb flags out of the setting JSON
    public void setSetting(String setting) {
        this.setting = setting;

        // The do/while(false) lets each failed check break out. On a null, empty or invalid string
        // the flags keep their previous values.
        do {
            if(setting == null || setting.isEmpty()){
                break;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(setting);
            } catch (JSONException e) {
                break;
            }

            if(jsonObject == null){
                break;
            }

            // Only the value 1 counts as true. optInt also accepts the "1" strings that
            // toSettingJson writes, so the round trip holds.
            setTop(jsonObject.optInt("top") == 1);
            setNotDisturb(jsonObject.optInt("not_disturb") == 1);
        } while(false);
    }

    public boolean isNotDisturb() {
        return notDisturb;
    }

    public void setNotDisturb(boolean notDisturb) {
        this.notDisturb = notDisturb;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    /**
     * Assigns the field directly, since the flags already match. For example, top true and
     * notDisturb false give {"top":"1","not_disturb":"0"}, with key order set by HashMap.
     */
    public void toSettingJson(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("top", top ? "1" : "0");
        map.put("not_disturb", notDisturb ? "1" : "0");
        Gson gson = new Gson();
        setting = gson.toJson(map);
    }
}
