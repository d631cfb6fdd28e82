/*
 * Holds one member's profile, ids, roles and permission flags, built from server JSON and passed
 * between Android components through a Parcel. Three factories read three JSON shapes: a full
 * single-member response in a Bundle, a list item, and a permission entry whose permission strings
 * are kept sorted. The Parcel constructor and writeToParcel must handle the fields in the same
 * order. Role ids gathered through addRole feed isEntOrg, which checks them against the enterprise
 * role table from MountDataBaseManager, and isOrgCreate. Equality and hashing use only the id,
 * name, letter, email and avatar URL.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.data.ImageSource;

public class MemberData extends MemberBase implements Parcelable, ImageSource {

    /**
     * These are values for the state field, but both create methods copy the JSON number as is, so
     * other values can appear.
     */
    public static final int MEMBER_STATE_DISABLE = 0;
    public static final int MEMBER_STATE_ENABLE = 1;
    public static final int MEMBER_STATE_INACTIVATED = 2;

    public static final String KEY_MEMBER_NAME = "member_name";

    public static final String KEY_MEMBER_ID = "member_id";

    public static final String KEY_MEMBER_EMAIL = "member_email";

    public static final String KEY_MEMBER_PHONE = "member_phone";

    public static final String KEY_MEMBER_LETTER = "member_letter";

    public static final String KEY_MOUNT_ID = "mount_id";

    public static final String KEY_ORG_ID = "org_id";

    public static final String KEY_GROUP_ID = "group_id";

    public static final String KEY_MEMBER_TITTLE = "member_title";

    public static final String KEY_PERMISSIONS = "permissions";

    public static final String KEY_MEMBER_STATE = "state";

    public static final String KEY_ENT_ID = "ent_id";

    public static final String KEY_OUT_ID = "out_id";

    public static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";

    public static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";

    public static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";

    public static final String KEY_IS_MEMBER = "is_member";

    public static final String KEY_IS_EXIST = "is_exist";

    public static final String KEY_USER_EMAIL = "email";
    public static final String KEY_USER_PHONE = "phone";
    public static final String KEY_USER_ID = "user_id";

    /**
     * email, logUrl, userEmail and userPhone start as "" rather than null, so their getters return
     * "" before any setter runs.
     */
    private String email = "";

    /**
     * Stays empty until it is set or until getLogUrl first builds it. Once filled it is kept, so a
     * later change of memberId or entId does not change it.
     */
    private String logUrl = "";

    private String userEmail = "";

    private String userPhone = "";

    /**
     * Holds role ids without duplicates as long as entries arrive through addRole or addRoles.
     * isEntOrg and isOrgCreate read it.
     */
    private ArrayList<Integer> roleArr = new ArrayList<>();

    /**
     * Holds enterprise ids added through addSearchEntId, also without duplicates.
     */
    private ArrayList<Integer> entIdsForSearch = new ArrayList<>();

    private int memberId;

    private int mountId;

    private int orgId;

    private String phone;

    private String userId;

    private String memberTitle;

    private int groupId;

    private boolean selected;

    private int memberType;

    private int state;

    private int entId;

    private String outId;

    /**
     * Kept sorted by LetterOrderComparator whenever it is assigned through setPermissions.
     */
    private ArrayList<String> permissions;

    private ArrayList<String> permissionString;

    private boolean checked;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a field on
     * only one side shifts every later read and scrambles the object. Fields that neither side
     * handles, such as enableManageMember, userEmail, userPhone and entIdsForSearch, come back
     * with their defaults.
     */
    protected MemberData(Parcel in) {
        super();
        name = in.readString();
        memberId = in.readInt();
        mountId = in.readInt();
        orgId = in.readInt();
        email = in.readString();
        userId = in.readString();
        phone = in.readString();
        memberLetter = in.readString();
        memberTitle = in.readString();
        groupId = in.readInt();
        logUrl = in.readString();
        selected = in.readByte() != 0;
        memberType = in.readInt();
        state = in.readInt();
        entId = in.readInt();
        outId = in.readString();
        roleArr = in.readArrayList(ArrayList.class.getClassLoader());
        permissions = in.readArrayList(ArrayList.class.getClassLoader());
        permissionString = in.readArrayList(ArrayList.class.getClassLoader());
        checked = in.readByte() != 0;
        isEntMember = in.readByte() != 0;
        isExist = in.readByte() != 0;
        libraryRoleId = in.readInt();
        enablePublishNotice = in.readByte() != 0;
        enableCreateOrg = in.readByte() != 0;
    }

    /**
     * Parcelable factory that Android uses to rebuild MemberData objects. The typed helpers only
     * back the two interface methods.
     */
    public static final Creator<MemberData> CREATOR = new Creator() {
        public MemberData createMemberFromParcel(Parcel in) {
            return new MemberData(in);
        }

        public MemberData[] newMemberArray(int size) {
            return new MemberData[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return createMemberFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newMemberArray(i);
        }
    };

    public MemberData() {

    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    private int libraryRoleId;

    public int getLibraryRoleId() {
        return libraryRoleId;
    }

    public void setLibraryRoleId(int libraryRoleId) {
        this.libraryRoleId = libraryRoleId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * Ignores a role that is already present, which keeps roleArr free of duplicates. The check is
     * a linear contains, so adding n roles one by one takes quadratic time in the worst case.
     */
    public void addRole(int role) {
        if (!this.roleArr.contains(role)) {
            this.roleArr.add(role);
        }
    }

    /**
     * Delegates each role to addRole, so a duplicate in the input, or one already held, is added
     * only once. For example, roles {2, 5, 2} on an empty list give {2, 5}.
     */
    public void addRoles(ArrayList<Integer> roles) {
        for (int role : roles) {
            addRole(role);
        }
    }

    public void addSearchEntId(int entId) {
        if (!this.entIdsForSearch.contains(entId)) {
            this.entIdsForSearch.add(entId);
        }
    }

    /**
     * Returns the live list, so a caller that modifies it changes this object; getRoleArr does the
     * same.
     */
    public ArrayList<Integer> getEntIdsForSearch() {
        return this.entIdsForSearch;
    }

    public ArrayList<Integer> getRoleArr() {
        return this.roleArr;
    }

    /**
     * Stores the list as given and skips the duplicate check that addRole applies.
     */
    public void setRoleArr(ArrayList<Integer> roles) {
        this.roleArr = roles;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getMemberTitle() {
        return memberTitle;
    }

    public void setMemberTitle(String memberTitle) {
        this.memberTitle = memberTitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Builds the URL lazily with String.format on the VelvovikConfig.USER_FACE_URL template,
     * passing memberId, entId and 128 in that order. Both ids must therefore be set before the
     * first call. For example, memberId 7 and entId 3 fill the template's arguments with 7, 3 and
     * 128, and that string is then cached in logUrl.
     */
    public String getLogUrl() {
        if (TextUtils.isEmpty(logUrl)) {
            logUrl = String.format(VelvovikConfig.USER_FACE_URL, memberId, entId, 128);
        }
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the given list in place before storing it, so the caller's own list is reordered too.
     * A null list is stored unsorted.
     */
    public void setPermissions(ArrayList<String> permissions) {
        if (permissions != null) {
            Collections.sort(permissions, new LetterOrderComparator());
        }
        this.permissions = permissions;
    }

    private boolean isExist;

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean isExist) {
        this.isExist = isExist;
    }

    private boolean isEntMember;

    public boolean isEntMember() {
        return isEntMember;
    }

    public void setEntMember(boolean isEntMember) {
        this.isEntMember = isEntMember;
    }

    /**
     * Reads a single-member response, with "response" holding the JSON text and "code" the status.
     * Text that cannot be parsed gives null. With code 200, missing keys fall back to 0 from
     * optInt and "" from optString, and each flag is true only when its key holds 1, so 0, 2 or a
     * missing key all give false. Any other code keeps only error_code and error_msg.
     */
    public static MemberData create(Bundle result) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(result.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }

        MemberData data = new MemberData();

        int code = result.getInt("code");
        data.setCode(code);

        if (code == 200) {
            data.setName(jsonObject.optString(KEY_MEMBER_NAME));
            data.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
            data.setMemberTitle(jsonObject.optString(KEY_MEMBER_TITTLE));
            data.setMemberLetter(jsonObject.optString(KEY_MEMBER_LETTER));
            data.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
            data.setUserId(jsonObject.optString(KEY_USER_ID));
            data.setPhone(jsonObject.optString(KEY_MEMBER_PHONE));
            data.setState(jsonObject.optInt(KEY_MEMBER_STATE));
            data.setEntId(jsonObject.optInt(KEY_ENT_ID));
            data.setOutId(jsonObject.optString(KEY_OUT_ID));
            data.setEnableCreateOrg(jsonObject.optInt(KEY_ENABLE_CREATE_ORG) == 1);
            data.setEnablePublishNotice(jsonObject.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);
            data.setEnableManageMember(jsonObject.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
            data.setEntMember(jsonObject.optInt(KEY_IS_MEMBER) == 1);
            data.setExist(jsonObject.optInt(KEY_IS_EXIST) == 1);
            data.setUserPhone(jsonObject.optString(KEY_USER_PHONE));
            data.setUserEmail(jsonObject.optString(KEY_USER_EMAIL));
        } else {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return data;
    }

    /**
     * Reads one member object from a list. Unlike the Bundle form, it also takes the mount, org
     * and group ids. The permission flags, the user phone and the user email keep their defaults.
     */
    public static MemberData create(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        MemberData data = new MemberData();
        data.setName(jsonObject.optString(KEY_MEMBER_NAME));
        data.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
        data.setPhone(jsonObject.optString(KEY_MEMBER_PHONE));
        data.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
        data.setUserId(jsonObject.optString(KEY_USER_ID));
        data.setMemberLetter(jsonObject.optString(KEY_MEMBER_LETTER));
        data.setMountId(jsonObject.optInt(KEY_MOUNT_ID));
        data.setOrgId(jsonObject.optInt(KEY_ORG_ID));
        data.setGroupId(jsonObject.optInt(KEY_GROUP_ID));
        data.setMemberTitle(jsonObject.optString(KEY_MEMBER_TITTLE));
        data.setState(jsonObject.optInt(KEY_MEMBER_STATE));
        data.setEntId(jsonObject.optInt(KEY_ENT_ID));
        data.setOutId(jsonObject.optString(KEY_OUT_ID));
        return data;
    }

    /**
     * Reads a permission entry. Its "permissions" array is copied as strings, then sorted through
     * setPermissions.
     */
    public static MemberData createPermissionData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        MemberData data = new MemberData();
        data.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
        data.setName(jsonObject.optString(KEY_MEMBER_NAME));
        data.setEmail(jsonObject.optString(KEY_MEMBER_EMAIL));
        JSONArray jsonArray = jsonObject.optJSONArray(KEY_PERMISSIONS);
        ArrayList<String> permissions = new ArrayList<>();
        for (int j = 0; j < jsonArray.length(); j++) {
            permissions.add(jsonArray.optString(j));
        }
        data.setPermissions(permissions);
        return data;
    }

    /**
     * Uses the same keys that createPermissionData reads, so the map mirrors a permission entry.
     * The permissions value is the stored list itself.
     */
    public HashMap<String, Object> getPermissionHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put(KEY_MEMBER_ID, memberId);
        map.put(KEY_MEMBER_NAME, name);
        map.put(KEY_MEMBER_EMAIL, email);
        map.put(KEY_PERMISSIONS, permissions);
        return map;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Two members are equal when memberId matches and email, memberLetter, logUrl and name each
     * match. A null field on this side matches a null or empty field on the other.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        MemberData data = (MemberData) object;

        if (this.memberId != data.memberId) {
            return false;
        }
        if (this.email != null ? !this.email.equals(data.email) : !TextUtils.isEmpty(data.email)) {
            return false;
        }
        if (this.memberLetter != null ? !this.memberLetter.equals(data.memberLetter) : !TextUtils.isEmpty(data.memberLetter)) {
            return false;
        }
        if (this.logUrl != null ? !this.logUrl.equals(data.logUrl) : !TextUtils.isEmpty(data.logUrl)) {
            return false;
        }
        if (this.name != null ? !this.name.equals(data.name) : !TextUtils.isEmpty(data.name)) {
            return false;
        }

        return true;
    }

    /**
     * Combines the same five fields that equals compares, using the usual multiply-by-31 step,
     * with null counted as 0.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (logUrl != null ? logUrl.hashCode() : 0);
        result = 31 * result + memberId;
        result = 31 * result + (memberLetter != null ? memberLetter.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }


    @Override
    public ImageSource.AvatarType getAvatarType() {
        return ImageSource.AvatarType.MEMBER;
    }

    /**
     * Returns the lazily built URL from getLogUrl, so asking for the avatar can fill logUrl.
     */
    @Override
    public String getAvatarUrl() {
        return getLogUrl();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns true when any role id in roleArr matches a role of the enterprise found by entId
     * whose property data has entOrg set. The result is false when no enterprise is found or
     * roleArr is empty. Role ids that are missing from the enterprise's list are skipped.
     */
    public boolean isEntOrg() {
        EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
        for (Integer integer : roleArr) {
            int role = integer;
            if (enterpriseInfo == null) {
                break;
            }
            for (EntRoleData roleData : enterpriseInfo.getEntRoles()) {
                if (roleData.getId() != role) {
                    continue;
                }
                if (roleData.getPropertyData().getEntOrg()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when roleArr contains -1.
     */
    public boolean isOrgCreate() {
        for (Integer role : roleArr) {
            if (role == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order here defines the Parcel layout that the Parcel constructor reads back. Each
     * boolean goes out as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(memberId);
        dest.writeInt(mountId);
        dest.writeInt(orgId);
        dest.writeString(email);
        dest.writeString(userId);
        dest.writeString(phone);
        dest.writeString(memberLetter);
        dest.writeString(memberTitle);
        dest.writeInt(groupId);
        dest.writeString(logUrl);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(memberType);
        dest.writeInt(state);
        dest.writeInt(entId);
        dest.writeString(outId);
        dest.writeList(roleArr);
        dest.writeList(permissions);
        dest.writeList(permissionString);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (isEntMember ? 1 : 0));
        dest.writeByte((byte) (isExist ? 1 : 0));
        dest.writeInt(libraryRoleId);
        dest.writeByte((byte) (enablePublishNotice ? 1 : 0));
        dest.writeByte((byte) (enableCreateOrg ? 1 : 0));
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }


    /**
     * These three flags are filled only by create(Bundle), each one true when its key holds 1.
     */
    private boolean enableManageMember;
    private boolean enablePublishNotice;
    private boolean enableCreateOrg;

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }
}
