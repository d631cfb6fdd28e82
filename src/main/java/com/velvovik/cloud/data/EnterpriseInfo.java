/*
 * Holds one enterprise's data and the current member's rights in it. The data comes from a server
 * JSON object through fromJson or the long constructor, and the object is passed between Android
 * components through a Parcel. Two fields hold raw JSON text that is parsed when it is assigned:
 * property becomes an EnterprisePermission, and roles becomes a list of EntRoleData. Setting
 * either string therefore keeps its parsed form in step. The Parcel path carries only some fields,
 * so a rebuilt object has defaults for the rest, including the parsed permission and role list.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

/**
 * One enterprise entry built from a server JSON object and passed between components as a
 * Parcelable.
 */
public class EnterpriseInfo extends ResponseData implements Parcelable {

    private int entId;

    /**
     * create_org permission
     */
    private boolean enableCreateOrg;

    /**
     * publish notice permission
     */
    private boolean enablePublishNotice;

    private boolean entAdmin;

    private boolean entSuperAdmin;

    private String entName;

    private String addTime;

    private int addDateline;

    /**
     * Raw JSON text of the permission object; setProperty and the long constructor parse it into
     * permission.
     */
    private String property;

    private int state;

    /**
     * Raw JSON array text of the member's roles; setRoles and the long constructor parse it into
     * entRoles.
     */
    private String roles;

    /**
     * Parsed form of roles. It is null when roles is empty or is not a JSON array, and the Parcel
     * constructor does not restore it.
     */
    private ArrayList<EntRoleData> entRoles;

    /**
     * Parsed form of property. It is null when property was never set or could not be parsed, and
     * after a Parcel round trip.
     */
    private EnterprisePermission permission;

    private int memberCount;

    private String memberName;

    /**
     * In this class, extraString, timeStamp, dataVersion, extraInt and memberName3 are assigned
     * only by the Parcel constructor. Objects made by fromJson or the other constructors keep
     * their defaults.
     */
    private String extraString;

    private long timeStamp;

    private long dataVersion;

    private int extraInt;

    private ArrayList<EntItemData> memberName3;

    private boolean enableManageMember;

    private int productId;

    private String memberAccount;

    private String memberEmail;

    /**
     * Kept as the integer the server sends, not turned into a boolean like the permission flags.
     */
    private int isExpired;

    private int trial;

    private int superMemberId;

    /**
     * Taken from modules_setting.history_limit; it stays 0 when that object is absent.
     */
    private int historyLimit;

