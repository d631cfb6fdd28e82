/*
 * Holds the permission flags and hidden state of a mounted library, built either from a server
 * JSON object by fromJson or from a list of permission names by fromPermissions. Both map the same
 * eighteen names onto one boolean each and skip any other name. hasPermission reads six of the
 * file flags for a numeric code, and the getters expose a few flags directly. equals and hashCode
 * compare all eighteen flags plus hidden, and the object is passed between components as a
 * Parcelable through writeToParcel and CREATOR.
 */
package com.velvovik.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MountPropertyData implements Parcelable {

    /**
     * The same eighteen permission strings that fromJson and fromPermissions turn into flags; a
     * name added here sets nothing until a matching branch exists in both methods.
     */
    private static final String[] PERMISSION_NAMES = {
            "file_upload",
            "ent_group",
            "ent_org",
            "ent_member",
            "org_delete",
            "org_member",
            "org_upgrade",
            "org_admin",
            "org_quit",
            "file_read",
            "file_write",
            "file_preview",
            "file_delete",
            "file_recycle",
            "file_delete_com",
            "file_history",
            "file_discuss",
            "file_link",
    };

    //是否可预览
    boolean canPreview;
    //是否可下载
    boolean canRead;
    //是否可上传
    boolean canUpload;
    //是否可修改
    boolean canWrite;
    // 是否可以删除
    boolean canDelete;
    //是否可创建、编辑链接
    boolean canLink;
    // 是否可以进回收站
    boolean canRecycle;
    /**
     * Set only by the "file_delete_com" permission name. It has no getter, but it takes part in
     * equals, hashCode and the parcel like the other flags.
     */
    boolean canDeleteCom;
    //是否可查看历史
    boolean canViewHistory;
    //是否可以访问讨论区
    boolean canDiscuss;
    //是否可管理企业群组
    boolean canManageEntGroup;
    //是否可管理企业组织架构
    boolean canManageEntOrg;
    //是否可管理企业成员
    boolean canManageEntMember;
    //是否可以任命组织管理员
    boolean canManageOrgAdmin;
    //是否可以编辑组织下的成员
    boolean canManageOrgMember;
    //是否可以升级组织为企业
    boolean canUpgradeOrg;
    //是否有退出组织权限
    boolean canQuitOrg;
    //是否有删除组织权限
    boolean canDeleteOrg;
    /**
     * Set by fromJson from the "hide" key; fromPermissions never touches it, so objects built that
     * way always have it false.
     */
    private boolean hidden;


    /**
     * Returns null for a null object. Otherwise every flag starts false and only names found in
     * the "permissions" array switch flags on, so a missing array yields an object with no
     * permissions. Duplicate names are harmless and unknown names are skipped.
     */
    public static MountPropertyData fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }
        MountPropertyData mountPropertyData = new MountPropertyData();
        // optJSONArray returns null when "permissions" is missing or is not an array, and then the
        // loop is skipped.
        JSONArray permissionArray = jsonObject.optJSONArray("permissions");
        if(permissionArray != null){
            for(int i=0;i<permissionArray.length();i++){
                // optString never returns null here, because it falls back to an empty string, and
                // an empty or unknown name matches no branch below.
                String permissionName = permissionArray.optString(i);
                // The comparisons are exact and case-sensitive, so "FILE_READ" or " file_read"
                // sets nothing.
                if("file_delete".equals(permissionName)){
                    mountPropertyData.canDelete = true;
                } else if("file_delete_com".equals(permissionName)){
                    mountPropertyData.canDeleteCom = true;
                } else if ("file_history".equals(permissionName)){
                    mountPropertyData.canViewHistory = true;
                } else if("file_discuss".equals(permissionName)){
                    mountPropertyData.canDiscuss = true;
                } else if("file_link".equals(permissionName)){
                    mountPropertyData.canLink = true;
                } else if("file_read".equals(permissionName)){
                    mountPropertyData.canRead = true;
                } else if("file_write".equals(permissionName)){
                    mountPropertyData.canWrite = true;
                } else if("file_preview".equals(permissionName)){
                    mountPropertyData.canPreview = true;
                } else if("file_recycle".equals(permissionName)){
                    mountPropertyData.canRecycle = true;
                } else if("file_upload".equals(permissionName)){
                    mountPropertyData.canUpload = true;
                } else if("ent_group".equals(permissionName)){
                    mountPropertyData.canManageEntGroup = true;
                } else if("ent_org".equals(permissionName)){
                    mountPropertyData.canManageEntOrg = true;
                } else if("org_admin".equals(permissionName)){
                    mountPropertyData.canManageOrgAdmin = true;
                } else if("org_delete".equals(permissionName)){
                    mountPropertyData.canDeleteOrg = true;
                } else if("org_quit".equals(permissionName)){
                    mountPropertyData.canQuitOrg = true;
                } else if("org_upgrade".equals(permissionName)){
                    mountPropertyData.canUpgradeOrg = true;
                } else if("org_member".equals(permissionName)){
                    mountPropertyData.canManageOrgMember = true;
                } else if("ent_member".equals(permissionName)){
                    mountPropertyData.canManageEntMember = true;
                }
            }
        }
        // optInt falls back to 0 when "hide" is missing or not a number, so hidden is true only
        // for the value 1. For example, "hide": 1 gives true, while 0, 2 or a missing key give
        // false.
        int hidden = jsonObject.optInt("hide");
        mountPropertyData.hidden = (hidden == 1) ? true : false;
        return mountPropertyData;
    }

    /**
     * Uses the same name-to-flag mapping as fromJson, but reads the names from varargs, and hidden
     * stays false. A null element matches nothing, while a null array itself throws
     * NullPointerException at clone. Calling with no arguments returns an object with every flag
     * false.
     */
    public static MountPropertyData fromPermissions(String... permissionNames){
        MountPropertyData mountPropertyData = new MountPropertyData();
        String[] permissions = permissionNames.clone();
        for(int i=0;i<permissions.length;i++){
            String permissionName = permissions[i];
            if("file_delete".equals(permissionName)){
                mountPropertyData.canDelete = true;
            } else if("file_delete_com".equals(permissionName)){
                mountPropertyData.canDeleteCom = true;
            } else if ("file_history".equals(permissionName)){
                mountPropertyData.canViewHistory = true;
            } else if("file_discuss".equals(permissionName)){
                mountPropertyData.canDiscuss = true;
            } else if("file_link".equals(permissionName)){
                mountPropertyData.canLink = true;
            } else if("file_read".equals(permissionName)){
                mountPropertyData.canRead = true;
            } else if("file_write".equals(permissionName)){
                mountPropertyData.canWrite = true;
            } else if("file_preview".equals(permissionName)){
                mountPropertyData.canPreview = true;
            } else if("file_recycle".equals(permissionName)){
                mountPropertyData.canRecycle = true;
            } else if("file_upload".equals(permissionName)){
                mountPropertyData.canUpload = true;
            } else if("ent_group".equals(permissionName)){
                mountPropertyData.canManageEntGroup = true;
            } else if("ent_org".equals(permissionName)){
                mountPropertyData.canManageEntOrg = true;
            } else if("org_admin".equals(permissionName)){
                mountPropertyData.canManageOrgAdmin = true;
            } else if("org_delete".equals(permissionName)){
                mountPropertyData.canDeleteOrg = true;
            } else if("org_quit".equals(permissionName)){
                mountPropertyData.canQuitOrg = true;
            } else if("org_upgrade".equals(permissionName)){
                mountPropertyData.canUpgradeOrg = true;
            } else if("org_member".equals(permissionName)){
                mountPropertyData.canManageOrgMember = true;
            } else if("ent_member".equals(permissionName)){
                mountPropertyData.canManageEntMember = true;
            }
        }
        return mountPropertyData;
    }

    /**
     * Leaves every flag and hidden false; fromJson and fromPermissions start from this state and
     * only ever switch flags on.
     */
    public MountPropertyData() {
    }

    /** hasPermission code: download and open files. */
    public static final int PERMISSION_READ = 10;
    /** hasPermission code: upload files. */
    public static final int PERMISSION_UPLOAD = 11;
    /** hasPermission code: preview files. */
    public static final int PERMISSION_PREVIEW = 12;
    /** hasPermission code: change files. */
    public static final int PERMISSION_WRITE = 13;
    /** hasPermission code: delete files. */
    public static final int PERMISSION_DELETE = 14;
    /** hasPermission code: make links to files. */
    public static final int PERMISSION_LINK = 15;

    /**
     * Whether the user may do what code (PERMISSION_*) names with the file at path of a library
     * of team entId: always in a personal library (entId 0), else as data grants (never when data
     * is null or the code unknown).
     */
    public static boolean hasPermission(int entId, String path, MountPropertyData data, int code) {
        // Any entId of zero or below grants every code without looking at data, so even a null
        // data or an unknown code returns true here.
        if (entId <= 0) {
            return true;
        }
        if (data == null) {
            return false;
        }
        // Only the six PERMISSION_* codes are mapped, so the other twelve flags, such as
        // canRecycle or canDiscuss, cannot be queried through this method. Example: entId 5 with
        // code 14 returns data.canDelete.
        switch (code) {
            case PERMISSION_READ:
                return data.canRead;
            case PERMISSION_UPLOAD:
                return data.canUpload;
            case PERMISSION_PREVIEW:
                return data.canPreview;
            case PERMISSION_WRITE:
                return data.canWrite;
            case PERMISSION_DELETE:
                return data.canDelete;
            case PERMISSION_LINK:
                return data.canLink;
            // Any other code, including every value outside 10 to 15, is denied once entId is
            // positive.
            default:
                return false;
        }
    }

    public boolean getCanRead() {
        return canRead;
    }

    public boolean getCanWrite() {
        return canWrite;
    }

    public boolean getCanPreview() {
        return canPreview;
    }

    public boolean getCanDelete() {
        return canDelete;
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getCanViewHistory() {
        return canViewHistory;
    }

    /**
     * Two instances are equal when all eighteen flags and hidden match. The chained conditional
     * returns false at the first differing field and true only if none differ. The same reference
     * returns true at once, and null or another type returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o){
            if(o == null || !(o instanceof MountPropertyData)){
                return false;
            }
            MountPropertyData mountPropertyData = (MountPropertyData) o;
            return (this.canManageEntGroup != mountPropertyData.canManageEntGroup ? false :
                    this.canManageEntMember != mountPropertyData.canManageEntMember ? false :
                            this.canManageEntOrg != mountPropertyData.canManageEntOrg ? false :
                                    this.canDelete != mountPropertyData.canDelete ? false :
                                            this.canDeleteCom != mountPropertyData.canDeleteCom ? false :
                                                    this.canDiscuss != mountPropertyData.canDiscuss ? false :
                                                            this.canViewHistory != mountPropertyData.canViewHistory ? false :
                                                                    this.canLink != mountPropertyData.canLink ? false :
                                                                            this.canPreview != mountPropertyData.canPreview ? false :
                                                                                    this.canRead != mountPropertyData.canRead ? false  :
                                                                                            this.canRecycle != mountPropertyData.canRecycle ? false :
                                                                                                    this.canUpload != mountPropertyData.canUpload ? false :
                                                                                                            this.canWrite != mountPropertyData.canWrite ? false :
                                                                                                                    this.hidden != mountPropertyData.hidden ? false :
                                                                                                                            this.canManageOrgAdmin != mountPropertyData.canManageOrgAdmin ? false :
                                                                                                                                    this.canDeleteOrg != mountPropertyData.canDeleteOrg ? false :
                                                                                                                                            this.canManageOrgMember != mountPropertyData.canManageOrgMember ? false :
                                                                                                                                                    this.canQuitOrg != mountPropertyData.canQuitOrg ? false :
                                                                                                                                                            this.canUpgradeOrg != mountPropertyData.canUpgradeOrg ? false : true);
        }
        return true;
    }

    public boolean getHidden() {
        return hidden;
    }

    /**
     * Folds the eighteen flags in a fixed order, adding each as 0 or 1 and multiplying the running
     * sum by 31, then adds hidden without multiplying. Equal objects share all these fields, so
     * they get equal hashes. Example: all false gives 0, only hidden true gives 1, and only
     * canQuitOrg true gives 31. Flags earlier in the chain are multiplied by high powers of 31
     * that exceed the int range and wrap silently, which does not break hashing.
     */
    @Override
    public int hashCode() {
        int result = 31 * (this.canRead ? 1 : 0);
        result = 31 * (result + (this.canWrite ? 1 : 0));
        result = 31 * (result + (this.canPreview ? 1 : 0));
        result = 31 * (result + (this.canDelete ? 1 : 0));
        result = 31 * (result + (this.canRecycle ? 1 : 0));
        result = 31 * (result + (this.canDeleteCom ? 1 : 0));
        result = 31 * (result + (this.canViewHistory ? 1 : 0));
        result = 31 * (result + (this.canDiscuss ? 1 : 0));
        result = 31 * (result + (this.canLink ? 1 : 0));
        result = 31 * (result + (this.canUpload ? 1 : 0));
        result = 31 * (result + (this.canManageEntGroup ? 1 : 0));
        result = 31 * (result + (this.canManageEntOrg ? 1 : 0));
        result = 31 * (result + (this.canManageEntMember ? 1 : 0));
        result = 31 * (result + (this.canDeleteOrg ? 1 : 0));
        result = 31 * (result + (this.canUpgradeOrg ? 1 : 0));
        result = 31 * (result + (this.canManageOrgMember ? 1 : 0));
        result = 31 * (result + (this.canManageOrgAdmin ? 1 : 0));
        result = 31 * (result + (this.canQuitOrg ? 1 : 0));
        result = result + (this.hidden ? 1 : 0);
        return result;
    }

    /**
     * Writes one byte per flag, 1 for true and 0 for false, eighteen bytes in this fixed order.
     * Whatever reads the parcel back must read them in exactly this order, or values land in the
     * wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.canRead ? 1 : 0));
        dest.writeByte((byte) (this.canWrite ? 1 : 0));
        dest.writeByte((byte) (this.canPreview ? 1 : 0));
        dest.writeByte((byte) (this.canDelete ? 1 : 0));
        dest.writeByte((byte) (this.canRecycle ? 1 : 0));
        dest.writeByte((byte) (this.canDeleteCom ? 1 : 0));
        dest.writeByte((byte) (this.canViewHistory ? 1 : 0));
        dest.writeByte((byte) (this.canDiscuss ? 1 : 0));
        dest.writeByte((byte) (this.canLink ? 1 : 0));
        dest.writeByte((byte) (this.canUpload ? 1 : 0));
        dest.writeByte((byte) (this.canManageEntGroup ? 1 : 0));
        dest.writeByte((byte) (this.canManageEntOrg ? 1 : 0));
        dest.writeByte((byte) (this.canManageEntMember ? 1 : 0));
        dest.writeByte((byte) (this.canDeleteOrg ? 1 : 0));
        dest.writeByte((byte) (this.canUpgradeOrg ? 1 : 0));
        dest.writeByte((byte) (this.canManageOrgMember ? 1 : 0));
        dest.writeByte((byte) (this.canManageOrgAdmin ? 1 : 0));
        dest.writeByte((byte) (this.canQuitOrg ? 1 : 0));
    }

    /**
     * Android uses this CREATOR to rebuild instances from a parcel, so its reading order must
     * match writeToParcel.
     */
    public static final Creator<MountPropertyData> CREATOR = new MountPropertyDataCreator();
}
