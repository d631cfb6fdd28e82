/*
 * Models a department in an organization tree, filled from several JSON shapes: fromJson for tree
 * listings, fromGroupPermissions for permission lists, and parse for a single-group reply held in
 * a Bundle. Setting the path or the code string also derives cached forms: the path split on "/"
 * and the list of numbers found in the code string. The class is Parcelable, and equality and
 * hashing look only at id, ent id, parent id and rank. toParamMap writes id, name and permissions
 * back out for serialization.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.LetterUtil;

/**
 * getName, setName and getEmail override MemberBase, so code holding a MemberBase reads the
 * department's groupCode as its name.
 */
public class GroupData extends MemberBase implements Parcelable {

    private int id;
    private int entId;
    /**
     * Filled from the JSON "name" key; the JSON "code" or "group_code" value goes to groupCodes
     * instead.
     */
    private String groupCode;
    private int parentId;
    private int state;
    private boolean enabled;
    private String groupCodes;

    private int memberCount;

    private int depth;
    private String path;
    private int rank;

    private int childCount;

    private ArrayList<MemberData> members;
    private ArrayList<String> permissions;
    private ArrayList<String> tags;
    private ArrayList<Integer> groupCodeIds;
    private ArrayList<String> pathSegments;
    /**
     * Cached result of LetterUtil.getIndex, computed on the first getCodeIndex call; it is not
     * reset when the name changes later.
     */
    private String codeIndex;
    private boolean checked;
    private boolean visible;

    public GroupData() {

    }

    /**
     * Field order must match writeToParcel exactly; members and codeIndex are not written, so a
     * group rebuilt from a Parcel has them null.
     */
    protected GroupData(Parcel in) {
        this.id = in.readInt();
        this.entId = in.readInt();
        this.groupCode = in.readString();
        this.parentId = in.readInt();
        this.state = in.readInt();
        this.enabled = in.readByte() != 0;
        this.groupCodes = in.readString();
        this.memberCount = in.readInt();
        this.depth = in.readInt();
        this.path = in.readString();
        this.rank = in.readInt();
        this.childCount = in.readInt();
        this.permissions = in.readArrayList(ArrayList.class.getClassLoader());
        this.tags = in.readArrayList(ArrayList.class.getClassLoader());
        this.groupCodeIds = in.readArrayList(ArrayList.class.getClassLoader());
        this.pathSegments = in.readArrayList(ArrayList.class.getClassLoader());
        this.checked = in.readByte() != 0;
        this.visible = in.readByte() != 0;
    }

    public ArrayList<Integer> getGroupCodeIds() {
        return groupCodeIds;
    }

    /**
     * pathSegments is rebuilt only for a non-empty path; an empty or null path leaves any earlier
     * segments in place. Example: "1/5/12" gives ["1", "5", "12"].
     */
    public void setPath(String path) {
        this.path = path;
        if (!TextUtils.isEmpty(path)) {
            pathSegments = splitPath(path);

        }
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * A department's name is its groupCode, the field the screens show; getName and setName read
     * and write that field.
     */
    @Override
    public String getName() {
        return groupCode;
    }

    @Override
    public void setName(String name) {
        this.groupCode = name;
    }

    /**
     * A department has no e-mail address.
     */
    @Override
    public String getEmail() {
        return "";
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Same rule as setPath: groupCodeIds is recomputed only for non-empty text, so clearing the
     * code string keeps the old ids.
     */
    public void setGroupCodes(String groupCodes) {
        this.groupCodes = groupCodes;
        if (!TextUtils.isEmpty(groupCodes)) {
            groupCodeIds = parseGroupCodeIds(groupCodes);
        }
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public ArrayList<String> getPathSegments() {
        return pathSegments;
    }

    public static GroupData fromJson(JSONObject jObject) {
        if (jObject == null) {
            return null;
        }

        GroupData groupData = new GroupData();
        // The id is read first from "id" and then overwritten by "group_id" when that key exists,
        // so either reply shape yields an id; in the same way "group_code" wins over "code".
        groupData.setId(jObject.optInt("id"));
        if (jObject.has("group_id")) {
            groupData.setId(jObject.optInt("group_id"));
        }

        groupData.setGroupCodes(jObject.optString("code"));
        if (jObject.has("group_code")) {
            groupData.setGroupCodes(jObject.optString("group_code"));
        }

        groupData.setEntId(jObject.optInt("ent_id"));
        groupData.setGroupCode(jObject.optString("name"));
        groupData.setParentId(jObject.optInt("parent_id"));
        groupData.setState(jObject.optInt("state"));
        groupData.setMemberCount(jObject.optInt("count"));
        groupData.setChildCount(jObject.optInt("child"));
        // Every group parsed here is marked enabled, whatever the JSON holds.
        groupData.setEnabled(true);
        groupData.setPath(jObject.optString("path"));

        // Only member ids are known here, so each MemberData carries just its id; members stays
        // null when "member_ids" is absent.
        JSONArray array = jObject.optJSONArray("member_ids");
        if(array != null){
        	ArrayList<MemberData> memberList = new ArrayList<>();
        	for (int i = 0; i < array.length(); i++) {
				int id = array.optInt(i);
				MemberData data = new MemberData();
				data.setMemberId(id);
				memberList.add(data);
			}

        	groupData.setMembers(memberList);
        }
        return groupData;
    }

    public static GroupData fromGroupPermissions(JSONObject jObject) {
        if (jObject == null) {
            return null;
        }
        GroupData groupData = new GroupData();
        // Permission entries use the group_id and group_name keys; only id, name and permissions
        // are set, and setPermissions sorts the list.
        groupData.setId(jObject.optInt("group_id"));
        groupData.setGroupCode(jObject.optString("group_name"));
        JSONArray array = jObject.optJSONArray("permissions");
        ArrayList<String> permissions = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            permissions.add(array.optString(i));
        }

        groupData.setPermissions(permissions);
        return groupData;
    }

    /**
     * Returns null if the response text isn't JSON. On 200 it fills the same fields as fromJson,
     * but reads only "id" and "code" and not the group_ alternatives; on any other code it keeps
     * only the error details.
     */
    public static GroupData parse(Bundle bundle) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jObject == null) {
            return null;
        }

        GroupData groupData = new GroupData();
        int code = bundle.getInt("code");
        groupData.setCode(code);
        if (code == 200) {
            groupData.setId(jObject.optInt("id"));
            groupData.setEntId(jObject.optInt("ent_id"));
            groupData.setGroupCode(jObject.optString("name"));
            groupData.setParentId(jObject.optInt("parent_id"));
            groupData.setState(jObject.optInt("state"));
            groupData.setGroupCodes(jObject.optString("code"));

            groupData.setMemberCount(jObject.optInt("count"));
            groupData.setChildCount(jObject.optInt("child"));
            groupData.setEnabled(true);
            groupData.setPath(jObject.optString("path"));
        } else {
            groupData.setErrorCode(jObject.optInt("error_code"));
            groupData.setErrorMsg(jObject.optString("error_msg"));
        }

        return groupData;
    }