    public EnterpriseInfo() {
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
        // Only a non-empty string replaces permission. Setting null or "" after a valid value
        // changes property but leaves the earlier permission in place.
        if (!TextUtils.isEmpty(property)) {
            this.permission = EnterprisePermission.fromJson(property);
        }
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public int getAddDateline() {
        return addDateline;
    }

    public void setAddDateline(int addDateline) {
        this.addDateline = addDateline;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public String getMemberEmail() {
        return memberEmail;
    }

    public void setMemberEmail(String memberEmail) {
        this.memberEmail = memberEmail;
    }

    public String getMemberAccount() {
        return memberAccount;
    }

    public void setMemberAccount(String memberAccount) {
        this.memberAccount = memberAccount;
    }

    /**
     * 单个企业对象
     *
     * @param _entId
     * @param _entName
     * @param _property
     * @param _addTime
     * @param _addDateline
     * @param _roles
     * @param _enableManageMember
     * @param _enableCreateOrg
     * @param _enablePublishNotice
     * @param _entAdmin
     * @param _entSuperAdmin
     * @param _memberCount
     * @param _state
     */
    public EnterpriseInfo(int _entId, String _entName, String _property, String _addTime, int _addDateline, String _roles, boolean _enableManageMember, boolean _enableCreateOrg, boolean _enablePublishNotice, boolean _entAdmin, boolean _entSuperAdmin, int _memberCount, int _state, int _productId, int _isExpired, int _trial, int _superMemberId, int _history) {
        // Unlike fromJson, this constructor leaves memberName, memberEmail and memberAccount null.
        // It also derives permission without checking for an empty string.
        this.entId = _entId;
        this.property = _property;
        this.addTime = _addTime;
        this.addDateline = _addDateline;

        this.entName = _entName;
        this.roles = _roles;
        // The string passed as _roles is also parsed as a JSON array of roles. The role list
        // is null when that string is empty or is not valid JSON.
        this.entRoles = parseEntRoles(_roles);
        // EnterprisePermission.fromJson gives null for a null, empty or unparseable _property, so
        // permission can be null here. In the same case setProperty would have kept the old value.
        this.permission = EnterprisePermission.fromJson(_property);
        this.enableManageMember = _enableManageMember;
        this.enableCreateOrg = _enableCreateOrg;
        this.enablePublishNotice = _enablePublishNotice;
        this.entAdmin = _entAdmin;
        this.entSuperAdmin = _entSuperAdmin;
        this.memberCount = _memberCount;
        this.state = _state;
        this.productId = _productId;
        this.isExpired = _isExpired;
        this.trial = _trial;
        this.superMemberId = _superMemberId;
        this.historyLimit = _history;
    }


    /**
     * Builds an object from one list entry and returns null only for a null argument. Missing keys
     * fall back to optInt's 0 and optString's empty string. So a bare {} yields entId 0, empty
     * names, all flags false, and no permission or roles.
     */
    public static EnterpriseInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        EnterpriseInfo info = new EnterpriseInfo();
        info.setEntId(json.optInt("ent_id"));
        info.setEntName(json.optString("ent_name"));
        // A present "name" key overrides "ent_name", so an entry with both ends up with the value
        // of name.
        if (json.has("name")) {
            info.setEntName(json.optString("name"));
        }
        info.setAddDateline(json.optInt("add_dateline"));
        info.setAddTime(json.optString("addtime"));
        // The order of these calls does not matter. setProperty and setRoles each parse their own
        // string, and the boolean flags below are read from the top-level object, independent of
        // the flags inside property.
        info.setProperty(json.optString("property"));
        info.setRoles(json.optString("roles"));
        // Each flag is true only for the number 1. A value of 2 or a missing key gives false,
        // while the string "1" is coerced by optInt and gives true.
        info.setEnableManageMember(json.optInt("enable_manage_member") == 1);
        info.setEnableCreateOrg(json.optInt("enable_create_org") == 1);
        info.setEnablePublishNotice(json.optInt("enable_publish_notice") == 1);
        info.setEntAdmin(json.optInt("ent_admin") == 1);
        info.setEntSuperAdmin(json.optInt("ent_super_admin") == 1);
        info.setMemberName(json.optString("member_name"));
        info.setMemberCount(json.optInt("member_count"));
        info.setState(json.optInt("state"));
        info.setProductId(json.optInt("product_id"));
        info.setTrial(json.optInt("trial"));
        info.setIsExpired(json.optInt("is_expired"));

        info.setSuperMemberId(json.optInt("super_member_id"));

        info.setMemberEmail(json.optString("member_email"));
        info.setMemberAccount(json.optString("member_account"));

        // history_limit is nested; without a modules_setting object, historyLimit keeps its
        // default of 0.
        JSONObject modulesSetting = json.optJSONObject("modules_setting");
        if (modulesSetting != null) {
            info.setHistoryLimit(modulesSetting.optInt("history_limit"));
        }
        return info;
    }

    /**
     * Turns a JSON array string into role objects. Null or empty input returns null, as does text
     * that is not a JSON array; in that case the JSONException is printed and swallowed. "[]"
     * returns an empty list instead, so callers must tell null from empty.
     */
    public static ArrayList<EntRoleData> parseEntRoles(String entRoles) {
        if (TextUtils.isEmpty(entRoles)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(entRoles);
            ArrayList<EntRoleData> roles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Elements that are not JSON objects reach create as null. Any entry for which
                // create returns null is skipped, so the list can be shorter than the array.
                EntRoleData roleData = EntRoleData.create(array.optJSONObject(i));
                if (roleData != null) {
                    roles.add(roleData);
                }
            }
            return roles;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares ids, dates, names, the raw property and roles strings, the flags, the counts, the
     * product and trial values, and the contact strings. The parsed permission, entRoles and the
     * Parcel-only fields are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EnterpriseInfo)) return false;

        EnterpriseInfo that = (EnterpriseInfo) o;

        if (entId != that.entId) return false;
        if (addDateline != that.addDateline) return false;
        if (addTime != null ? !addTime.equals(that.addTime) : that.addTime != null) return false;
        if (entName != null ? !entName.equals(that.entName) : that.entName != null) return false;
        if (property != null ? !property.equals(that.property) : that.property != null)
            return false;
        if (roles != null ? !roles.equals(that.roles) : that.roles != null)
            return false;
        if (enableManageMember != that.enableManageMember) return false;
        if (enableCreateOrg != that.enableCreateOrg) return false;
        if (enablePublishNotice != that.enablePublishNotice) return false;
        if (entAdmin != that.entAdmin) return false;
        if (entSuperAdmin != that.entSuperAdmin) return false;
        if (memberName != null ? !memberName.equals(that.memberName) : that.memberName != null)
            return false;
        if (memberCount != that.memberCount) return false;
        if (state != that.state) return false;
        if (productId != that.productId) return false;
        if (trial != that.trial) return false;
        if (superMemberId != that.superMemberId) return false;
        if (historyLimit != that.historyLimit) return false;
        if (isExpired != that.isExpired) return false;
        if (memberEmail != null ? !memberEmail.equals(that.memberEmail) : that.memberEmail != null)
            return false;
        if (memberAccount != null ? !memberAccount.equals(that.memberAccount) : that.memberAccount != null)
            return false;

