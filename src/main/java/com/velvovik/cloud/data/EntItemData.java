/*
 * Parcelable pair of an int id and a name. The Parcel constructor reads the fields in the order
 * writeToParcel writes them, and CREATOR hands the system that constructor and sized arrays.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a list an EnterpriseInfo carries through a Parcel: an id with its name.
 */
public class EntItemData implements Parcelable {
    private int id;
    private String name;

    public EntItemData() {
    }

    /**
     * Reads id and then name, matching writeToParcel; changing either order alone would corrupt
     * both fields.
     */
    protected EntItemData(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<EntItemData> CREATOR = new Creator<EntItemData>() {
        @Override
        public EntItemData createFromParcel(Parcel source) {
            return new EntItemData(source);
        }

        @Override
        public EntItemData[] newArray(int size) {
            // Only allocates the array; its entries stay null until filled.
            return new EntItemData[size];
        }
    };
}
