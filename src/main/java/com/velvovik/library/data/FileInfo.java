package com.velvovik.library.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user may do with the files of a library (or with one file): the permission flags of
 * MountPropertyData, read under the names the chat and upload screens ask for.
 */
public class FileInfo extends MountPropertyData {

    public FileInfo() {
    }

    /**
     * A FileInfo holding the flags of data (all false for null).
     */
    public static FileInfo from(MountPropertyData data) {
        FileInfo info = new FileInfo();
        info.copyFrom(data);
        return info;
    }

    /**
     * Whether the files may be downloaded and opened.
     */
    public boolean canRead() {
        return canRead;
    }

    public boolean getFileRead() {
        return canRead;
    }

    /**
     * Whether an existing file may be replaced by an upload of the same name.
     */
    public boolean canOverwrite() {
        return canWrite;
    }

    /**
     * Takes over every flag of other (none when other is null or this object).
     */
    public void copyFrom(MountPropertyData other) {
        if (other == null || other == this) {
            return;
        }
        canPreview = other.canPreview;
        canRead = other.canRead;
        canUpload = other.canUpload;
        canWrite = other.canWrite;
        canDelete = other.canDelete;
        canLink = other.canLink;
        canRecycle = other.canRecycle;
        canDeleteCom = other.canDeleteCom;
        canViewHistory = other.canViewHistory;
        canDiscuss = other.canDiscuss;
        canManageEntGroup = other.canManageEntGroup;
        canManageEntOrg = other.canManageEntOrg;
        canManageEntMember = other.canManageEntMember;
        canManageOrgAdmin = other.canManageOrgAdmin;
        canManageOrgMember = other.canManageOrgMember;
        canUpgradeOrg = other.canUpgradeOrg;
        canQuitOrg = other.canQuitOrg;
        canDeleteOrg = other.canDeleteOrg;
    }

    public void update(MountPropertyData other) {
        copyFrom(other);
    }

    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return from(MountPropertyData.CREATOR.createFromParcel(in));
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
