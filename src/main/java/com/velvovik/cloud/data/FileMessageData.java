/*
 * Describes a file attached to a message. It is parsed from a JSON object, or from the first
 * object of a JSON array string, and passed between components as a Parcelable. It also serves as
 * an ItemInfo and as an ImageSource whose avatar url is a thumbnail url built lazily from the
 * configured format. toMap writes most fields back under the same keys that fromJson reads.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.util.AppLog;

public class FileMessageData implements Parcelable, ItemInfo, ImageSource {
    private String fileName;
    private String url;
    private String hash;
    private String fileHash;
    private String extra;
    private long fileSize;
    private String hid;
    private int mountId;
    private int dirFlag;
    private String fullPath;
    private int status;
    private long reserved = 0;

    public FileMessageData() {
    }

    /**
     * Reads in the exact order writeToParcel writes, so reordering either side alone shifts every
     * later field. Because url is included, a cached thumbnail url travels with the object.
     */
    public FileMessageData(Parcel in) {
        mountId = in.readInt();
        hash = in.readString();
        fileName = in.readString();
        fileHash = in.readString();
        hid = in.readString();
        url = in.readString();
        dirFlag = in.readInt();
        fileSize = in.readLong();
        fullPath = in.readString();
        status = in.readInt();
        extra = in.readString();
    }

    /**
     * Null or empty input, an empty array and a parse error (which is logged) all give null. Only
     * element 0 is used, so "[{...},{...}]" yields the first file.
     */
    public static FileMessageData fromJsonArray(String message){
        if(TextUtils.isEmpty(message)){
            return null;
        }

        try {
            JSONArray array = new JSONArray(message);

            if(array.length() > 0){
                return fromJson(array.optJSONObject(0));
            }

        } catch (JSONException e) {
            AppLog.logError("DialogMessageFileData", "json parse exception:"+e.getMessage());
        }

        return null;
    }

    /**
     * url and extra are left unset here, so getUrl builds the url on its first call.
     */
    public static FileMessageData fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        FileMessageData data = new FileMessageData();
        data.setFileHash(jsonObject.optString("filehash"));
        data.setFileName(jsonObject.optString("filename"));
        data.setHash(jsonObject.optString("hash"));
        data.setHid(jsonObject.optString("hid"));
        data.setMountId(jsonObject.optInt("mount_id"));
        data.setDirFlag(jsonObject.optInt("dir"));
        data.setFileSize(jsonObject.optLong("filesize"));
        data.setFullPath(jsonObject.optString("fullpath"));
        data.setStatus(jsonObject.optInt("status"));

        return data;
    }

    // Built lazily from the configured format and cached
    public String getUrl() {
        // The format arguments are hash, fileHash, the encoded file name and mountId. Once url is
        // non-empty, that value is reused even if those fields change later.
        if (TextUtils.isEmpty(url)) {
            url = String.format(VelvovikConfig.thumbnailUrlFormat, hash, fileHash, FileTypeUtils.encodeFileName(fileName), mountId);
        }

        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mountId);
        dest.writeString(hash);
        dest.writeString(fileName);
        dest.writeString(fileHash);
        dest.writeString(hid);
        dest.writeString(url);
        dest.writeInt(dirFlag);
        dest.writeLong(fileSize);
        dest.writeString(fullPath);
        dest.writeInt(status);
        dest.writeString(extra);
    }

    public static final Parcelable.Creator<FileMessageData> CREATOR = new Parcelable.Creator<FileMessageData>() {
        public FileMessageData createFromParcel(Parcel in) {
            return new FileMessageData(in);
        }

        public FileMessageData[] newArray(int size) {
            return new FileMessageData[size];
        }
    };

    /**
     * The ItemInfo view maps the id to mountId, the name to hash and the type to dirFlag.
     */
    @Override
    public int getItemId() {
        return mountId;
    }

    public void setMountId(int mountID) {
        this.mountId = mountID;
    }

    @Override
    public String getItemName() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    @Override
    public int getItemType() {
        return dirFlag;
    }

    public void setDirFlag(int dir) {
        this.dirFlag = dir;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    // Directories get a trailing slash
    public String getDirPath() {
        // Only dirFlag 1 counts as a directory: "/a/b" becomes "/a/b/", while "/a/b/" is
        // unchanged.
        if(dirFlag == 1) {
            return fullPath + (fullPath.endsWith("/") ? "" : "/");
        }

        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * status, url and extra are left out; mount_id, filesize and dir are stored as boxed numbers.
     */
    public HashMap<String, Object> toMap(){
        HashMap<String, Object> map = new HashMap<>();
        map.put("mount_id", mountId);
        map.put("hash", hash);
        map.put("filename", fileName);
        map.put("filehash",fileHash);
        map.put("hid", hid);
        map.put("filesize", fileSize);
        map.put("dir", dirFlag);
        map.put("fullpath", fullPath);
        return map;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.FILE;
    }

    /**
     * Goes through getUrl, so asking for the avatar fills the url cache.
     */
    @Override
    public String getAvatarUrl() {
        return getUrl();
    }
}
