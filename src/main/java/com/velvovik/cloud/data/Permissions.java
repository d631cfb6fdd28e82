/*
 * Holds a user's rights as one boolean flag per right key, plus hide, hide-member, a link day
 * limit and a collection type. Several static parsers build it from different shapes: an object
 * with a "permissions" array, a collection object with a "permisson" array, a bare JSON array, a
 * basic array of three rights, or a raw string searched for key substrings. Unknown keys are
 * ignored and absent ones leave their flags false. hasPermissionFrom answers a numbered right
 * query. The object can also travel in a Parcel and be compared by value.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.library.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Permissions implements Parcelable {

    // Permission keys, listed in the order of the indices (starting at 1) used by getPermissionByIndex
    private static final String[] PERMISSION_KEYS = {"file_upload", "ent_group", "ent_org", "ent_member", "org_delete", "org_member",
            "org_upgrade", "org_admin", "org_quit", "file_read", "file_write", "file_preview", "file_delete",
            "file_recycle", "file_delete_com", "file_history", "file_discuss", "file_link"};

    /**
     * Every right flag starts false and the parsers only ever set flags to true, so a freshly
     * built object grants nothing.
     */
    private boolean fileRead;
    private boolean fileWrite;
    private boolean filePreview;
    private boolean fileDelete;
    private boolean fileRecycle;
    private boolean fileDeleteCom;
    private boolean fileHistory;
    private boolean fileDiscuss;
    private boolean fileLink;
    private boolean fileUpload;
    private boolean entGroup;
    private boolean entOrg;
    private boolean entMember;
    private boolean orgDelete;
    private boolean orgUpgrade;
    private boolean orgMember;
    private boolean orgAdmin;
    private boolean orgQuit;

    /**
     * Set only by fromJson, and not parceled, compared in equals or hashed.
     */
    private boolean orgCreate;

    /**
     * hide and hideMember come from integer fields where 1 means true and any other value means
     * false.
     */
    private boolean hide;
    private boolean hideMember;
    /**
     * Filled only by fromJson from "link_max_day", and 0 when that key is absent.
     */
    private int linkMaxDay;
    /**
     * Filled only by fromCollectionJson; it stays null on objects from the other parsers.
     */
    private String collectionType;

    public boolean getFileRead() {
        return fileRead;
    }

    public boolean getFileWrite() {
        return fileWrite;
    }

    public boolean getFilePreview() {
        return filePreview;
    }

    public boolean getFileDelete() {
        return fileDelete;
    }

    public boolean getFileRecycle() {
        return fileRecycle;
    }

    public boolean getFileDeleteCom() {
        return fileDeleteCom;
    }

    public boolean getFileHistory() {
        return fileHistory;
    }

    public boolean getFileLink() {
        return fileLink;
    }

    public boolean getFileUpload() {
        return fileUpload;
    }

    public boolean getEntOrg() {
        return entOrg;
    }

    public boolean getOrgDelete() {
        return orgDelete;
    }

    public boolean getOrgQuit() {
        return orgQuit;
    }

    public void setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
    }

    public void setFilePreview(boolean filePreview) {
        this.filePreview = filePreview;
    }

    public void setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
    }

    public void setFileLink(boolean fileLink) {
        this.fileLink = fileLink;
    }

    public void setFileDelete(boolean fileDelete) {
        this.fileDelete = fileDelete;
    }

    public boolean getHideMember() {
        return hideMember;
    }

    public void setHideMember(boolean hideMember) {
        this.hideMember = hideMember;
    }

    /**
     * fileRead is left out, so an object holding only file_read returns false, while any one of
     * the other nine file or upload rights returns true.
     */
    public boolean hasAnyFileRight() {
        return fileWrite || filePreview || fileDelete || fileRecycle || fileDeleteCom || fileHistory || fileDiscuss || fileLink || fileUpload;
    }

    public int getLinkMaxDay() {
        return linkMaxDay;
    }

    public void setLinkMaxDay(int linkMaxDay) {
        this.linkMaxDay = linkMaxDay;
    }


    /**
     * Reads the "permissions" array and the hide, link_max_day and hide_member fields. Unlike the
     * other parsers it also recognizes org_create, and it never sets collectionType.
     */
    public static Permissions fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        final Permissions dataObject = new Permissions();

        JSONArray array = jsonObject.optJSONArray("permissions");
        if (array != null) {
            // Each element is matched exactly and case-sensitively, so order and duplicates don't
            // matter and unknown names are skipped; a missing array leaves every right false while
            // the scalar fields below are still read.
            for (int j = 0; j < array.length(); j++) {
                String right = array.optString(j);

                if ("file_delete".equals(right)) {
                    dataObject.fileDelete = true;
                } else if ("file_delete_com".equals(right)) {
                    dataObject.fileDeleteCom = true;
                } else if ("file_history".equals(right)) {
                    dataObject.fileHistory = true;
                } else if ("file_discuss".equals(right)) {
                    dataObject.fileDiscuss = true;
                } else if ("file_link".equals(right)) {
                    dataObject.fileLink = true;
                } else if ("file_read".equals(right)) {
                    dataObject.fileRead = true;
                } else if ("file_write".equals(right)) {
                    dataObject.fileWrite = true;
                } else if ("file_preview".equals(right)) {
                    dataObject.filePreview = true;
                } else if ("file_recycle".equals(right)) {
                    dataObject.fileRecycle = true;
                } else if ("file_upload".equals(right)) {
                    dataObject.fileUpload = true;
                } else if ("ent_group".equals(right)) {
                    dataObject.entGroup = true;
                } else if ("ent_org".equals(right)) {
                    dataObject.entOrg = true;
                } else if ("org_admin".equals(right)) {
                    dataObject.orgAdmin = true;
                } else if ("org_delete".equals(right)) {
                    dataObject.orgDelete = true;
                } else if ("org_quit".equals(right)) {
                    dataObject.orgQuit = true;
                } else if ("org_upgrade".equals(right)) {
                    dataObject.orgUpgrade = true;
                } else if ("org_member".equals(right)) {
                    dataObject.orgMember = true;
                } else if ("ent_member".equals(right)) {
                    dataObject.entMember = true;
                } else if ("org_create".equals(right)) {
                    dataObject.orgCreate = true;
                }
            }
        }

        // optInt gives 0 for a missing key, so an absent hide or hide_member reads as false.
        dataObject.hide = jsonObject.optInt("hide") == 1;
        dataObject.setLinkMaxDay(jsonObject.optInt("link_max_day"));
        dataObject.setHideMember(jsonObject.optInt("hide_member") == 1);

        return dataObject;

    }

    /**
     * Null or empty input returns null before parsing, and malformed JSON prints the stack trace
     * and also returns null, so callers need only a null check.
     */
    public static Permissions fromJsonString(String rawString) {
        JSONObject jsonObject = null;
        try {
            if (TextUtils.isEmpty(rawString)) {
                return null;
            }
            jsonObject = new JSONObject(rawString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return null;
        }

        return fromJson(jsonObject);

    }

    /**
     * Reads the "permisson" array, the same key FileListResult uses for its permission string,
     * plus hide and collection_type. org_create is not recognized here, and linkMaxDay and
     * hideMember keep their defaults.
     */
    public static Permissions fromCollectionJson(JSONObject js) {

        if (js == null) {
            return null;
        }

        final Permissions permission = new Permissions();

        JSONArray array = js.optJSONArray("permisson");
        // A missing or non-array "permisson" value leaves all rights false; hide and
        // collectionType are still read.
        if (array != null) {
            for (int j = 0; j < array.length(); j++) {
                String right = array.optString(j);
                if ("file_delete".equals(right)) {
                    permission.fileDelete = true;
                } else if ("file_delete_com".equals(right)) {
                    permission.fileDeleteCom = true;
                } else if ("file_history".equals(right)) {
                    permission.fileHistory = true;
                } else if ("file_discuss".equals(right)) {
                    permission.fileDiscuss = true;
                } else if ("file_link".equals(right)) {
                    permission.fileLink = true;
                } else if ("file_read".equals(right)) {
                    permission.fileRead = true;
                } else if ("file_write".equals(right)) {
                    permission.fileWrite = true;
                } else if ("file_preview".equals(right)) {
                    permission.filePreview = true;
                } else if ("file_recycle".equals(right)) {
                    permission.fileRecycle = true;
                } else if ("file_upload".equals(right)) {
                    permission.fileUpload = true;
                } else if ("ent_group".equals(right)) {
                    permission.entGroup = true;
                } else if ("ent_org".equals(right)) {
                    permission.entOrg = true;
                } else if ("org_admin".equals(right)) {
                    permission.orgAdmin = true;
                } else if ("org_delete".equals(right)) {
                    permission.orgDelete = true;
                } else if ("org_quit".equals(right)) {
                    permission.orgQuit = true;
                } else if ("org_upgrade".equals(right)) {
                    permission.orgUpgrade = true;
                } else if ("org_member".equals(right)) {
                    permission.orgMember = true;
                } else if ("ent_member".equals(right)) {
                    permission.entMember = true;
                }
            }
        }

        permission.hide = js.optInt("hide") == 1;
        // optString returns an empty string rather than null when collection_type is absent.
        permission.collectionType = js.optString("collection_type");

        return permission;
    }

    /**
     * A null string returns null without logging; malformed JSON is logged and also returns null.
     */
    public static Permissions fromCollectionJsonString(String collectionJsonString) {
        if (collectionJsonString == null) return null;

        JSONObject collectionJson = null;
        try {
            collectionJson = new JSONObject(collectionJsonString);
        } catch (JSONException e) {
            AppLog.logError(Permissions.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (collectionJson == null) return null;
        return fromCollectionJson(collectionJson);
    }

    /**
     * Takes the rights array itself rather than an object, so hide, linkMaxDay, hideMember and
     * collectionType stay at their defaults; org_create is not recognized.
     */
    public static Permissions fromJsonArray(String permissionJsonArrayString) {
        if (permissionJsonArrayString == null) return null;

        JSONArray permissionJsonArray = null;
        try {
            permissionJsonArray = new JSONArray(permissionJsonArrayString);
        } catch (JSONException e) {
            AppLog.logError(Permissions.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (permissionJsonArray == null) return null;

        Permissions permission = new Permissions();
        // Uses the same exact matching as the object parsers; an empty array yields an object with
        // every flag false rather than null.
        for (int j = 0; j < permissionJsonArray.length(); j++) {
            String right = permissionJsonArray.optString(j);
            if ("file_delete".equals(right)) {
                permission.fileDelete = true;
            } else if ("file_delete_com".equals(right)) {
                permission.fileDeleteCom = true;
            } else if ("file_history".equals(right)) {
                permission.fileHistory = true;
            } else if ("file_discuss".equals(right)) {
                permission.fileDiscuss = true;
            } else if ("file_link".equals(right)) {
                permission.fileLink = true;
            } else if ("file_read".equals(right)) {
                permission.fileRead = true;
            } else if ("file_write".equals(right)) {
                permission.fileWrite = true;
            } else if ("file_preview".equals(right)) {
                permission.filePreview = true;
            } else if ("file_recycle".equals(right)) {
                permission.fileRecycle = true;
            } else if ("file_upload".equals(right)) {
                permission.fileUpload = true;
            } else if ("ent_group".equals(right)) {
                permission.entGroup = true;
            } else if ("ent_org".equals(right)) {
                permission.entOrg = true;
            } else if ("org_admin".equals(right)) {
                permission.orgAdmin = true;
            } else if ("org_delete".equals(right)) {
                permission.orgDelete = true;
            } else if ("org_quit".equals(right)) {
                permission.orgQuit = true;
            } else if ("org_upgrade".equals(right)) {
                permission.orgUpgrade = true;
            } else if ("org_member".equals(right)) {
                permission.orgMember = true;
            } else if ("ent_member".equals(right)) {
                permission.entMember = true;
            }
        }

        return permission;
    }

    /**
     * Recognizes only file_read, file_write and file_preview; every other name in the array is
     * ignored, even a right the other parsers know, such as file_delete.
     */
    public static Permissions fromJsonArrayBasic(String basciString) {
        if (basciString == null) return null;

        JSONArray basicJsonArray = null;
        try {
            basicJsonArray = new JSONArray(basciString);
        } catch (JSONException e) {
            AppLog.logError(Permissions.class.getSimpleName(), "json parse exception" + e.getMessage());
        }
        if (basicJsonArray == null) return null;

        Permissions permission = new Permissions();
        for (int i = 0; i < basicJsonArray.length(); i++) {
            String right = basicJsonArray.optString(i);
            if ("file_read".equals(right)) {
                permission.fileRead = true;
            } else if ("file_write".equals(right)) {
                permission.fileWrite = true;
            } else if ("file_preview".equals(right)) {
                permission.filePreview = true;
            }
        }

        return permission;
    }

    /**
     * Uses substring search instead of parsing, so the input need not be JSON but must not be
     * null. A string holding only "file_delete_com" also sets fileDelete, because that name
     * contains "file_delete"; org_create is not checked.
     */
    public static Permissions fromRawString(String right) {
        Permissions permission = new Permissions();
        if (right.contains("file_delete")) {
            permission.fileDelete = true;
        }
        if (right.contains("file_delete_com")) {
            permission.fileDeleteCom = true;
        }
        if (right.contains("file_history")) {
            permission.fileHistory = true;
        }
        if (right.contains("file_discuss")) {
            permission.fileDiscuss = true;
        }
        if (right.contains("file_link")) {
            permission.fileLink = true;
        }
        if (right.contains("file_read")) {
            permission.fileRead = true;
        }
        if (right.contains("file_write")) {
            permission.fileWrite = true;
        }
        if (right.contains("file_preview")) {
            permission.filePreview = true;
        }
        if (right.contains("file_recycle")) {
            permission.fileRecycle = true;
        }
        if (right.contains("file_upload")) {
            permission.fileUpload = true;
        }
        if (right.contains("ent_group")) {
            permission.entGroup = true;
        }
        if (right.contains("ent_org")) {
            permission.entOrg = true;
        }
        if (right.contains("org_admin")) {
            permission.orgAdmin = true;
        }
        if (right.contains("org_delete")) {
            permission.orgDelete = true;
        }
        if (right.contains("org_quit")) {
            permission.orgQuit = true;
        }
        if (right.contains("org_upgrade")) {
            permission.orgUpgrade = true;
        }
        if (right.contains("org_member")) {
            permission.orgMember = true;
        }
        if (right.contains("ent_member")) {
            permission.entMember = true;
        }
        return permission;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Writes exactly the 18 right flags, one byte each, in a fixed order that readFromParcel must
     * mirror. hide, hideMember, linkMaxDay, orgCreate and collectionType are not written, so a
     * copy read back from a Parcel has them at their defaults.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (fileRead ? 1 : 0));
        parcel.writeByte((byte) (fileWrite ? 1 : 0));
        parcel.writeByte((byte) (filePreview ? 1 : 0));
        parcel.writeByte((byte) (fileDelete ? 1 : 0));
        parcel.writeByte((byte) (fileRecycle ? 1 : 0));
        parcel.writeByte((byte) (fileDeleteCom ? 1 : 0));
        parcel.writeByte((byte) (fileHistory ? 1 : 0));
        parcel.writeByte((byte) (fileDiscuss ? 1 : 0));
        parcel.writeByte((byte) (fileLink ? 1 : 0));
        parcel.writeByte((byte) (fileUpload ? 1 : 0));
        parcel.writeByte((byte) (entGroup ? 1 : 0));
        parcel.writeByte((byte) (entOrg ? 1 : 0));
        parcel.writeByte((byte) (entMember ? 1 : 0));
        parcel.writeByte((byte) (orgDelete ? 1 : 0));
        parcel.writeByte((byte) (orgUpgrade ? 1 : 0));
        parcel.writeByte((byte) (orgMember ? 1 : 0));
        parcel.writeByte((byte) (orgAdmin ? 1 : 0));
        parcel.writeByte((byte) (orgQuit ? 1 : 0));
    }


    /**
     * The creator is raw-typed: createFromParcel and newArray return Object and delegate to the
     * typed helpers below, so the platform still receives Permissions instances and a
     * Permissions[] array.
     */
    public static final Parcelable.Creator<Permissions> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newPermissionArray(i);
        }

        // Reads the bytes back in the order writeToParcel wrote them, and any non-zero byte counts
        // as true. Adding or moving a flag in one method without the other shifts every later
        // flag.
        public Permissions readFromParcel(Parcel parcel) {
            Permissions permissions = new Permissions();
            permissions.fileRead = parcel.readByte() != 0;
            permissions.fileWrite = parcel.readByte() != 0;
            permissions.filePreview = parcel.readByte() != 0;
            permissions.fileDelete = parcel.readByte() != 0;
            permissions.fileRecycle = parcel.readByte() != 0;
            permissions.fileDeleteCom = parcel.readByte() != 0;
            permissions.fileHistory = parcel.readByte() != 0;
            permissions.fileDiscuss = parcel.readByte() != 0;
            permissions.fileLink = parcel.readByte() != 0;
            permissions.fileUpload = parcel.readByte() != 0;
            permissions.entGroup = parcel.readByte() != 0;
            permissions.entOrg = parcel.readByte() != 0;
            permissions.entMember = parcel.readByte() != 0;
            permissions.orgDelete = parcel.readByte() != 0;
            permissions.orgUpgrade = parcel.readByte() != 0;
            permissions.orgMember = parcel.readByte() != 0;
            permissions.orgAdmin = parcel.readByte() != 0;
            permissions.orgQuit = parcel.readByte() != 0;

            return permissions;
        }

        public Permissions[] newPermissionArray(int i) {
            return new Permissions[i];
        }


    };

    /**
     * Compares the 18 right flags plus hide. orgCreate, hideMember, linkMaxDay and collectionType
     * are ignored, so objects that differ only in those are equal.
     */
    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        if (obj == null || !(obj instanceof Permissions)) return false;

        Permissions right = (Permissions) obj;
        if (entGroup != right.entGroup) return false;
        if (entMember != right.entMember) return false;
        if (entOrg != right.entOrg) return false;
        if (fileDelete != right.fileDelete) return false;
        if (fileDeleteCom != right.fileDeleteCom) return false;
        if (fileDiscuss != right.fileDiscuss) return false;
        if (fileHistory != right.fileHistory) return false;
        if (fileLink != right.fileLink) return false;
        if (filePreview != right.filePreview) return false;
        if (fileRead != right.fileRead) return false;
        if (fileRecycle != right.fileRecycle) return false;
        if (fileUpload != right.fileUpload) return false;
        if (fileWrite != right.fileWrite) return false;
        if (hide != right.hide) return false;
        if (orgAdmin != right.orgAdmin) return false;
        if (orgDelete != right.orgDelete) return false;
        if (orgMember != right.orgMember) return false;
        if (orgQuit != right.orgQuit) return false;
        if (orgUpgrade != right.orgUpgrade) return false;

        return true;

    }

    /**
     * Folds the same 19 flags that equals compares, each as 0 or 1, multiplying by 31 at each
     * step, so equal objects hash alike. Example: only hide true gives 1, only orgQuit true gives
     * 1 × 31 = 31, and all false gives 0.
     */
    @Override
    public int hashCode() {
        int hashCode = fileRead ? 1 : 0;
        hashCode = hashCode * 31 + (fileWrite ? 1 : 0);
        hashCode = hashCode * 31 + (filePreview ? 1 : 0);
        hashCode = hashCode * 31 + (fileDelete ? 1 : 0);
        hashCode = hashCode * 31 + (fileRecycle ? 1 : 0);
        hashCode = hashCode * 31 + (fileDeleteCom ? 1 : 0);
        hashCode = hashCode * 31 + (fileHistory ? 1 : 0);
        hashCode = hashCode * 31 + (fileDiscuss ? 1 : 0);
        hashCode = hashCode * 31 + (fileLink ? 1 : 0);
        hashCode = hashCode * 31 + (fileUpload ? 1 : 0);
        hashCode = hashCode * 31 + (entGroup ? 1 : 0);
        hashCode = hashCode * 31 + (entOrg ? 1 : 0);
        hashCode = hashCode * 31 + (entMember ? 1 : 0);
        hashCode = hashCode * 31 + (orgDelete ? 1 : 0);
        hashCode = hashCode * 31 + (orgUpgrade ? 1 : 0);
        hashCode = hashCode * 31 + (orgMember ? 1 : 0);
        hashCode = hashCode * 31 + (orgAdmin ? 1 : 0);
        hashCode = hashCode * 31 + (orgQuit ? 1 : 0);
        hashCode = hashCode * 31 + (hide ? 1 : 0);

        return hashCode;
    }

    public String getCollectionType() {
        return collectionType;
    }

    /**
     * Uses devPermissions when teamId is positive and devPermissions is non-null, and otherwise
     * corePermissions, which must then be non-null. Example: teamId 0 with permission 13 returns
     * corePermissions.fileDelete, even when devPermissions is set.
     */
    public static boolean hasPermissionFrom(int teamId, Permissions devPermissions, Permissions corePermissions, int permission) {
        boolean hasPermission;
        if (teamId > 0 && devPermissions != null)
            hasPermission = devPermissions.getPermissionByIndex(permission);
        else
            hasPermission = corePermissions.getPermissionByIndex(permission);
        return hasPermission;
    }

    /**
     * Any index outside 1 to 18, such as 0 or 19, returns false; orgCreate, hide and hideMember
     * have no index and cannot be queried this way.
     */
    private boolean getPermissionByIndex(int permission) {
        boolean hasPermission;
        switch (permission) {
            case 10://file_read
                hasPermission = fileRead;
                break;
            case 11://file_write
                hasPermission = fileWrite;
                break;
            case 12://file_preview
                hasPermission = filePreview;
                break;
            case 13://file_delete
                hasPermission = fileDelete;
                break;
            case 14://file_recycle
                hasPermission = fileRecycle;
                break;
            case 15://file_delete_com
                hasPermission = fileDeleteCom;
                break;
            case 16://file_history
                hasPermission = fileHistory;
                break;
            case 17://file_discuss
                hasPermission = fileDiscuss;
                break;
            // 18 is file_link, the last entry of PERMISSION_KEYS.
            case 18:
                hasPermission = fileLink;
                break;
            case 9: //org_quit
                hasPermission = orgQuit;
                break;
            case 8://org_admin
                hasPermission = orgAdmin;
                break;
            case 7://org_upgrade
                hasPermission = orgUpgrade;
                break;
            case 6://org_member
                hasPermission = orgMember;
                break;
            case 5: //org_delete
                hasPermission = orgDelete;
                break;
            case 4://ent_member
                hasPermission = entMember;
                break;
            case 3://ent_org
                hasPermission = entOrg;
                break;
            case 2://ent_group
                hasPermission = entGroup;
                break;
            case 1://file_upload
                hasPermission = fileUpload;
                break;
            default:
                hasPermission = false;
                break;
        }
        return hasPermission;
    }
}
