/*
 * Describes one library mount as seen by a member: sizes, organisation details, role ids and a
 * parsed Permissions object. fromJson reads a list entry and fromBundle reads a single response
 * after checking its code; both route values through the setters. setRoleString and setProperty
 * parse their strings into roleIds and properties. getLibraryName can replace the stored name.
 * equals and hashCode cover a fixed set of fields that leaves out memberId, email, the counts,
 * role data and storageEthernet.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryMember extends ResponseData implements ImageSource {
    /**
     * Within this file only EDITOR is used, through its ordinal 2 in fromBundle. The order of the
     * constants therefore decides that stored value.
     */
    public enum MemberRole {SUPER_MANAGER, MANAGER, EDITOR, BOOKER, VIEWER, PREVIEWER}
    private int mountId;
    private String memberName;
    /**
     * email starts empty and memberType starts at -1 until a setter, the full constructor or a
     * factory assigns them.
     */
    private String email = "";
    private int memberType = -1;
    private int memberId;
    private int orgId;
    private int entId;
    private long sizeUse;
    private long sizeTotal;
    private String libraryName;
    private long sizeOrgUse;
    private long sizeOrgTotal;
    private String orgLogoUrl;
    private String orgDescription;
    private boolean enabled;
    private int memberCount;
    /**
     * Defaults to 1. fromJson replaces it only when the key exists, and fromBundle never sets it.
     */
    private int storageEthernet = 1;
    private String property;
    private String roleString;
    private boolean shared;
    private long addDateline;
    private int orgType;
    /**
     * Starts empty. setRoleString replaces it as a whole, and only when its string parses as a
     * JSON array.
     */
    private ArrayList<Integer> roleIds = new ArrayList<>();
    /**
     * Parsed Permissions kept beside the raw property string. It can lag behind property after
     * setProperty is called with false.
     */
    private Permissions properties;
    private int ownerMemberId;
    private int groupCount;
    private String storagePoint;

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property,boolean isSubmount){
        // With false, properties keeps whatever it held before, possibly parsed from an earlier
        // string. fromJson calls it this way and parses separately at its end.
        this.property=property;
        // Permissions are only re-parsed when asked for
        if (isSubmount){
            properties=Permissions.fromJsonString(property);
        }
    }

    public boolean isShared() {
        return shared;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public String getOrgLogoUrl() {
        return orgLogoUrl;
    }

    public void setOrgLogoUrl(String orgLogoUrl) {
        this.orgLogoUrl = orgLogoUrl;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.LIBRARY;
    }

    @Override
    public String getAvatarUrl() {
        return getOrgLogoUrl();
    }

    public LibraryMember() {

    }

    public LibraryMember(int mountId, String memberName, int orgId, int entId, String libraryName, long sizeUse, long sizeTotal, long sizeOrgUse, long sizeOrgTotal, String orgLogoUrl, String orgDescription, int memberType, String property, int orgType, long addDateline, int memberCount, int ownerMemberId, int groupCount, String storagePoint, int storageEthernet) {
        this.mountId = mountId;
        this.memberName = memberName;
        this.orgId = orgId;
        this.entId = entId;
        this.libraryName = libraryName;
        this.sizeUse = sizeUse;
        this.sizeTotal = sizeTotal;
        this.sizeOrgUse = sizeOrgUse;
        this.sizeOrgTotal = sizeOrgTotal;
        this.orgLogoUrl = orgLogoUrl;
        this.orgDescription = orgDescription;
        this.memberType = memberType;
        this.property = property;
        // This constructor parses permissions unconditionally, whatever the string is.
        this.properties = Permissions.fromJsonString(property);
        this.orgType = orgType;
        this.addDateline = addDateline;
        this.memberCount = memberCount;
        this.ownerMemberId = ownerMemberId;
        this.groupCount = groupCount;
        this.storagePoint = storagePoint;
        this.storageEthernet = storageEthernet;
    }

    public ArrayList<Integer> getRoleIds() {
        return roleIds;
    }

    public String getRoleString() {
        return roleString;
    }

    public void setRoleString(String roleString) {
        try {
            // For example, "[1,3]" gives roleIds [1, 3], and a non-numeric element becomes 0
            // through optInt. An empty or invalid string throws, is logged, and leaves the
            // previous roleIds in place.
            JSONArray jsonArray = new JSONArray(roleString);
            ArrayList<Integer> roleIds = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                roleIds.add(jsonArray.optInt(i));
            }
            this.roleIds = roleIds;
        } catch (Exception e) {
            AppLog.logError("CompareMount", "setRoleString json parse exception" + roleString);
        }
        // roleString is stored even when parsing failed, so it can disagree with roleIds.
        this.roleString = roleString;
    }

    public int getStorageEthernet() {
        return storageEthernet;
    }

    public void setStorageEthernet(int storageEthernet) {
        this.storageEthernet = storageEthernet;
    }

    public long getAddDateline() {
        return addDateline;
    }

    public void setAddDateline(long addDateline) {
        this.addDateline = addDateline;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }

    public long getSizeOrgTotal() {
        return sizeOrgTotal;
    }

    public void setSizeOrgTotal(long sizeOrgTotal) {
        this.sizeOrgTotal = sizeOrgTotal;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getLibraryName() {
        // For orgType 20 the stored field is overwritten with a localized string from the
        // application instance on every call. Any later equals or hashCode then sees that string
        // rather than the server name.
        if (orgType == 20) {
            libraryName = GKApplication.getInstance().getString(R.string.yk_library_name_personal_library);
        }
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public long getSizeUse() {
        return sizeUse;
    }

    public void setSizeUse(long sizeUse) {
        this.sizeUse = sizeUse;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public long getSizeOrgUse() {
        return sizeOrgUse;
    }

    public void setSizeOrgUse(long sizeOrgUse) {
        this.sizeOrgUse = sizeOrgUse;
    }

    public int getOwnerMemberId() {
        return ownerMemberId;
    }

    public void setOwnerMemberId(int ownerMemberId) {
        this.ownerMemberId = ownerMemberId;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public static LibraryMember fromJson(JSONObject json) {
        // A null object gives null, which LibraryMemberList relies on to drop entries.
        if (json == null) {
            return null;
        }
        LibraryMember mount = new LibraryMember();
        mount.setMountId(json.optInt("mount_id"));
        mount.setMemberName(json.optString("member_name"));
        mount.setEmail(json.optString("member_email"));
        mount.setMemberId(json.optInt("member_id"));
        mount.setMemberType(json.optInt("member_type"));
        mount.setOrgId(json.optInt("org_id"));
        mount.setEntId(json.optInt("ent_id"));
        mount.setLibraryName(json.optString("org_name"));
        // Absent size keys become -2 and an absent member_count becomes -1, which keeps them apart
        // from a real 0.
        mount.setSizeOrgUse(json.optLong("size_org_use", -2));
        mount.setSizeOrgTotal(json.optLong("size_org_total", -2));
        mount.setOrgLogoUrl(json.optString("org_logo_url"));
        mount.setSizeUse(json.optLong("size_use", -2));
        mount.setSizeTotal(json.optLong("size_total", -2));
        mount.setOrgDescription(json.optString("org_description"));
        mount.setMemberCount(json.optInt("member_count", -1));
        // Passing false skips parsing here; properties is set from the stored property string at
        // the end of this method instead.
        mount.setProperty(json.optString("property"), false);
        mount.setOrgType(json.optInt("org_type"));
        mount.setAddDateline(json.optLong("add_dateline"));
        mount.setOwnerMemberId(json.optInt("owner_member_id"));
        mount.setGroupCount(json.optInt("group_count"));
        // optString gives an empty string when role_ids is absent. setRoleString then fails to
        // parse it, logs, and keeps the empty default list.
        mount.setRoleString(json.optString("role_ids"));
        mount.setStoragePoint(json.optString("storage_point"));
        // "storage_ethernet" is copied into storageEthernet only when present, so the default of 1
        // survives otherwise.
        if (json.has("storage_ethernet")) {
            mount.setStorageEthernet(json.optInt("storage_ethernet"));
        }
        mount.properties = Permissions.fromJsonString(mount.getProperty());
        return mount;
    }

    public static LibraryMember fromBundle(Bundle bundle) {
        JSONObject data = null;
        try {
            // A missing or malformed response returns null instead of an object carrying an error.
            data = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (data == null) {
            return null;
        }
        LibraryMember libraryMember = new LibraryMember();
        int code = bundle.getInt("code");
        libraryMember.setCode(code);
        if (code == 200) {
            libraryMember.setMountId(data.optInt("mount_id"));
            libraryMember.setMemberName(data.optString("member_name"));
            libraryMember.setEmail(data.optString("member_email"));
            libraryMember.setMemberId(data.optInt("member_id"));
            libraryMember.setOrgId(data.optInt("org_id"));
            libraryMember.setEntId(data.optInt("ent_id"));
            libraryMember.setLibraryName(data.optString("org_name"));
            libraryMember.setOrgLogoUrl(data.optString("org_logo_url"));

            libraryMember.setSizeUse(data.optLong("size_use", -2));
            libraryMember.setSizeTotal(data.optLong("size_total", -2));
            // When entId is positive, the org-level sizes mirror the member's own sizes; for
            // example, entId 7 with size_use 500 sets sizeOrgUse to 500. Otherwise they keep their
            // field default of 0.
            if (libraryMember.getEntId() > 0) {
                libraryMember.setSizeOrgUse(libraryMember.getSizeUse());
                libraryMember.setSizeOrgTotal(libraryMember.getSizeTotal());
            }
            // A positive entId forces the role to EDITOR's ordinal, 2, and member_type is ignored.
            // Only an entId of 0 or below reads member_type.
            libraryMember.setMemberType(libraryMember.getEntId() > 0 ? MemberRole.EDITOR.ordinal() : data.optInt("member_type"));
            libraryMember.setOrgDescription(data.optString("org_description"));
            libraryMember.setMemberCount(data.optInt("member_count", -1));
            libraryMember.setOrgType(data.optInt("org_type"));
            libraryMember.setAddDateline(data.optLong("add_dateline"));
            // True here, so properties is parsed at once from the response.
            libraryMember.setProperty(data.optString("property"), true);
            libraryMember.setGroupCount(data.optInt("group_count"));
            libraryMember.setRoleString(data.optString("role_ids"));
            // storage_ethernet is not read on this path, so storageEthernet stays 1.
            libraryMember.setStoragePoint(data.optString("storage_point"));
        } else {
            libraryMember.setErrorCode(data.optInt("error_code"));
            libraryMember.setErrorMsg(data.optString("error_msg"));
        }
        return libraryMember;
    }

    public Permissions getProperties() {
        return properties;
    }

    /**
     * Compares the same fields as hashCode. A null orgDescription or orgLogoUrl is treated as equal
     * to an empty one on the other side.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LibraryMember that = (LibraryMember) o;

        // Primitive fields are compared first, then object fields with null-aware checks.
        if (mountId != that.mountId) return false;
        if (addDateline != that.addDateline) return false;
        if (entId != that.entId) return false;
        if (orgId != that.orgId) return false;
        if (sizeOrgTotal != that.sizeOrgTotal) return false;
        if (orgType != that.orgType) return false;
        if (sizeOrgUse != that.sizeOrgUse) return false;
        if (sizeTotal != that.sizeTotal) return false;
        if (memberType != that.memberType) return false;
        if (sizeUse != that.sizeUse) return false;
        if (properties != null ? !properties.equals(that.properties) : that.properties != null)
            return false;
        if (memberName != null ? !memberName.equals(that.memberName) : that.memberName != null)
            return false;
        if (orgDescription != null ? !orgDescription.equals(that.orgDescription) : !TextUtils.isEmpty(that.orgDescription))
            return false;
        if (orgLogoUrl != null ? !orgLogoUrl.equals(that.orgLogoUrl) : !TextUtils.isEmpty(that.orgLogoUrl))
            return false;
        if (libraryName != null ? !libraryName.equals(that.libraryName) : that.libraryName != null)
            return false;
        if (property != null ? !property.equals(that.property) : that.property != null)
            return false;
        return storagePoint != null ? storagePoint.equals(that.storagePoint) : that.storagePoint == null;

    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field. Each long is folded to an int as
        // (int)(v ^ (v >>> 32)); for example, 2^32 + 5 folds to 1 XOR 5 = 4.
        int result = mountId;
        result = 31 * result + ((memberName != null) ? memberName.hashCode() : 0);
        result = 31 * result + memberType;
        result = 31 * result + orgId;
        result = 31 * result + entId;
        result = 31 * result + (int) (sizeUse ^ (sizeUse >>> 32));
        result = 31 * result + (int) (sizeTotal ^ (sizeTotal >>> 32));
        result = 31 * result + ((libraryName != null) ? libraryName.hashCode() : 0);
        result = 31 * result + (int) (sizeOrgUse ^ (sizeOrgUse >>> 32));
        result = 31 * result + (int) (sizeOrgTotal ^ (sizeOrgTotal >>> 32));
        result = 31 * result + ((orgLogoUrl != null) ? orgLogoUrl.hashCode() : 0);
        result = 31 * result + ((orgDescription != null) ? orgDescription.hashCode() : 0);
        result = 31 * result + ((property != null) ? property.hashCode() : 0);
        result = 31 * result + (int) (addDateline ^ (addDateline >>> 32));
        result = 31 * result + orgType;
        result = 31 * result + ((properties != null) ? properties.hashCode() : 0);
        result = 31 * result + ((storagePoint != null) ? storagePoint.hashCode() : 0);
        return result;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public String getOrgDescription() {
        return orgDescription;
    }

    public void setOrgDescription(String orgDescription) {
        this.orgDescription = orgDescription;
    }
}
