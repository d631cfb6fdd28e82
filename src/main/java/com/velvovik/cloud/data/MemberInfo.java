/*
 * Holds one member record from the server and converts lists of them into MemberData. fromJson
 * copies JSON keys into fields, and role_ids goes through setRoleIds, which keeps both the raw
 * text and a parsed integer list. toMemberDataList then copies a subset of the fields into new
 * MemberData objects for other code to use.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberInfo {
    private int orgId;
    private int mountId;
    private int memberId;
    private String userId;
    private int entId;
    private int memberType;
    private String memberFilter;
    private int libraryRoleId;
    private int state;
    private long addTime;
    private String memberLetter;
    private String name, email;
    /**
     * Starts empty, so getRoleArr is never null. Only a setRoleIds call whose text parses as a
     * JSON array replaces it.
     */
    private ArrayList<Integer> roleArr = new ArrayList<>();
    private String roleIds;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getMemberType() {
        return memberType;
    }

    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public void setMemberFilter(String memberFilter) {
        this.memberFilter = memberFilter;
    }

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

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberLetter() {
        return memberLetter;
    }

    public void setMemberLetter(String memberLetter) {
        this.memberLetter = memberLetter;
    }

    public ArrayList<Integer> getRoleArr() {
        return roleArr;
    }

    /**
     * Parses the text as a JSON array of role ids. If the text is null or not an array, the
     * JSONException is printed and roleArr keeps its previous contents.
     */
    public void setRoleIds(String roleIds) {
        JSONArray roleIdsArr = null;
        try {
            roleIdsArr = new JSONArray(roleIds);
            // The list is built locally and swapped in only after the array has parsed, so a
            // failure never leaves a half-filled list.
            ArrayList<Integer> roleArr = new ArrayList<>();
            for (int i = 0; i < roleIdsArr.length(); i++) {
                // optInt converts numeric strings and turns anything else into 0. For example,
                // ["3",5,"x"] becomes [3,5,0].
                roleArr.add(roleIdsArr.optInt(i));
            }

            this.roleArr = roleArr;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The raw text is stored even when parsing failed, so roleIds and roleArr can disagree.
        this.roleIds = roleIds;
    }

    /**
     * Returns null for a null object, so a list built from mixed JSON arrays can hold null
     * entries. Missing keys become 0, 0L or "".
     */
    public static MemberInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        MemberInfo info = new MemberInfo();
        info.setOrgId(jsonObject.optInt("org_id"));
        info.setMountId(jsonObject.optInt("mount_id"));
        info.setEntId(jsonObject.optInt("ent_id"));
        info.setMemberId(jsonObject.optInt("member_id"));
        info.setUserId(jsonObject.optString("user_id"));
        info.setMemberFilter(jsonObject.optString("member_filter"));
        info.setMemberType(jsonObject.optInt("member_type"));
        info.setLibraryRoleId(jsonObject.optInt("role_id"));
        info.setState(jsonObject.optInt("state"));
        info.setAddTime(jsonObject.optLong("addtime"));
        info.setMemberLetter(jsonObject.optString("member_letter"));
        info.setName(jsonObject.optString("member_name"));
        info.setEmail(jsonObject.optString("member_email"));
        // Without the key, setRoleIds is not called and roleArr stays empty. optString also
        // returns the text of a real JSON array, so both array and string forms parse.
        if (jsonObject.has("role_ids")) {
            info.setRoleIds(jsonObject.optString("role_ids"));
        }
        return info;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Copies the member fields that MemberData takes. orgId, memberFilter and addTime are not
     * carried over. The role list is passed on as getRoleArr returns it, with no copy made here.
     * The list and its elements must not be null: a null list or a null entry throws
     * NullPointerException in the loop.
     */
    public static ArrayList<MemberData> toMemberDataList(ArrayList<MemberInfo> list) {
        ArrayList<MemberData> memberList = new ArrayList<>();
        for (MemberInfo info : list) {
            MemberData memberData = new MemberData();
            memberData.setEntId(info.getEntId());
            memberData.setMountId(info.getMountId());
            memberData.setMemberId(info.getMemberId());
            memberData.setMemberLetter(info.getMemberLetter());
            memberData.setMemberType(info.getMemberType());
            memberData.setName(info.getName());
            memberData.setState(info.getState());
            memberData.setEmail(info.getEmail());
            memberData.setRoleArr(info.getRoleArr());
            memberData.setLibraryRoleId(info.getLibraryRoleId());
            memberData.setUserId(info.getUserId());
            memberList.add(memberData);
        }
        return memberList;
    }
}