    /**
     * The keys match those fromGroupPermissions reads, so a parsed group can be written back with
     * edited permissions; the permissions list is put in as the same object.
     */
    public HashMap<String, Object> toParamMap() {
        HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("group_id", id);
        paramsMap.put("group_name", groupCode);
        paramsMap.put("permissions", permissions);
        return paramsMap;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Two groups are equal when id, ent id, parent id and rank all match; name, permissions and
     * the checked and visible flags are ignored, and hashCode uses the same four fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof GroupData)) {
            return false;
        }

        GroupData that = (GroupData) obj;
        if (id != that.id) {
            return false;
        }

        if (entId != that.entId) {
            return false;
        }

        if (parentId != that.parentId) {
            return false;
        }

        return !(rank != that.rank);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + entId;
        result = 31 * result + parentId;
        result = 31 * result + rank;
        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order defines the Parcel layout that the Parcel constructor reads back; booleans
     * go as single bytes, and a new field must be added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.entId);
        dest.writeString(this.groupCode);
        dest.writeInt(this.parentId);
        dest.writeInt(this.state);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.groupCodes);
        dest.writeInt(this.memberCount);
        dest.writeInt(this.depth);
        dest.writeString(this.path);
        dest.writeInt(this.rank);
        dest.writeInt(this.childCount);
        dest.writeList(this.permissions);
        dest.writeList(this.tags);
        dest.writeList(this.groupCodeIds);
        dest.writeList(this.pathSegments);
        dest.writeByte((byte) (this.checked ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
    }

    public static final Creator<GroupData> CREATOR = new Creator<GroupData>() {
        @Override
        public GroupData createFromParcel(Parcel source) {
            return new GroupData(source);
        }

        @Override
        public GroupData[] newArray(int size) {
            return new GroupData[size];
        }
    };

    public void setMembers(ArrayList<MemberData> members) {
        this.members = members;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    /**
     * Sorts the given list in place with LetterOrderComparator before storing it, so the caller's
     * own list is reordered too; null is stored as it is.
     */
    public void setPermissions(ArrayList<String> permissions) {
        if (permissions != null) {
            Collections.sort(permissions, new LetterOrderComparator());
        }
        this.permissions = permissions;
    }

    public String getCodeIndex() {
        if (codeIndex == null) {
            codeIndex = LetterUtil.getIndex(groupCode);
        }

        return codeIndex;
    }

    // Extracts every number found in the group code string
    private ArrayList<Integer> parseGroupCodeIds(String groupCodes) {
        // Example: "A12-B7" yields [12, 7]. A run of digits too large for an int makes
        // Integer.valueOf throw, and that run is logged and skipped.
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(groupCodes);
        ArrayList<Integer> groupCodeIds = new ArrayList<Integer>();
        while (matcher.find()) {
            String idString = matcher.group(0);
            try {
                groupCodeIds.add(Integer.valueOf(idString));
            } catch (NumberFormatException e) {
                AppLog.logError("createGroupCodeIds:", e.getMessage());
            }
        }

        return groupCodeIds;
    }

    private ArrayList<String> splitPath(String path) {
        ArrayList<String> segments = new ArrayList<String>();
        // String.split drops trailing empty strings but keeps a leading one, so "/1/5" gives ["",
        // "1", "5"].
        String idStrings[] = path.split("/");
        for (int i = 0; i < idStrings.length; i++) {
            segments.add(idStrings[i]);
        }

        return segments;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
