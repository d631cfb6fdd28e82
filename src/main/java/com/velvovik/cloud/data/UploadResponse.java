package com.velvovik.cloud.data;

import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.data.ResponseData;

/**
 * The answer about a library file named in a message, asked for when the message's file is
 * opened: where it is (library, path, folder or file), what the member may do with it, the file
 * itself, and, set by the asker, what the user wanted (operate type 0 open, 1 save, 2 show it in
 * its folder).
 */
public class UploadResponse extends ResponseData {
    private int mountId;
    private String fullpath;
    private int dir;
    private MountPropertyData permission;
    private Object data;
    private int operateType;

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getFullpath() {
        return fullpath;
    }

    public void setFullpath(String fullpath) {
        this.fullpath = fullpath;
    }

    /**
     * 1 for a folder, 0 for a file.
     */
    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    /**
     * The member's rights on the file: getCanRead (download) and getCanPreview.
     */
    public MountPropertyData getPermission() {
        return permission;
    }

    public void setPermission(MountPropertyData permission) {
        this.permission = permission;
    }

    /**
     * The file itself (a FileData).
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }
}
