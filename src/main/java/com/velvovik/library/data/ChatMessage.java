package com.velvovik.library.data;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One message of a library chat: who sent it to which chat and when, its text or the file it
 * points to, and how far its sending got.
 */
public class ChatMessage implements Serializable {
    /** status: sent or received. */
    public static final int STATUS_SENT = 0;
    /** status: being sent. */
    public static final int STATUS_SENDING = 1;
    /** status: sending failed. */
    public static final int STATUS_FAILED = 2;

    private String id;
    private String targetId;
    private String senderId;
    private String text;
    private String type;
    private long dateline;
    private int status;
    private int state;
    private ChatMetaData metaData;
    private transient boolean showDateline;

    /**
     * Reads a message of the server: "id", "receiver" (the chat), "sender", "content", "type"
     * ("text" or "file"), "time" in milliseconds, "state" and, for files, "metadata". Null for a
     * null object.
     */
    public static ChatMessage create(JSONObject json) {
        if (json == null) {
            return null;
        }
        ChatMessage message = new ChatMessage();
        message.id = json.optString("id");
        message.targetId = json.optString("receiver");
        message.senderId = json.optString("sender");
        message.text = json.optString("content");
        message.type = json.optString("type", "text");
        message.dateline = json.optLong("time");
        message.state = json.optInt("state");
        JSONObject meta = json.optJSONObject("metadata");
        message.metaData = meta == null ? null : ChatMetaData.create(meta);
        return message;
    }

    /**
     * The message's id, or its chat and time when the server gave none.
     */
    public String getId() {
        return TextUtils.isEmpty(id) ? targetId + ":" + dateline : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The chat the message belongs to (the library's chat id, as text).
     */
    public String getTargetId() {
        return targetId == null ? "" : targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getSenderId() {
        return senderId == null ? "" : senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * "text" or "file".
     */
    public String getType() {
        return type == null ? "text" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * When the message was sent, in milliseconds.
     */
    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    /**
     * One of STATUS_SENT, STATUS_SENDING, STATUS_FAILED.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 0 for a normal message; other values mark messages not shown in the chat (e.g. withdrawn).
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * The file a "file" message points to; null for text.
     */
    public ChatMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(ChatMetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Whether the list shows the time above this message.
     */
    public boolean isShowDateline() {
        return showDateline;
    }

    public void setShowDateline(boolean showDateline) {
        this.showDateline = showDateline;
    }
}
