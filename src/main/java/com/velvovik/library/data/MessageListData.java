/*
 * Parses a message-update answer from a Bundle into a list of MessageData, using
 * MessageData.create for each entry of "updates". On code 200 it stores the answer's dateline and
 * update_count and flags the first update_count parsed messages as unread. On other codes it
 * stores only the error fields.
 */
package com.velvovik.library.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message list
 */
public class MessageListData extends ResponseData {

    private int new_dateline = 0;
    private int new_count = 0;
    private ArrayList<MessageData> list;

    private final static String KEY_NEW_DATELINE = "dateline";
    private final static String KEY_UPDATE_COUNTS = "update_count";
    private final static String KEY_UPDATES = "updates";


    /**
     * Create the message list from response data
     *
     * @param bundle
     * @return
     */
    public static MessageListData create(Bundle bundle) {
        // Null when the "response" string is missing or not JSON; otherwise the code is always
        // stored, whether or not it is 200.
        MessageListData data = null;
        JSONObject responseObject = null;

        try {
            responseObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (responseObject != null) {
            data = new MessageListData();
            int code = bundle.getInt("code");

            if (code == 200) {
                data.setNewDateline(responseObject.optInt(KEY_NEW_DATELINE));
                data.setNewCount(responseObject.optInt(KEY_UPDATE_COUNTS));

                // Without an "updates" array the list stays null, unlike the empty lists
                // FileListData builds.
                JSONArray updates = responseObject.optJSONArray(KEY_UPDATES);
                if (updates != null) {
                    ArrayList<MessageData> messages_data = new ArrayList<>();

                    for (int i = 0; i < updates.length(); i++) {
                        MessageData message = MessageData.create(updates.optJSONObject(i));
                        if (message != null) {
                            messages_data.add(message);
                        }
                    }
                    // The answer lists the newest updates first; the first update_count of
                    // them have not been seen yet.
                    for (int i = 0; i < messages_data.size() && i < data.getNewCount(); i++) {
                        messages_data.get(i).setUnread(true);
                    }
                    data.setList(messages_data);
                }
            } else {
                data.setErrorCode(responseObject.optInt("error_code"));
                data.setErrorMsg(responseObject.optString("error_msg"));
            }
            // Set after either branch, so error answers keep their code as well.
            data.setCode(code);
        }

        return data;
    }

    public ArrayList<MessageData> getList() {
        return list;
    }

    public int getNewCount() {
        return new_count;
    }

    public int getNewDateline() {
        return new_dateline;
    }

    public void setList(ArrayList<MessageData> list) {
        this.list = list;
    }

    public void setNewCount(int new_count) {
        this.new_count = new_count;
    }

    public void setNewDateline(int new_dateline) {
        this.new_dateline = new_dateline;
    }
}
