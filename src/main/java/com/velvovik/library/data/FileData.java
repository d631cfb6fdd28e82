package com.velvovik.library.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.util.FileUtils;

import org.json.JSONObject;

/**
 * One file or folder of a file list answer: name, path, size, time, its library and hashes, and
 * who changed it last.
 */
public class FileData implements Parcelable {
    private String filename;
    private String fullpath;
    private int dir;
    private long filesize;
    private long dateline;
    private String thumbnailUrl;
    private boolean checked;
    private int mountId;
    private String filehash;
    private String uuidhash;
    private String lastMemberName;

    public FileData() {
    }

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
        data.mountId = json.optInt("mount_id");
        data.filehash = json.optString("filehash");
        data.uuidhash = json.optString("uuidhash");
        data.lastMemberName = json.optString("last_member_name");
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

    public long getFileSize() {
        return getFilesize();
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

    /**
     * The library the file is in.
     */
    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    /**
     * The hash of the file's content.
     */
    public String getFileHash() {
        return filehash;
    }

    public String getFilehash() {
        return getFileHash();
    }

    /**
     * The hash that stands for this file (its path in its library) whatever its content.
     */
    public String getUuidHash() {
        return uuidhash;
    }

    public String getLastMemberName() {
        return lastMemberName;
    }

    /**
     * The icon of the file's type (by its extension), or of a folder.
     */
    public int getIconRes(Context context) {
        if (dir == 1) {
            int id = context.getResources().getIdentifier("ic_dir", "drawable", context.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        return FileUtils.getFileIcon(context, filename);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filename);
        dest.writeString(fullpath);
        dest.writeInt(dir);
        dest.writeLong(filesize);
        dest.writeLong(dateline);
        dest.writeString(thumbnailUrl);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeInt(mountId);
        dest.writeString(filehash);
        dest.writeString(uuidhash);
        dest.writeString(lastMemberName);
    }

    public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>() {
        @Override
        public FileData createFromParcel(Parcel in) {
            FileData data = new FileData();
            data.filename = in.readString();
            data.fullpath = in.readString();
            data.dir = in.readInt();
            data.filesize = in.readLong();
            data.dateline = in.readLong();
            data.thumbnailUrl = in.readString();
            data.checked = in.readByte() != 0;
            data.mountId = in.readInt();
            data.filehash = in.readString();
            data.uuidhash = in.readString();
            data.lastMemberName = in.readString();
            return data;
        }

        @Override
        public FileData[] newArray(int size) {
            return new FileData[size];
        }
    };
}
