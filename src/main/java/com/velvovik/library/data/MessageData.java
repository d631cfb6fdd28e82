/*
 * Holds one discussion message parsed from a JSON object by the static create method, which
 * MessageListData calls for each update entry. create copies the plain string and int fields and
 * builds the MessageOption list, raising isView when an option's type is "view". It also reads
 * state and metadata from a nested "property" object. create doesn't set the selected, unread and
 * new-count fields; callers such as MessageListData set them through setters.
 */
package com.velvovik.library.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of discussion
 */
public class MessageData extends ResponseData {
    private boolean unread;

    /**
     * Set to -1 when the JSON has no "dateline" key.
     */
    private int dateline;
    private int new_count = 0;
    private int mountId;
    private int dir;
    private int sort;
    private String renderContent;
    private String orgUrl;
    private String memberPhoto;
    private String id;
    private String fullPath;
    private String fileHash;
    private String memberName;
    private ArrayList<MessageOption> optDataList;
    private boolean selected;
    private boolean isView;
    /**
     * STAT_INVALID (-2) remains only when the JSON has no "property" object; a property object
     * without "state" gives STAT_UNHANDLE (0) instead.
     */
    private int stat = STAT_INVALID;
    /**
     * Null unless property.metadata is a JSON object.
     */
    private ChatMetaData metaData;

    private final static String KEY_DATELINE = "dateline";
    private final static String KEY_RENDER_CONTENT = "render_content";
    private final static String KEY_ORG_LOGO = "org_logo";
    private final static String KEY_MEMBER_PHOTO = "member_photo";
    private final static String KEY_ID = "id";
    private final static String KEY_MOUNT_ID = "mount_id";
    private final static String KEY_FULLPATH = "fullpath";
    private final static String KEY_FILEHASH = "filehash";
    private final static String KEY_STAT = "state";
    private final static String KEY_DIR = "dir";
    private final static String KEY_SORT = "sort";
    private final static String KEY_MEMBER_NAME = "member_name";
    private final static String KEY_OPT = "opts";
    private static final String KEY_PROPERTY = "property";
    private static final String KEY_METADATA = "metadata";

    public static final int STAT_INVALID = -2;//无效
    public static final int STAT_REJECT = -1;//拒绝
    public static final int STAT_UNHANDLE = 0;//默认
    public static final int STAT_ACCEPTED = 1;//接受

    /**
     * Create message data from a JSON object
     *
     * @param responseObject
     * @return
     */
    public static MessageData create(JSONObject responseObject) {
        MessageData data = null;

        // A null object gives a null result, and this is the only case in which create returns
        // null; MessageListData uses it to skip entries that are not objects.
        if (responseObject != null) {
            data = new MessageData();

            data.setDateline(responseObject.optInt(KEY_DATELINE, -1));
            // optString returns an empty string for missing keys, so these string fields are never
            // null right after create.
            data.setRenderContent(responseObject.optString(KEY_RENDER_CONTENT));
            data.setOrgUrl(responseObject.optString(KEY_ORG_LOGO));
            data.setMemberPhoto(responseObject.optString(KEY_MEMBER_PHOTO));
            data.setId(responseObject.optString(KEY_ID));
            data.setMountId(responseObject.optInt(KEY_MOUNT_ID));
            data.setFullPath(responseObject.optString(KEY_FULLPATH));
            data.setFileHash(responseObject.optString(KEY_FILEHASH));
            data.setDir(responseObject.optInt(KEY_DIR));
            data.setSort(responseObject.optInt(KEY_SORT));
            data.setMemberName(responseObject.optString(KEY_MEMBER_NAME));

            // The option list is built even without "opts" and set at the end, so getOptDataList
            // is never null after create.
            JSONArray optArr = responseObject.optJSONArray(KEY_OPT);
            ArrayList<MessageOption> dataList = new ArrayList<>();
            if (optArr != null) {

                for (int i = 0; i < optArr.length(); i++) {
                    MessageOption optData = MessageOption.create(optArr.optJSONObject(i));

                    if (optData != null) {
                        dataList.add(optData);
                        // One option of type "view" is enough to set isView, which is never reset
                        // to false here; the option is kept in the list either way.
                        if(optData.getType().equals("view")){
                            data.setView(true);
                        }
                    }
                }
            }
            JSONObject propertyObject = responseObject.optJSONObject(KEY_PROPERTY);
            if (propertyObject != null) {
                JSONObject metaDataObj = propertyObject.optJSONObject(KEY_METADATA);
                if (metaDataObj != null) {
                    data.metaData = ChatMetaData.create(metaDataObj);
                }

                // The state is read from the property object, not from the top-level message
                // object.
                int stat = propertyObject.optInt(KEY_STAT, STAT_UNHANDLE);

                data.setStat(stat);
            }

            data.setOptDataList(dataList);
        }

        return data;
    }

    public int getDateline() {
        return dateline;
    }

    public int getDir() {
        return dir;
    }

    public String getFileHash() {
        return fileHash;
    }

    /**
     * For directories (dir == 1) a trailing slash is added when missing: "docs/a" becomes
     * "docs/a/", and "docs/a/" stays as it is. Other entries return the stored path unchanged.
     */
    public String getFullPath() {
        if (dir == 1) {
            return fullPath + (fullPath.endsWith("/") ? "" : "/");
        }
        return fullPath;
    }

    public String getId() {
        return id;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    public int getMountId() {
        return mountId;
    }

    public ArrayList<MessageOption> getOptDataList() {
        return optDataList;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public String getRenderContent() {
        return renderContent;
    }

    public int getSort() {
        return sort;
    }

    /**
     * selected is never set by create; it starts false and changes only through setSelected.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMemberPhoto(String memberPhoto) {
        this.memberPhoto = memberPhoto;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public void setOptDataList(ArrayList<MessageOption> optDataList) {
        this.optDataList = optDataList;
    }

    public void setOrgUrl(String orgUrl) {
        this.orgUrl = orgUrl;
    }

    public void setRenderContent(String renderContent) {
        this.renderContent = renderContent;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * new_count starts at 0 and changes only through setNewCount.
     */
    public int getNewCount() {
        return new_count;
    }

    public void setNewCount(int new_count) {
        this.new_count = new_count;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public ChatMetaData getMetaData() {
        return metaData;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean isView) {
        this.isView = isView;
    }

    /**
     * Whether the user has not opened the message yet; MessageListData marks the new ones.
     */
    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