        return true;
    }

    /**
     * Mixes only fields that equals also compares, multiplying by 31 at each step, so equal
     * objects always get equal hashes. Fields such as productId and memberEmail affect equals but
     * not the hash.
     */
    @Override
    public int hashCode() {
        int result = entId;
        result = 31 * result + (property != null ? property.hashCode() : 0);
        result = 31 * result + (addTime != null ? addTime.hashCode() : 0);
        result = 31 * result + addDateline;
        result = 31 * result + (entName != null ? entName.hashCode() : 0);
        result = 31 * result + (roles != null ? roles.hashCode() : 0);
        result = 31 * result + (enableManageMember ? 1 : 0);
        result = 31 * result + (enableCreateOrg ? 1 : 0);
        result = 31 * result + (enablePublishNotice ? 1 : 0);
        result = 31 * result + (entAdmin ? 1 : 0);
        result = 31 * result + (entSuperAdmin ? 1 : 0);
        result = 31 * result + (memberName != null ? memberName.hashCode() : 0);
        result = 31 * result + memberCount;
        result = 31 * result + state;
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one method must be
     * mirrored in the other, or every later value is read from the wrong position. Fields left out
     * of the Parcel, such as addTime, productId and memberEmail, come back as defaults. permission
     * and entRoles are not rebuilt from property and roles.
     */
    public EnterpriseInfo(Parcel source) {
        entId = source.readInt();
        entName = source.readString();
        roles = source.readString();
        memberCount = source.readInt();
        extraInt = source.readInt();
        timeStamp = source.readLong();
        extraString = source.readString();
        memberName3 = source.readArrayList(EntItemData.class.getClassLoader());
        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        enableManageMember = source.readByte() != 0;
        enableCreateOrg = source.readByte() != 0;
        enablePublishNotice = source.readByte() != 0;
        entAdmin = source.readByte() != 0;
        entSuperAdmin = source.readByte() != 0;
        dataVersion = source.readLong();
        property = source.readString();
        state = source.readInt();
        superMemberId = source.readInt();
        historyLimit = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the layout the Parcel constructor reads back: 18 values in a fixed sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(entId);
        dest.writeString(entName);
        dest.writeString(roles);
        dest.writeInt(memberCount);
        dest.writeInt(extraInt);
        dest.writeLong(timeStamp);
        dest.writeString(extraString);
        dest.writeList(memberName3);
        dest.writeByte((byte) (enableManageMember ? 1 : 0));
        dest.writeByte((byte) (enableCreateOrg ? 1 : 0));
        dest.writeByte((byte) (enablePublishNotice ? 1 : 0));
        dest.writeByte((byte) (entAdmin ? 1 : 0));
        dest.writeByte((byte) (entSuperAdmin ? 1 : 0));
        dest.writeLong(dataVersion);
        dest.writeString(property);
        dest.writeInt(state);
        dest.writeInt(superMemberId);
        dest.writeInt(historyLimit);
    }

    /**
     * Lets Android recreate instances and arrays from a Parcel; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<EnterpriseInfo> CREATOR = new Creator<EnterpriseInfo>() {
        @Override
        public EnterpriseInfo createFromParcel(Parcel source) {
            return new EnterpriseInfo(source);
        }

        @Override
        public EnterpriseInfo[] newArray(int size) {
            return new EnterpriseInfo[size];
        }
    };

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRoles() {
        return roles;
    }

    /**
     * Reparses on every call, so entRoles always matches the last roles string given here. Null or
     * invalid text clears entRoles to null.
     */
    public void setRoles(String roles) {
        this.roles = roles;
        entRoles = parseEntRoles(roles);
    }

    public ArrayList<EntRoleData> getEntRoles() {
        return entRoles;
    }

    public EnterprisePermission getPermission() {
        return permission;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Only the Parcel constructor sets timeStamp, so it is 0 on objects built from JSON.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isEntAdmin() {
        return entAdmin;
    }

    public void setEntAdmin(boolean entAdmin) {
        this.entAdmin = entAdmin;
    }

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public boolean isEntSuperAdmin() {
        return entSuperAdmin;
    }

    public void setEntSuperAdmin(boolean entSuperAdmin) {
        this.entSuperAdmin = entSuperAdmin;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(int isExpired) {
        this.isExpired = isExpired;
    }

    public int getTrial() {
        return trial;
    }

    public void setTrial(int trial) {
        this.trial = trial;
    }

    public int getSuperMemberId() {
        return superMemberId;
    }

    public void setSuperMemberId(int superMemberId) {
        this.superMemberId = superMemberId;
    }

    public int getHistoryLimit() {
        return historyLimit;
    }

    public void setHistoryLimit(int historyLimit) {
        this.historyLimit = historyLimit;
    }
}
