/*
 * Holds member or group permission lists parsed from a JSON reply, lets the caller replace one
 * member's or one group's permissions in place, and serializes the whole set back to JSON with
 * Gson. Each public parse method hands the text and code to parseMemberList or parseGroupList, and
 * the FromJson variants fix the code at 200. The raw reply text is kept beside the parsed lists
 * and travels through the Parcel with them.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import com.velvovik.library.data.ResponseData;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionListData extends ResponseData implements Parcelable {

    private ArrayList<MemberData> members;
    private ArrayList<GroupData> groups;
    private String rawJson;

    /**
     * Reads in the same order writeToParcel writes: members, then groups, then the raw JSON.
     */
    protected PermissionListData(Parcel in) {
        this.members = in.createTypedArrayList(MemberData.CREATOR);
        this.groups = in.createTypedArrayList(GroupData.CREATOR);
        this.rawJson = in.readString();
    }

    public PermissionListData() {

    }

    /**
     * entId is set on each parsed member after MemberData.createPermissionData builds it from its
     * JSON entry.
     */
    public static PermissionListData parseMembers(Bundle bundle, int entId) {
        String response = bundle.getString("response");
        int code = bundle.getInt("code");
        return parseMemberList(response, code, entId);
    }

    /**
     * For JSON text already at hand; the code is fixed at 200, so the list is always parsed.
     */
    public static PermissionListData parseMembersFromJson(String json, int entId) {
        return parseMemberList(json, 200, entId);
    }

    public static PermissionListData parseGroups(Bundle bundle) {
        String response = bundle.getString("response");
        int code = bundle.getInt("code");
        return parseGroupList(response, code);
    }

    public static PermissionListData parseGroupsFromJson(String jsonStr) {
        return parseGroupList(jsonStr, 200);
    }

    /**
     * Returns null when the text isn't a JSON object. On 200 it sets groups, empty if "list" is
     * missing, and rawJson; otherwise it stores only the error details and leaves groups null.
     */
    private static PermissionListData parseGroupList(String jsonStr, int code) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jsonStr);
        } catch (Exception e) {
        }

        if (jObject == null) {
            return null;
        }

        PermissionListData listData = new PermissionListData();
        listData.setCode(code);
        if (code == 200) {
            JSONArray array = jObject.optJSONArray("list");
            ArrayList<GroupData> groups = new ArrayList<GroupData>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    GroupData groupData = GroupData.fromGroupPermissions(array.optJSONObject(i));
                    groups.add(groupData);
                }

            }

            listData.setGroups(groups);
            listData.setRawJson(jsonStr);
        } else {
            listData.setErrorCode(jObject.optInt("error_code"));
            listData.setErrorMsg(jObject.optString("error_msg"));
        }

        return listData;
    }

    /**
     * Mirrors parseGroupList for members: null on bad JSON, members and rawJson on 200, and error
     * details otherwise.
     */
    private static PermissionListData parseMemberList(String jsonStr, int code, int entId) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(jsonStr);
        } catch (Exception e) {
        }

        if (jObject == null) {
            return null;
        }

        PermissionListData listData = new PermissionListData();
        listData.setCode(code);
        if (code == 200) {
            JSONArray array = jObject.optJSONArray("list");
            ArrayList<MemberData> members = new ArrayList<MemberData>();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    MemberData memberData = MemberData.createPermissionData(array.optJSONObject(i));
                    memberData.setEntId(entId);
                    members.add(memberData);

                }
            }

            listData.setMembers(members);
            listData.setRawJson(jsonStr);
        } else {
            listData.setErrorCode(jObject.optInt("error_code"));
            listData.setErrorMsg(jObject.optString("error_msg"));
        }

        return listData;
    }

    /**
     * Only the first member with a matching id is changed; when nothing matches, or there is no
     * member list, nothing changes.
     */
    public void setMemberPermissions(int memberId, ArrayList<String> permissions) {
        if (members == null) {
            return;
        }

        for (MemberData memberData : members) {
            if (memberData.getMemberId() == memberId) {
                memberData.setPermissions(permissions);
                break;
            }
        }
    }

    /**
     * Builds {"list": [...]} from each member's getPermissionHashMap, in list order; members must
     * already be set, as after a 200 member parse.
     */
    public String getPermissionsJson() {
        HashMap<String, Object> permissionMap = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> permissionList = new ArrayList<HashMap<String, Object>>();
        for (MemberData memberData : members) {
            HashMap<String, Object> member = memberData.getPermissionHashMap();
            permissionList.add(member);
        }

        permissionMap.put("list", permissionList);
        Gson gson = new Gson();
        return gson.toJson(permissionMap);
    }

    /**
     * Group counterpart of setMemberPermissions; GroupData.setPermissions sorts the new list
     * before storing it.
     */
    public void setGroupPermissions(int groupId, ArrayList<String> permissions) {
        if (groups == null) {
            return;
        }

        for (GroupData groupData : groups) {
            if (groupData.getId() == groupId) {
                groupData.setPermissions(permissions);
                break;
            }
        }
    }

    /**
     * Produces {"list": [...]} of maps with group_id, group_name and permissions, the same keys
     * fromGroupPermissions reads, so the output keeps the input shape; groups must already be set.
     */
    public String getGroupsJson() {
        HashMap<String, Object> groupsMap = new HashMap<String, Object>();
        ArrayList<Object> permissionList = new ArrayList<Object>();
        for (GroupData groupData : groups) {
            permissionList.add(groupData.toParamMap());
        }

        groupsMap.put("list", permissionList);
        Gson gson = new Gson();
        return gson.toJson(groupsMap);
    }

    public ArrayList<MemberData> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<MemberData> members) {
        this.members = members;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public ArrayList<GroupData> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<GroupData> groups) {
        this.groups = groups;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The member and group lists are written with writeTypedList, so each element's own
     * writeToParcel defines its part of the layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.members);
        dest.writeTypedList(this.groups);
        dest.writeString(this.rawJson);
    }

    public static final Creator<PermissionListData> CREATOR = new Creator<PermissionListData>() {
        @Override
        public PermissionListData createFromParcel(Parcel source) {
            return new PermissionListData(source);
        }

        @Override
        public PermissionListData[] newArray(int size) {
            return new PermissionListData[size];
        }
    };

}
