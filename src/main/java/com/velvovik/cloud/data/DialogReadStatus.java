/*
 * Holds one dialog's read position, built from a JSON object by fromJson and read back through
 * plain getters and setters.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

public class DialogReadStatus {
    private String dialogId;
    private long readDateline;

    /**
     * A null object yields a record with a null id and a zero dateline; missing keys give "" and 0
     * through optString and optLong.
     */
    public static DialogReadStatus fromJson(JSONObject obj){
        DialogReadStatus record = new DialogReadStatus();
        if(obj != null){
            record.setDialogId(obj.optString("dialog_id"));
            record.setReadDateline(obj.optLong("read_dateline"));
        }

        return record;
    }

    public long getReadDateline() {
        return readDateline;
    }

    public void setReadDateline(long readDateline) {
        this.readDateline = readDateline;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }
}
