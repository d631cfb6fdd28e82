/*
 * Rebuilds a MountPropertyData from a Parcel as eighteen permission flags, one byte each, where
 * any nonzero byte reads as true.
 */
package com.velvovik.library.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MountPropertyData from a Parcel, reading the flags in the order writeToParcel writes
 * them.
 */
class MountPropertyDataCreator implements Parcelable.Creator<MountPropertyData> {

    @Override
    public MountPropertyData createFromParcel(Parcel in) {
        MountPropertyData data = new MountPropertyData();
        // Each readByte moves the parcel's position on by one flag, so adding, dropping or
        // reordering a read here shifts every later flag onto the wrong field.
        data.canRead = in.readByte() != 0;
        data.canWrite = in.readByte() != 0;
        data.canPreview = in.readByte() != 0;
        data.canDelete = in.readByte() != 0;
        data.canRecycle = in.readByte() != 0;
        data.canDeleteCom = in.readByte() != 0;
        data.canViewHistory = in.readByte() != 0;
        data.canDiscuss = in.readByte() != 0;
        data.canLink = in.readByte() != 0;
        data.canUpload = in.readByte() != 0;
        data.canManageEntGroup = in.readByte() != 0;
        data.canManageEntOrg = in.readByte() != 0;
        data.canManageEntMember = in.readByte() != 0;
        data.canDeleteOrg = in.readByte() != 0;
        data.canUpgradeOrg = in.readByte() != 0;
        data.canManageOrgMember = in.readByte() != 0;
        data.canManageOrgAdmin = in.readByte() != 0;
        data.canQuitOrg = in.readByte() != 0;
        return data;
    }

    @Override
    public MountPropertyData[] newArray(int size) {
        // The slots start null; this only sizes an array for a Parcel to fill when it reads an
        // array of these.
        return new MountPropertyData[size];
    }
}
