package com.velvovik.library.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The file a chat or notice message points at ("metadata" of its property).
 */
public class ChatMetaData implements Serializable {
    private int mount_id;
    private int dir;
    private String fullpath;
    private String hash;
    private String thumbSmall;

    public static ChatMetaData create(JSONObject json) {
        ChatMetaData data = new ChatMetaData();
        data.mount_id = json.optInt("mount_id");
        data.dir = json.optInt("dir");
        data.fullpath = json.optString("fullpath");
        data.hash = json.optString("hash");
        data.thumbSmall = json.optString("thumb_small");
        return data;
    }

    public int getMount_id() {
        return mount_id;
    }

    public int getDir() {
        return dir;
    }

    public String getFullpath() {
        return fullpath;
    }

    public String getHash() {
        return hash;
    }

    public String getThumbSmall() {
        return thumbSmall;
    }
}
