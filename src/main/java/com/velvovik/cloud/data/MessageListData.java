/*
 * Turns a message list reply held in a Bundle into MemberMessageData objects, tagging each with
 * the enterprise id the caller gives, because fromJson reads none. parse never returns null; even
 * a reply that fails to parse yields an object carrying the status code.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import com.velvovik.library.data.ResponseData;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListData extends ResponseData {
    private ArrayList<MemberMessageData> messages;
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<MemberMessageData> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<MemberMessageData> messages) {
        this.messages = messages;
    }

    /**
     * Non-200 codes give an object with only the code set and messages left null; error_code and
     * error_msg are not read here.
     */
    public static MessageListData parse(Bundle bundle, int entId) {
        int code = bundle.getInt("code");
        if (code == 200) {
            JSONObject jObject = null;
            JSONArray array = null;
            try {
                jObject = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }

            MessageListData listData = new MessageListData();
            // On 200, response text that fails to parse still yields a result with count 0 and an
            // empty message list.
            if (jObject != null) {
                listData.setCount(jObject.optInt("count"));
                array = jObject.optJSONArray("list");
            }

            if (array != null) {
                ArrayList<MemberMessageData> messages = new ArrayList<MemberMessageData>();
                MemberMessageData data = null;
                for (int i = 0; i < array.length(); i++) {
                    data = MemberMessageData.fromJson(array.optJSONObject(i));
                    if (data != null) {
                        data.setEntId(entId);
                        messages.add(data);
                    }
                }

                listData.setMessages(messages);
            } else {
                listData.setMessages(new ArrayList<MemberMessageData>());
            }
            listData.setCode(code);
            return listData;
        } else {
            MessageListData listData = new MessageListData();
            listData.setCode(code);
            return listData;
        }
    }
}
