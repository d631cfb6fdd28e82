package com.velvovik.library.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One option ("opts" entry) of a message: its type, such as "view", its label and its url.
 */
public class MessageOption implements Serializable {
    private String type;
    private String name;
    private String url;

    public static MessageOption create(JSONObject json) {
        if (json == null) {
            return null;
        }
        MessageOption option = new MessageOption();
        option.type = json.optString("type");
        option.name = json.optString("name");
        option.url = json.optString("url");
        return option;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return getName();
    }

    public String getUrl() {
        return url;
    }
}
