/*
 * Parses a server message string (a JSON object) into a flat set of fields for enterprise and
 * dialog events, and carries part of them across components as a Parcelable. Several setters
 * derive a second field from the raw value: setScope parses member ids, setUpdateFieldsJson parses
 * a field-name list, setPropertyJson builds an EnterprisePermission, setDevice extracts a device
 * name, and setFullUrl prefixes the url. Passing the raw values through these setters is what
 * fills the derived fields. The Parcel constructor and writeToParcel share a fixed field order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;

public class EnterpriseDialogInfo implements Parcelable {

    private String title;
    private String time;
    private String scope;
    private String urltitle;
    /**
     * Holds the text form of "state". The same key also feeds the int state field, so {"state":2}
     * gives stateText "2" and state 2, while a non-numeric value leaves state 0.
     */
    private String stateText;
    /**
     * Filled from the scope string by setScope, not from "member_ids", which goes to memberIds
     * instead.
     */
    private ArrayList<Integer> memberIdList;
    /**
     * Parsed from the "urltitle" string. It is separate from updateFields, which comes from the
     * "update_fields" array.
     */
    private ArrayList<String> updateFieldList;
    private String senderName;
    private String orgName;
    private String entName;
    private String dialogName;
    private String clientIp;
    private String place;
    private String deviceName;
    /**
     * Holds the raw device JSON; deviceName is the value derived from it.
     */
    private String deviceJson;
    private int remainDays;
    private String url;
    private String productName;

    private int state;
    private String fullPath;

    private String opName;
    private String linkUrl;
    private int mountId;

    private int dir;
    private String hash;
    private String fileHash;
    private int imgWidth;
    private int imgHeight;

    private ArrayList<String> updateFields;
    /**
     * Set to -1 when "disable_new" is absent, so that case differs from an explicit 0.
     */
    private int disableNew;
    /**
     * enableKeys/enableValues and disableKeys/disableValues are parallel lists: index i of a keys
     * list pairs with index i of its values list.
     */
    private ArrayList<String> enableValues;
    private ArrayList<String> enableKeys;
    private ArrayList<String> disableValues;
    private ArrayList<String> disableKeys;

    private String propertyJson;
    /**
     * Set only by setPropertyJson with a non-empty string, so it stays null on a fresh object
     * otherwise.
     */
    private EnterprisePermission property;
    private int[] memberIds;
    private String[] memberNames;
    private boolean enableManageMember;
    private boolean enableCreateOrg;
    private boolean enablePublishNotice;
    private String fullUrl;
    private String bbsTitle;
    private String memo;
    private String cover;
    private int entId;

    private long deadline;

    /**
     * Returns the list parsed from scope, not the memberIds array.
     */
    public ArrayList<Integer> getMemberIds() {
        return memberIdList;
    }

    /**
     * Returns null when message is null or not a JSON object. Otherwise every field is read with
     * opt accessors, so missing keys give "", 0 or false rather than errors.
     */
    public static EnterpriseDialogInfo fromJson(String message) {
        EnterpriseDialogInfo item = new EnterpriseDialogInfo();

        JSONObject obj = null;
        try {
            obj = new JSONObject(message);
        } catch (Exception e) {

        }

        if (obj == null) {
            return null;
        }

        // "client_ip" wins whenever the key is present, even if its value is empty. Otherwise "ip"
        // is used, and "" when neither exists.
        if(obj.has("client_ip")){
            item.setClientIp(obj.optString("client_ip"));
        } else {
            item.setClientIp(obj.optString("ip"));
        }

        item.setStateText(obj.optString("state"));
        item.setTitle(obj.optString("title"));
        item.setTime(obj.optString("time"));
        item.setScope(obj.optString("scope"));
        // The "urltitle" value is kept as urltitle and parsed as a JSON array into
        // updateFieldList.
        item.setUpdateFieldsJson(obj.optString("urltitle"));
        item.setDialogName(obj.optString("dialog_name"));
        item.setOrgName(obj.optString("org_name"));
        item.setEntName(obj.optString("ent_name"));
        // Goes through setDevice, which sets deviceName too.
        item.setDevice(obj.optString("device"));
        item.setSenderName(obj.optString("sender_name"));
        item.setPlace(obj.optString("place"));
        item.setRemainDays(obj.optInt("remain_days"));
        item.setUrl(obj.optString("url"));
        item.setProductName(obj.optString("product_name"));

        // Each id is read with optInt, so an entry that is not a number becomes 0 in its slot. The
        // int array length equals the JSON array length.
        if(obj.has("member_ids")){
            JSONArray jsonArray = obj.optJSONArray("member_ids");
            int[] ids = new int[jsonArray.length()];

            for(int i = 0; i < jsonArray.length(); ++i){
                ids[i] = jsonArray.optInt(i);
            }

            item.setMemberIdArray(ids);
        }

        if(obj.has("member_names")){
            JSONArray jsonArray = obj.optJSONArray("member_names");
            String[] names = new String[jsonArray.length()];

            for(int i = 0; i < jsonArray.length(); ++i){
                names[i] = jsonArray.optString(i);
            }

            item.setMemberNames(names);
        }

        // Each flag is true only for the value 1; 0, 2 or a missing key give false.
        item.setEnableManageMember(obj.optInt("enable_manage_member")==1);
        item.setEnableCreateOrg(obj.optInt("enable_create_org") == 1);
        item.setEnablePublishNotice(obj.optInt("enable_publish_notice") == 1);

        // Builds property through EnterprisePermission.fromJson when the value is non-empty.
        item.setPropertyJson(obj.optString("property"));
        item.setBbsTitle(obj.optString("bbstitle"));
        // "url" is read three times: raw into url, prefixed into fullUrl, and raw again into
        // linkUrl. For example, "/p/1" gives fullUrl = urlScheme + webDomain + "/p/1".
        item.setFullUrl(obj.optString("url"));

        item.setCover(obj.optString("cover"));
        item.setMemo(obj.optString("memo"));
        item.setState(obj.optInt("state"));

        item.setEntId(obj.optInt("ent_id"));
        item.setOpName(obj.optString("op_name"));
        item.setLinkUrl(obj.optString("url"));
        item.setFullPath(obj.optString("fullpath"));
        item.setMountId(obj.optInt("mount_id"));

        item.setDir(obj.optInt("dir"));
        item.setHash(obj.optString("hash"));

        item.setFileHash(obj.optString("filehash"));

        item.setImgHeight(obj.optInt("img_height"));
        item.setImgWidth(obj.optInt("img_width"));

        // When "update_fields" is absent or not an array, updateFields stays null rather than
        // empty.
        JSONArray updateFieldsArray = obj.optJSONArray("update_fields");
        if(updateFieldsArray != null){
            ArrayList<String> updateFields = new ArrayList<>();
            for(int j = 0; j < updateFieldsArray.length(); ++j){
                updateFields.add(updateFieldsArray.optString(j));
            }

            item.setUpdateFields(updateFields);
        }

        item.setDisableNew(obj.optInt("disable_new", -1));

        // Keys come in the JSONObject's iteration order. Each value is taken with optString, so
        // numbers or nested objects are kept as their string form.
        JSONObject enableObject = obj.optJSONObject("enable");
        if(enableObject != null){
            Iterator<String> it = enableObject.keys();
            ArrayList<String> enableValues = new ArrayList<>();
            ArrayList<String> enableKeys = new ArrayList<>();
            while (it.hasNext()){
                String key = it.next();
                enableKeys.add(key);
                enableValues.add(enableObject.optString(key));
            }

            item.setEnableValues(enableValues);
            item.setEnableKeys(enableKeys);
        }

        // Uses the same key/value pairing as for "enable".
        JSONObject disableObject = obj.optJSONObject("disable");
        if(disableObject != null){
            Iterator<String> it = disableObject.keys();
            ArrayList<String> disableValues = new ArrayList<>();
            ArrayList<String> disableKeys = new ArrayList<>();
            while (it.hasNext()){
                String key = it.next();
                disableKeys.add(key);
                disableValues.add(disableObject.optString(key));
            }

            item.setDisableValues(disableValues);
            item.setDisableKeys(disableKeys);
        }

        item.setDeadline(obj.optLong("deadline"));

        return item;
    }

    // Only a subset of the fields is parcelled
    public EnterpriseDialogInfo(Parcel in) {
        // Reads in the order writeToParcel writes: title, time, scope, stateText, then the two
        // lists. scope is assigned directly, so memberIdList comes from the parcel and is not
        // reparsed.
        title = in.readString();
        time = in.readString();
        scope = in.readString();
        stateText = in.readString();
        // The lists are read with this class's loader to match writeList on the writing side.
        memberIdList = in.readArrayList(EnterpriseDialogInfo.class.getClassLoader());
        updateFieldList = in.readArrayList(EnterpriseDialogInfo.class.getClassLoader());
    }

    public EnterpriseDialogInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor, or every later
        // field is read into the wrong slot.
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(scope);
        dest.writeString(stateText);
        dest.writeList(memberIdList);
        dest.writeList(updateFieldList);
    }

    /**
     * Used by the platform to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<EnterpriseDialogInfo> CREATOR = new Creator<EnterpriseDialogInfo>() {
        public EnterpriseDialogInfo createFromParcel(Parcel in) {
            return new EnterpriseDialogInfo(in);
        }

        public EnterpriseDialogInfo[] newArray(int size) {
            return new EnterpriseDialogInfo[size];
        }
    };

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public void setPropertyJson(String propertyJson) {
        this.propertyJson = propertyJson;

        // A null or empty value stores the raw string but leaves any earlier property in place.
        if (!TextUtils.isEmpty(propertyJson)) {
            property = EnterprisePermission.fromJson(propertyJson);
        }
    }

    public EnterprisePermission getProperty() {
        return property;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getScope() {
        return scope;
    }

    // Scope is a JSON array of member ids
    public void setScope(String scope) {
        this.scope = scope;

        // The new list replaces memberIdList only after every element has parsed. A null scope,
        // invalid JSON or a non-integer element keeps the previous list, which is null on a fresh
        // object. For example, "[3,7]" gives [3, 7], and "" keeps the old list.
        try {
            ArrayList<Integer> memberIdList = new ArrayList<>();

            if (scope != null) {
                JSONArray jsonArray = new JSONArray(scope);
                for (int i = 0; i < jsonArray.length(); i++) {
                    memberIdList.add(Integer.valueOf(jsonArray.getInt(i)));
                }

                this.memberIdList = memberIdList;
            }
        } catch (JSONException e) {

        }
    }

    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    /**
     * Stores the raw string as urltitle, then parses it the way setScope does: a JSON array of
     * strings replaces updateFieldList only if the whole parse succeeds. For example,
     * "[\"name\",\"memo\"]" gives [name, memo].
     */
    public void setUpdateFieldsJson(String updateFieldsJson) {
        this.urltitle = updateFieldsJson;

        try {
            ArrayList<String> updateFieldList = new ArrayList<>();

            if (updateFieldsJson != null) {
                JSONArray jsonArray = new JSONArray(updateFieldsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    updateFieldList.add(jsonArray.getString(i));
                }

                this.updateFieldList = updateFieldList;
            }
        } catch (JSONException e) {
        }
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public void setDevice(String deviceJson) {
        this.deviceJson = deviceJson;

        // deviceName is updated only for a non-empty string, with DeviceData.createSysDevice
        // supplying the name.
        if(deviceJson != null && !deviceJson.isEmpty()){
            DeviceData deviceData = DeviceData.createSysDevice(deviceJson);
            setDeviceName(deviceData.getDeviceName());
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setRemainDays(int remainDays) {
        this.remainDays = remainDays;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    public void setBbsTitle(String bbsTitle) {
        this.bbsTitle = bbsTitle;
    }

    // Prefixes the relative url with the configured base parts
    public void setFullUrl(String fullUrl) {
        // The prefix is always added, so an empty url yields just the scheme plus the domain.
        this.fullUrl = VelvovikConfig.urlScheme + VelvovikConfig.webDomain + fullUrl;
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

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * Stores the "member_ids" array, separate from the memberIdList returned by getMemberIds.
     */
    public void setMemberIdArray(int[] memberIdArray) {
        this.memberIds = memberIdArray;
    }

    public void setMemberNames(String[] memberNames) {
        this.memberNames = memberNames;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public ArrayList<String> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(ArrayList<String> updateFields) {
        this.updateFields = updateFields;
    }

    public ArrayList<String> getEnableValues() {
        return enableValues;
    }

    public void setEnableValues(ArrayList<String> enableValues) {
        this.enableValues = enableValues;
    }

    public ArrayList<String> getDisableValues() {
        return disableValues;
    }

    public void setDisableValues(ArrayList<String> disableValues) {
        this.disableValues = disableValues;
    }

    public int getDisableNew() {
        return disableNew;
    }

    public void setDisableNew(int disableNew) {
        this.disableNew = disableNew;
    }

    public void setEnableKeys(ArrayList<String> enableKeys) {
        this.enableKeys = enableKeys;
    }

    public void setDisableKeys(ArrayList<String> disableKeys) {
        this.disableKeys = disableKeys;
    }

}
