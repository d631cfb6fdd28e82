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
    private String content;
    private int chatId;
    private long filesize;
    private String uuidhash;
    private int version;

    public ChatMetaData() {
    }

    /**
     * The metadata of a file sent to the chat chatId: its library, path, content hash, size, path
     * hash, version and whether it is a folder (dir 1).
     */
    public ChatMetaData(int mountId, int chatId, String fullpath, String hash, long filesize, String uuidhash,
                        int version, int dir) {
        this.mount_id = mountId;
        this.chatId = chatId;
        this.fullpath = fullpath;
        this.hash = hash;
        this.filesize = filesize;
        this.uuidhash = uuidhash;
        this.version = version;
        this.dir = dir;
    }

    public static ChatMetaData create(JSONObject json) {
        ChatMetaData data = new ChatMetaData();
        data.mount_id = json.optInt("mount_id");
        data.dir = json.optInt("dir");
        data.fullpath = json.optString("fullpath");
        data.hash = json.optString("hash");
        data.thumbSmall = json.optString("thumb_small");
        data.content = json.optString("content");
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

    public long getFilesize() {
        return filesize;
    }

    public String getUuidHash() {
        return uuidhash;
    }

    /**
     * The text the message quotes with the file ("" when none).
     */
    public String getContent() {
        return content == null ? "" : content;
    }
}
