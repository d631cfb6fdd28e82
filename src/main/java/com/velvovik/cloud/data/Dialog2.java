/*
 * Models one dialog from a server response and carries it between Android components as a
 * Parcelable. Instances come from fromBundle, which checks the response code first, or from
 * fromJson; both end in fillFromJson, which copies JSON fields through the setters. setLastMessage
 * turns the raw last-message JSON into a short display text. setSettingsJson builds the
 * DialogSetting that isMuted and isTop read. The parcel constructor must read fields in exactly
 * the order writeToParcel writes them, and it replays setSettingsJson so the settings object is
 * rebuilt.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;

public class Dialog2 extends ResponseData implements Parcelable, ImageSource {
    /**
     * Type strings counted as system dialogs; the static block fills the list once and afterwards
     * it is only read.
     */
    private static final ArrayList<String> systemTypes = new ArrayList<>();

    static {
        systemTypes.add("sys");
        systemTypes.add("sys_in");
        systemTypes.add("link");
        systemTypes.add("remind");
    }

    /**
     * Returns a boxed Boolean from a plain list lookup, compared with equals. A null type gives
     * false because none of the entries is null.
     */
    public static Boolean isSystemType(String type) {
        return systemTypes.contains(type);
    }

    private String id;
    private String name;
    private String type;
    private String creator;
    private int entId;
    private long createDateline;
    private long dateline;
    private int unreadCount;
    private String lastMessage;
    private String lastMessageText;
    private String settingsJson;
    /**
     * Built only from a non-empty settingsJson. It is also rebuilt when the object is unparcelled.
     */
    private DialogSetting settings;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        // A null type is replaced by an empty string and stored, so callers can compare the result
        // without checking for null.
        if (type == null) type = "";
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public long getCreateDateline() {
        return createDateline;
    }

    public void setCreateDateline(long createDateline) {
        this.createDateline = createDateline;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastMessageText() {
        // Null and empty text both come back as an empty string.
        if (!TextUtils.isEmpty(lastMessageText)) return lastMessageText;
        return "";
    }

    private void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
        // A null or empty value leaves lastMessageText as it was; only a non-empty value replaces
        // it.
        if (!TextUtils.isEmpty(lastMessage)) {
            JSONObject lastMessageJsonObject = null;
            String lastMessageText = "";
            try {
                // A string that is not valid JSON leaves the object null, so the display text
                // below falls back to an empty string. The stack trace is printed and the error
                // goes no further.
                lastMessageJsonObject = new JSONObject(lastMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // DialogMessage turns the parsed message into its text, which then passes through the
            // 80-character cap in setLastMessageText.
            setLastMessageText(lastMessageJsonObject != null ? DialogMessage.fromJson(lastMessageJsonObject).getLastMessageText() : lastMessageText);
        }
    }

    public void setLastMessageText(String lastMessageText) {
        // Longer text is cut to its first 80 chars; for example, a 100-char text keeps indices 0
        // to 79. Null is stored unchanged.
        if (lastMessageText != null && lastMessageText.length() > 80) {
            this.lastMessageText = lastMessageText.substring(0, 80);
        } else {
            this.lastMessageText = lastMessageText;
        }
    }

    public DialogSetting getSettings() {
        return settings;
    }

    public void setSettingsJson(String settingsJson) {
        this.settingsJson = settingsJson;
        // A null or empty value keeps any earlier settings object, so isMuted and isTop go on
        // reporting the old values.
        if (!TextUtils.isEmpty(settingsJson)) {
            DialogSetting dialogSetting = new DialogSetting();
            dialogSetting.setSetting(settingsJson);
            settings = dialogSetting;
        }
    }

    public boolean isMuted() {
        // Without a settings object the dialog counts as not muted.
        if (settings != null) {
            return settings.isNotDisturb();
        }
        return false;
    }

    public boolean isTop() {
        if (settings != null) {
            return settings.isTop();
        }
        return false;
    }

    public Dialog2() {

    }

    /**
     * Fields are read in the exact order writeToParcel writes them. A change to either method must
     * be matched in the other, or every later field is misread.
     */
    protected Dialog2(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.type = in.readString();
        this.creator = in.readString();
        this.entId = in.readInt();
        this.createDateline = in.readLong();
        this.dateline = in.readLong();
        this.unreadCount = in.readInt();
        this.lastMessage = in.readString();
        this.lastMessageText = in.readString();
        setSettingsJson(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.creator);
        dest.writeInt(this.entId);
        dest.writeLong(this.createDateline);
        dest.writeLong(this.dateline);
        dest.writeInt(this.unreadCount);
        dest.writeString(this.lastMessage);
        dest.writeString(this.lastMessageText);
        dest.writeString(this.settingsJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Dialog2> CREATOR = new Parcelable.Creator<Dialog2>() {
        @Override
        public Dialog2 createFromParcel(Parcel source) {
            return new Dialog2(source);
        }

        @Override
        public Dialog2[] newArray(int size) {
            return new Dialog2[size];
        }
    };

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.DIALOG;
    }

    @Override
    public String getAvatarUrl() {
        return "";
    }

    public static Dialog2 fromBundle(Bundle bundle, String id) {
        // Bundle.getInt yields 0 when the key is absent, so a bundle without a code takes the
        // error branch.
        int code = bundle.getInt("code");
        JSONObject data = null;
        try {
            // A missing or malformed response leaves data null. The exception is swallowed, and a
            // Dialog2 is still returned with only code and id set.
            data = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        Dialog2 dialog = new Dialog2();
        dialog.setCode(code);
        // For code 200 with data, fillFromJson overwrites this id with the JSON "id" field, or
        // with an empty string when that key is absent.
        dialog.setId(id);
        if (code == 200) {
            if (data != null) {
                dialog.fillFromJson(data);
            }
        } else if (data != null) {
            // optInt and optString give 0 and an empty string for absent keys, so an error
            // response without these fields still returns normally.
            dialog.setErrorCode(data.optInt("error_code"));
            dialog.setErrorMsg(data.optString("error_msg"));
        }

        return dialog;
    }

    public static Dialog2 fromJson(JSONObject data) {
        Dialog2 dialog2 = new Dialog2();
        dialog2.fillFromJson(data);
        return dialog2;
    }

    /**
     * Absent keys become empty strings or zero through the org.json opt methods. last_message goes
     * through setLastMessage, which derives the capped display text.
     */
    private void fillFromJson(JSONObject data) {
        setId(data.optString("id"));
        setName(data.optString("name"));
        setType(data.optString("type"));
        setCreator(data.optString("creator"));
        setCreateDateline(data.optLong("create_dateline"));
        setEntId(data.optInt("ent_id"));

        setDateline(data.optLong("dateline"));
        setUnreadCount(data.optInt("unread_count"));

        setLastMessage(data.optString("last_message"));
    }
}
