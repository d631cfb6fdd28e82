package com.velvovik.library.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a RemindData from a Parcel: the member name, then the remind type.
 */
class RemindDataCreator implements Parcelable.Creator<RemindData> {

    @Override
    public RemindData createFromParcel(Parcel in) {
        RemindData data = new RemindData();
        data.memberName = in.readString();
        data.remindType = in.readInt();
        return data;
    }

    @Override
    public RemindData[] newArray(int size) {
        return new RemindData[size];
    }
}
