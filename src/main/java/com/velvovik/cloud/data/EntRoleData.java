/*
 * Describes an enterprise role parsed from a JSON object, accepting two key spellings each for id
 * and name, and wraps the raw permission string in a Permissions value. The role can be passed
 * through a Parcel, and toJsonHashMap turns it back into a key-value map under the plain key
 * names.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.ResponseData;

import java.util.HashMap;

import org.json.JSONObject;

public class EntRoleData extends ResponseData implements Parcelable {

    private static final String KEY_ID = "id";
    private static final String KEY_ROLE_ID = "role_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ROLE_NAME = "role_name";
    private static final String KEY_ADMIN = "admin";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_DEFAULT_ROLE = "default_role";
    private static final String KEY_ORG_ADMIN = "org_admin";
    public static final String KEY_MEMBER_TYPE = "member_type";

    private int id;
    private int memberType;
    private String name;
    private boolean admin;
    private String description;
    private String permission;
    private Permissions propertyData;
    private int defaultRole;
    private boolean orgAdmin;

    /**
     * Expects a non-null object, since the first optInt call is made on it directly.
     */
    public static EntRoleData create(JSONObject jobj) {
        EntRoleData data = new EntRoleData();
        data.id = jobj.optInt(KEY_ID);
        // role_id wins over id when present: {"id":2,"role_id":5} gives 5, and with neither key id
        // is 0.
        if (jobj.has(KEY_ROLE_ID)) {
            data.id = jobj.optInt(KEY_ROLE_ID);
        }

        data.name = jobj.optString(KEY_NAME);
        // role_name overrides name in the same way; with neither key the name is "".
        if (jobj.has(KEY_ROLE_NAME)) {
            data.name = jobj.optString(KEY_ROLE_NAME);
        }
        // Accepts both number and boolean forms: admin 1 gives true through optInt, admin true
        // gives 0 from optInt but true from optBoolean, and 0, false or a missing key give false.
        data.admin = jobj.optInt(KEY_ADMIN) == 1 || jobj.optBoolean(KEY_ADMIN);
        data.orgAdmin = jobj.optInt(KEY_ORG_ADMIN) == 1 || jobj.optBoolean(KEY_ORG_ADMIN);
        data.description = jobj.optString(KEY_DESCRIPTION);
        data.permission = jobj.optString(KEY_PERMISSIONS);
        data.defaultRole = jobj.optInt(KEY_DEFAULT_ROLE);
        data.memberType = jobj.optInt(KEY_MEMBER_TYPE);
        // Built from the raw string only after it has been read, so propertyData matches
        // permission as it was at parse time.
        data.propertyData = Permissions.fromRawString(data.permission);
        return data;
    }

    public EntRoleData() {

    }

    /**
     * Reads only id, name, description and permission, in the order writeToParcel writes them;
     * admin, orgAdmin, defaultRole, memberType and propertyData keep Java defaults on a rebuilt
     * instance.
     */
    public EntRoleData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        permission = in.readString();
    }

    public static final Creator<EntRoleData> CREATOR = new Creator<EntRoleData>() {
        @Override
        public EntRoleData createFromParcel(Parcel in) {
            return new EntRoleData(in);
        }

        @Override
        public EntRoleData[] newArray(int size) {
            return new EntRoleData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(description);
        parcel.writeString(permission);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isOrgAdmin() {
        return orgAdmin;
    }

    public String getDescription() {
        return description;
    }

    public String getPermission() {
        return permission;
    }

    public int getDefaultRole() {
        return defaultRole;
    }

    public Permissions getPropertyData() {
        return propertyData;
    }

    /**
     * Writes under id and name rather than role_id or role_name, stores admin and orgAdmin as
     * booleans rather than 1/0, and leaves out memberType and propertyData.
     */
    public HashMap<String, Object> toJsonHashMap() {
        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put(KEY_ID, id);
        obj.put(KEY_NAME, name);
        obj.put(KEY_ADMIN, admin);
        obj.put(KEY_ORG_ADMIN, orgAdmin);
        obj.put(KEY_DESCRIPTION, description);
        obj.put(KEY_PERMISSIONS, permission);
        obj.put(KEY_DEFAULT_ROLE, defaultRole);

        return obj;
    }

    public int getMemberType() {
        return memberType;
    }
}
