/*
 * Holds one file entry's identifiers and metadata, filled from a parcel, from setters, or from a
 * FileItem2 through fromFile. It serves ItemInfo and ImageSource callers. The ItemInfo getters map
 * onto mountId, hash and dirFlag rather than onto fields named after them, and getAvatarUrl
 * delegates to getLabel.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.data.ImageSource;

/**
 * File entry shown in lists and passed as a Parcelable. Its thumbnail URL is built lazily for use
 * as the avatar source.
 */
public class FileItem implements Parcelable, ItemInfo, ImageSource {
    private int mountId;
    private String hash;
    private String fileName;
    private String fileHash;
    private String description;
    private String thumbnailUrl;
    private int dirFlag;
    private long fileSize;
    /**
     * cachedTime is neither written to nor read from the parcel, so an unparcelled item has it at
     * 0.
     */
    private long cachedTime = 0;
    private String fullPath;

    /**
     * New items are selectable by default. The flag travels through the parcel as one byte: 1 for
     * true, 0 for false.
     */
    private boolean selectable = true;

    public FileItem() {
    }


    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; the two methods must change together.
     */
    public FileItem(Parcel in) {
        mountId = in.readInt();
        hash = in.readString();
        fileName = in.readString();
        fileHash = in.readString();
        description = in.readString();
        // A thumbnail URL cached before parcelling comes back with the item, so getLabel returns
        // it without formatting again.
        thumbnailUrl = in.readString();
        dirFlag = in.readInt();
        fileSize = in.readLong();
        fullPath = in.readString();
        selectable = in.readByte() != 0;
    }

    /**
     * Builds and caches the thumbnail URL the first time it is found empty. Later calls return the
     * cached value even if the fields change.
     */
    public String getLabel() {

        // String.format fills the config pattern with hash, fileHash, the MIME type derived from
        // fileName, and mountId, in that order. Null and empty both count as empty here.
        if (TextUtils.isEmpty(thumbnailUrl))
            thumbnailUrl = String.format(VelvovikConfig.thumbnailUrlFormat, hash, fileHash, FileTypeUtils.getMimeType(fileName), mountId);

        return thumbnailUrl;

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
        dest.writeString(description);
        dest.writeString(thumbnailUrl);
        dest.writeInt(dirFlag);
        dest.writeLong(fileSize);
        dest.writeString(fullPath);
        dest.writeByte((byte) (selectable ? 1 : 0));
    }

    @Override
    public int getItemId() {
        // The ItemInfo id is the mount id, so every item from the same mount reports the same id.
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    @Override
    public String getItemName() {
        // The name reported to ItemInfo is the hash field. Within this class, fileName is read
        // only to get the MIME type in getLabel.
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getItemType() {
        // dirFlag is passed through unchanged as the item type.
        return dirFlag;
    }

    public void setDirFlag(int dirFlag) {
        this.dirFlag = dirFlag;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Copies values across field by field.
     */
    public static FileItem fromFile(FileItem2 file) {
        // thumbnailUrl is not copied, so getLabel formats it on first use; selectable keeps its
        // default of true.
        FileItem fileItem = new FileItem();
        fileItem.setMountId(file.getMountId());
        fileItem.setHash(file.getHash());
        fileItem.setFileName(file.getFileName());
        fileItem.setFileHash(file.getFileHash());
        fileItem.setDescription(file.getDescription());
        fileItem.setFileSize(file.getFileSize());
        fileItem.setDirFlag(file.getDirFlag());
        fileItem.setFullPath(file.getFullPath());
        return fileItem;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.FILE;
    }

    @Override
    public String getAvatarUrl() {
        return getLabel();
    }
}
