package com.velvovik.library.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One file or folder of a file list answer.
 */
public class FileData implements Serializable {
    private String filename;
    private String fullpath;
    private int dir;
    private long filesize;
    private long dateline;
    private String thumbnailUrl;
    private boolean checked;

    /**
     * Reads one entry of a list; null when it is not an object. A missing "fullpath" is made from
     * the parent path and the name.
     */
    public static FileData create(JSONObject json, String parentPath) {
        if (json == null) {
            return null;
        }
        FileData data = new FileData();
        data.filename = json.optString("filename");
        data.fullpath = json.optString("fullpath", (parentPath == null ? "" : parentPath) + data.filename);
        data.dir = json.optInt("dir");
        data.filesize = json.optLong("filesize");
        data.dateline = json.optLong("dateline");
        data.thumbnailUrl = json.optString("thumbnail");
        return data;
    }

    public String getFilename() {
        return filename;
    }

    public String getFullpath() {
        return fullpath;
    }

    public int getDir() {
        return dir;
    }

    public long getFilesize() {
        return filesize;
    }

    public long getDateline() {
        return dateline;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
