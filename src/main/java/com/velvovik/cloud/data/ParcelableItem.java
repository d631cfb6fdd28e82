/*
 * Carries the name, folder paths, remark, hash, size and selection state of an item, and can be
 * passed between Android components as a Parcelable. writeToParcel writes the fields in a fixed
 * order, and the protected Parcel constructor reads them back in that same order. CREATOR is the
 * entry point Android uses to rebuild items.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.ResponseData;

public class ParcelableItem extends ResponseData implements Parcelable {

    private String name;                    //名称
    private String parentPath;              //父级目录路径
    private String localPath;
    private String remark;
    private String hash;
    private long size;
    private boolean selected;

    @Override
    public int describeContents() {
        return 0;
    }


    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * Writes only the fields declared in this class; inherited response fields are not written.
     * The order must match the Parcel constructor exactly, or every later read gets the wrong
     * value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(parentPath);
        dest.writeString(localPath);
        dest.writeString(remark);
        dest.writeString(hash);
        dest.writeLong(size);
        // Parcel is given the boolean as a byte: 1 for true, 0 for false.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Reads in the same order as writeToParcel. Any non-zero byte counts as selected.
     */
    protected ParcelableItem(Parcel in) {
        name = in.readString();
        parentPath = in.readString();
        localPath = in.readString();
        remark = in.readString();
        hash = in.readString();
        size = in.readLong();
        selected = in.readByte() != 0;
    }

    public ParcelableItem() {

    }

    /**
     * Android looks up this static field by name to turn parcels back into ParcelableItem objects
     * and arrays. It must stay public, static and final.
     */
    public static final Creator<ParcelableItem> CREATOR = new Creator<ParcelableItem>() {
        @Override
        public ParcelableItem createFromParcel(Parcel in) {
            return new ParcelableItem(in);
        }

        @Override
        public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };
}
