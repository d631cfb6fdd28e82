package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.EncodeUtils;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogMessage extends ResponseData implements Parcelable {

    private static final String TAG = "j";

    private int sender;
    private String messageId;
    private String dialogId;
    private String act;
    private String property;
    private long dateline;
    private String content;
    private boolean read;
    private ArrayList<FileMessageData> files;
    private int type;
    private EnterpriseDialogInfo metadata;
    private Permissions permission;
    private int flags;

    private static final ArrayList<String> notifyTypes;
    private static final ArrayList<String> entActions;
    public static final ArrayList<String> allActions = new ArrayList<>();

    static {
        allActions.add("modify_member");
        allActions.add("modify_ent");
        allActions.add("join_ent");
        allActions.add("modify_ent_member");
        allActions.add("quit_ent");
        allActions.add("add_ent_role");
        allActions.add("modify_ent_role");
        allActions.add("del_ent_role");
        allActions.add("join_group");
        allActions.add("quit_group");
        allActions.add("modify_org");
        allActions.add("join_org");
        allActions.add("quit_org");
        allActions.add("modify_org_role");
        allActions.add("modify_org_state");
        allActions.add("join_org_group");
        allActions.add("quit_org_group");
        allActions.add("modify_org_group_role");
        allActions.add("modify_member_ent");
        allActions.add("api_ent");
        allActions.add("notify_admin");
        allActions.add("api_member");
        allActions.add("favorite");
        allActions.add("bind_device");
        allActions.add("login_other_place");
        allActions.add("login_diff_ip");
        allActions.add("ent_expired");
        allActions.add("ent_renew");
        allActions.add("modify_ent_device");

        notifyTypes = new ArrayList<>();
        notifyTypes.add("message");
        notifyTypes.add("notice");
        notifyTypes.add("ent_expired");
        notifyTypes.add("join_ent");
        notifyTypes.add("quit_ent");
        notifyTypes.add("join_org");
        notifyTypes.add("quit_org");
        notifyTypes.add("bind_device");
        notifyTypes.add("login_other_place");
        notifyTypes.add("login_diff_ip");
        notifyTypes.add("modify_ent_device");
        notifyTypes.add("secret");
        notifyTypes.add("remind");
        notifyTypes.add("link_visit");
        notifyTypes.add("link_download");
        notifyTypes.add("link_save");
        notifyTypes.add("link_upload");

        entActions = new ArrayList<>();
        entActions.add("modify_ent");
        entActions.add("add_ent_role");
        entActions.add("modify_ent_role");
        entActions.add("del_ent_role");
        entActions.add("api_ent");
        entActions.add("ent_expired");
        entActions.add("ent_renew");
        entActions.add("modify_org");
        entActions.add("modify_org_role");
        entActions.add("modify_org_group_role");
        entActions.add("modify_member");
        entActions.add("modify_member_ent");
        entActions.add("modify_ent_member");
        entActions.add("join_ent");
        entActions.add("quit_ent");
        entActions.add("join_org");
        entActions.add("quit_org");
        entActions.add("join_org_group");
        entActions.add("quit_org_group");
        entActions.add("join_group");
        entActions.add("quit_group");
        entActions.add("modify_org_state");
        entActions.add("notify_admin");
        entActions.add("api_member");
        entActions.add("favorite");
    }

    private String localId;
    private String permissionJson;
    private String metadataJson;
    private boolean hasImage;
    private ArrayList<String> mentions = new ArrayList<>();


    public static Boolean isNotifyType(String type) {
        return notifyTypes.contains(type);
    }

    public static Boolean isEntAction(String action){
        return entActions.contains(action);
    }

    public DialogMessage() {
    }

    public DialogMessage(Parcel in) {
        sender = in.readInt();
        messageId = in.readString();
        dialogId = in.readString();
        act = in.readString();
        dateline = in.readLong();
        content = in.readString();
        files = in.readArrayList(FileMessageData.class.getClassLoader());
        type = in.readInt();
        metadata = (EnterpriseDialogInfo) in.readValue(EnterpriseDialogInfo.class.getClassLoader());
        filesJson = in.readString();
        permissionJson = in.readString();
        metadataJson = in.readString();
        flags = in.readInt();
    }

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getContent() {
        if (TextUtils.isEmpty(content)) {
            return "";
        } else {
            // remove @ sign tags
            content = stripMentionTags(content);
            return EncodeUtils.decodeContent(content);
        }
    }

    public void setContent(String content) {
        this.content = content;

        if (!TextUtils.isEmpty(content)) {
            // image tags
            hasImage = hasImageTag(content);

            // at people
            extractMentions(content);
        }
    }

    private String filesJson;

    public String getFilesJson() {
        return filesJson;
    }

    public void setFilesJson(String str) {
        filesJson = str;
        if (TextUtils.isEmpty(str)) {
            return;
        }

        try {
            ArrayList<FileMessageData> messageFileList = new ArrayList<>();
            JSONArray arr = new JSONArray(str);

            for (int i = 0; i < arr.length(); i++) {
                FileMessageData item = FileMessageData.fromJson(arr.optJSONObject(i));
                if (item != null) {
                    messageFileList.add(item);
                }

                files = messageFileList;
            }
        } catch (JSONException e) {
        }
    }

    public ArrayList<FileMessageData> getFiles() {
        return files;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public ArrayList<String> getMentions() {
        return mentions;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getPermissionJson() {
        return permissionJson;
    }

    public void setPermissionJson(String json) {
        permissionJson = json;
    }

    public Permissions getPermission() {
        if (permission == null && !TextUtils.isEmpty(permissionJson)) {
            permission = Permissions.fromJsonArrayBasic(permissionJson);
        }
        return permission;
    }

    public void setMetadata(EnterpriseDialogInfo metadata) {
        this.metadata = metadata;
    }

    public EnterpriseDialogInfo getMetadata() {
        if (!TextUtils.isEmpty(metadataJson)) {
            metadata = EnterpriseDialogInfo.fromJson(metadataJson);
        }
        return metadata;
    }

    public String getMetadataJson() {
        return metadataJson;
    }

    public void setMetadataJson(String json) {
        metadataJson = json;
        if (!TextUtils.isEmpty(metadataJson)) {
            metadata = EnterpriseDialogInfo.fromJson(metadataJson);
        }
    }

    public static final Creator<DialogMessage> CREATOR = new Creator<DialogMessage>() {
        @Override
        public DialogMessage createFromParcel(Parcel in) {
            return new DialogMessage(in);
        }

        @Override
        public DialogMessage[] newArray(int size) {
            return new DialogMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sender);
        dest.writeString(messageId);
        dest.writeString(dialogId);
        dest.writeString(act);
        dest.writeLong(dateline);
        dest.writeString(content);
        dest.writeList(files);
        dest.writeInt(type);
        dest.writeValue(metadata);
        dest.writeString(filesJson);
        dest.writeString(permissionJson);
        dest.writeString(metadataJson);
        dest.writeInt(this.flags);
    }

    public static DialogMessage fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DialogMessage data = new DialogMessage();
        data.fillFromJson(json);
        return data;
    }

    private void fillFromJson(JSONObject json) {
        setSender(json.optInt("sender"));
        setContent(json.optString("content"));
        setMessageId(json.optString("id"));
        setDialogId(json.optString("dialog_id"));
        setDateline(json.optLong("dateline"));
        setAct(json.optString("act"));
        setProperty(json.optString("property"));
        setPermissionJson(json.optString("permission"));
        setFilesJson(json.optString("file"));
        setMetadataJson(json.optString("metadata"));
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();

        map.put("act", act);
        map.put("content", EncodeUtils.encodeContent(content));
        map.put("file", buildFilesList());
        map.put("property", property);
        map.put("metadata", buildMetadataMap());
        map.put("permission", buildPermissionList());
        map.put("dialog_id", dialogId);

        return map;
    }

    private ArrayList<Object> buildFilesList() {
        ArrayList<Object> messageFiles = new ArrayList<>();

        if (files != null) {
            for (FileMessageData fmData : files) {
                messageFiles.add(fmData.toMap());
            }
        }

        return messageFiles;
    }

    private ArrayList<Object> buildPermissionList() {

        ArrayList<Object> messagePermissions = new ArrayList<>();

        if (getPermission() != null) {
            if (permission.getFilePreview()) {
                messagePermissions.add("file_preview");
            }

            if (permission.getFileRead()) {
                messagePermissions.add("file_read");
            }

            if (permission.getFileWrite()) {
                messagePermissions.add("file_write");
            }
        }

        return messagePermissions;
    }

    private HashMap<String, Object> buildMetadataMap() {
        HashMap<String, Object> metadataMap = new HashMap<>();

        if (metadata != null) {
            metadataMap.put("title", metadata.getTitle());
            metadataMap.put("time", metadata.getTime());
            metadataMap.put("scope", metadata.getScope());
            metadataMap.put("state", metadata.getStateText());
            metadataMap.put("sender_name", metadata.getSenderName());
            metadataMap.put("img_height", metadata.getImgHeight());
            metadataMap.put("img_width", metadata.getImgWidth());
            metadataMap.put("filehash", metadata.getFileHash());
        }

        return metadataMap;
    }

    public static String formatMentions(String sourceText, ArrayList<MemberData> members, HashMap<String, Integer> mentionedMembers) {
        String formatContent = sourceText;

        if (!formatContent.isEmpty()) {
            // at ent or org member
            if (members != null && members.size() > 0) {
                ArrayList<String> atMemberNames = new ArrayList<>();
                Pattern atPattern = Pattern.compile("@([^\\u0001]+)\\u0001");
                Matcher matcher = atPattern.matcher(formatContent);
                while (matcher.find()) {
                    if (!atMemberNames.contains(matcher.group(1))) {
                        atMemberNames.add(matcher.group(1));
                    }
                }

                for (String memberName : atMemberNames) {
                    for (MemberData memberData : members) {
                        if (memberName.equals(memberData.getName()) || memberName.equals(memberData
                                .getMemberLetter())) {
                            String xmlMember = "[@ id=" + memberData.getMemberId() + "]@" + memberName + "[/@]" + " ";
                            formatContent = formatContent.replace("@" + memberName + "\u0001", xmlMember);
                            break;
                        }
                    }
                }
            }

            // at other ent or org member
            if (mentionedMembers != null && mentionedMembers.size() > 0) {
                String displayMemberName = "";
                Pattern atPattern = Pattern.compile("@(.+):\\u0001");
                Matcher matcher = atPattern.matcher(formatContent);
                while (matcher.find()) {
                    displayMemberName = matcher.group(1);
                }
                Iterator<String> iterator = mentionedMembers.keySet().iterator();
                while (iterator.hasNext()) {
                    String memberName = iterator.next();
                    if (displayMemberName.equals(memberName)) {
                        String xmlMember = "[@ id=" + String.valueOf(mentionedMembers.get(memberName)) + "]" + "@" + memberName
                                + "[/@]";
                        formatContent = formatContent.replace("@" + memberName, xmlMember);
                    }
                }
            }
        }

        //replace to normal space
        formatContent = formatContent.replaceAll("\u0001", " ");

        return formatContent;
    }

    public static String stripMentionTags(String content) {
        String newContent = content.replaceAll("\u0001", "");
        Pattern atNamePattern = Pattern.compile("\\[@ id=\\w+\\](@.+)\\[\\/@\\]");
        Matcher matcher = atNamePattern.matcher(newContent);
        if (matcher.find()) {
            return matcher.replaceAll("$1\u0001");
        } else {
            return newContent;
        }
    }

    private void extractMentions(String content){
        ArrayList<String> atNames = new ArrayList<>();
        Pattern pattern = Pattern.compile
                ("\\[@ id=(.*?)\\](.*?)\\[/@\\]");//tagged mentions
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            if (!atNames.contains(matcher.group(2))) {
                atNames.add(matcher.group(2));
            }
        }

        if (atNames.size() == 0) {
            Pattern pattern2 = Pattern.compile
                    ("(@.{0,20})\\u0001");//mentions ended by U+0001
            Matcher matcher2 = pattern2.matcher(content);
            while (matcher2.find()) {
                if (!atNames.contains(matcher2.group(1))) {
                    atNames.add(matcher2.group(1));
                }
            }
        }
        mentions = atNames;
    }

    private void buildSystemMessage() {
        EnterpriseDialogInfo enterpriseDialogInfo = getMetadata();
        switch (getAct()) {
            case "join_ent":
                String joinEntName = enterpriseDialogInfo.getEntName();
                setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_join_ent),
                        joinEntName));
                break;

            case "quit_ent":
                String quitEntName = enterpriseDialogInfo.getEntName();
                setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_quit_ent),
                        quitEntName));
                break;

            case "join_org":
                String joinOrgName = enterpriseDialogInfo.getOrgName();
                setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_join_org),
                        joinOrgName));
                break;

            case "quit_org":
                String quitOrgName = enterpriseDialogInfo.getOrgName();
                setContent(String.format(GKApplication.getInstance().getString(R.string.sys_message_quit_org),
                        quitOrgName));
                break;

            case "bind_device":
                String boundDeviceName = enterpriseDialogInfo.getDeviceName();
                setContent(String.format(GKApplication.getInstance().getString(R.string
                        .sys_message_bind_device), boundDeviceName, enterpriseDialogInfo.getClientIp(),
                        enterpriseDialogInfo.getPlace()));
                break;

            case "modify_member_ent":
                String createOrgMsg = "";
                String publishNoticeMsg = "";
                String manageMsg = "";
                ArrayList<String> updateFields = enterpriseDialogInfo.getUpdateFields();
                if (updateFields != null) {
                    if (updateFields.contains("enable_create_org")) {
                        createOrgMsg = GKApplication.getInstance().getString(enterpriseDialogInfo
                                .isEnableCreateOrg() ? R.string.sys_message_enable_create_org : R
                                .string.sys_message_disable_create_org);
                    }
                    if (updateFields.contains("enable_publish_notice")) {
                        publishNoticeMsg = GKApplication.getInstance().getString(enterpriseDialogInfo
                                .isEnablePublishNotice() ? R.string
                                .sys_message_enable_publish_notice : R.string
                                .sys_message_disable_publish_notice);
                    }
                    if (updateFields.contains("enable_manage_groups")) {
                        ArrayList<Integer> manageGroups = enterpriseDialogInfo.getProperty().getManageGroupIds();
                        if (manageGroups != null && manageGroups.size() > 0) {
                            manageMsg = manageGroups.contains(0) ? GKApplication.getInstance().getString(R
                                    .string.yk_sys_message_enable_manage_enterprise_member) :
                                    GKApplication.getInstance().getString(R.string
                                            .yk_sys_message_enable_manage_department_member);
                        }
                    }
                    String modifyContent = createOrgMsg + publishNoticeMsg + manageMsg;
                    if (modifyContent.isEmpty()) {
                        setContent("");
                    } else {
                        setContent(String.format(GKApplication.getInstance().getString(R.string
                                .sys_message_modify_member_permissions), enterpriseDialogInfo
                                .getEntName(), modifyContent));
                    }
                }

                break;
            case "modify_ent_member":
                if (enterpriseDialogInfo.getState() == 1) {
                    setContent(String.format(GKApplication.getInstance().getString(R.string
                                    .sys_message_modify_member_state_normal),
                            enterpriseDialogInfo.getEntName()));
                } else {
                    setContent(String.format(GKApplication.getInstance().getString(R.string
                                    .sys_message_modify_member_state_disable),
                            enterpriseDialogInfo.getEntName()));
                }

                break;

            case "modify_member":
                setContent(GKApplication.getInstance().getString(R.string
                        .sys_message_you_modify_your_account_info));
                break;

            case "login_other_place":
            case "login_diff_ip":
                String deviceName = enterpriseDialogInfo.getDeviceName();
                String deviceNameWrapper = TextUtils.isEmpty(deviceName) ? GKApplication.getInstance()
                        .getString(R.string.sys_message_device_web_version) : "「" + deviceName +
                        "」";
                setContent(String.format(GKApplication.getInstance().getString(R.string
                                .sys_message_login_other_place),
                        TextFormatter.formatDateTime(getDateline() / 1000L), enterpriseDialogInfo.getPlace(),
                        deviceNameWrapper, enterpriseDialogInfo.getClientIp(), GKApplication.getInstance()
                                .getString(R.string.app_name)));
                break;

            case "modify_ent_device"://disable_values,enable_values,disable_new
                int disableNew = enterpriseDialogInfo.getDisableNew();
                String entName = MountDataBaseManager.getInstance().getEntById(enterpriseDialogInfo.getEntId()).getEntName();
                ArrayList<String> disableValues = enterpriseDialogInfo.getDisableValues();
                ArrayList<String> enableValues = enterpriseDialogInfo.getEnableValues();
                String disableDevices = "";
                String enableDevices = "";
                if (disableValues != null && disableValues.size() > 0) {
                    disableDevices = TextFormatter.join(disableValues, ",");
                }
                if (enableValues != null && enableValues.size() > 0) {
                    enableDevices = TextFormatter.join(enableValues, ",");
                }
                boolean hasDisableDevice = !TextUtils.isEmpty(disableDevices);
                boolean hasEnableDevice = !TextUtils.isEmpty(enableDevices);
                String disableMsgTemplate = GKApplication.getInstance().getString(R.string
                        .sys_message_modify_disable_devices);
                String enableMsgTemplate = GKApplication.getInstance().getString(R.string
                        .sys_message_modify_enable_devices);
                String deviceMsg = "";
                if (hasDisableDevice && hasEnableDevice) {
                    deviceMsg = String.format(disableMsgTemplate, entName, disableDevices) +
                            "\n" + String.format(enableMsgTemplate, entName, enableDevices);
                } else if (hasDisableDevice && !hasEnableDevice) {
                    deviceMsg = String.format(disableMsgTemplate, entName, disableDevices);
                } else if (!hasDisableDevice && hasEnableDevice) {
                    deviceMsg = String.format(enableMsgTemplate, entName, enableDevices);
                }
                if (disableNew == 1) {//disable new device
                    if (TextUtils.isEmpty(deviceMsg)) {
                        deviceMsg = String.format(GKApplication.getInstance()
                                .getString(R.string.sys_message_modify_disable_new_device),
                                entName);
                    } else {
                        deviceMsg += "\n" + String.format(GKApplication.getInstance().getString(R.string
                                .sys_message_modify_disable_new_device), entName);
                    }
                    setContent(deviceMsg);
                } else if (disableNew == 0) {//enable new device
                    if (TextUtils.isEmpty(deviceMsg)) {
                        deviceMsg = String.format(GKApplication.getInstance()
                                .getString(R.string.sys_message_modify_enable_new_device),
                                entName);
                    } else {
                        deviceMsg += "\n" + String.format(GKApplication.getInstance().getString(R.string
                                .sys_message_modify_enable_new_device), entName);
                    }
                    setContent(deviceMsg);
                } else {//no new-device setting
                    if (!TextUtils.isEmpty(deviceMsg)) {
                        setContent(deviceMsg);
                    }
                }

                break;

            default:
                setContent("");
                break;
        }
    }

    public void buildDisplayContent() throws ServerException {
        //system and link messages
        if (!TextUtils.isEmpty(getDialogId())) {
            if (getDialogId().startsWith("sys:")) {
                buildSystemMessage();
                if (getContent().isEmpty()) {
                    throw new ServerException("deal nothing");
                }
            } else if (getDialogId().startsWith("link:")) {
                buildLinkMessage();
                if (getContent().isEmpty()) {
                    throw new ServerException("deal nothing");
                }
            }
        }
    }

    private void buildLinkMessage() {
        EnterpriseDialogInfo enterpriseDialogInfo = getMetadata();
        String opName = enterpriseDialogInfo.getOpName();
        String fullPath = enterpriseDialogInfo.getFullPath();
        String lcode = enterpriseDialogInfo.getLinkUrl();
        switch (getAct()) {
            case "link_visit":
                setContent(String.format(GKApplication.getInstance().getString(R.string.link_message_visit),
                        opName, fullPath, lcode));
                break;

            case "link_download":
                setContent(String.format(GKApplication.getInstance().getString(R.string
                        .link_message_download), opName, fullPath, lcode));
                break;

            case "link_save":
                setContent(String.format(GKApplication.getInstance().getString(R.string.link_message_save),
                        opName, fullPath, lcode));
                break;

            case "link_upload":
                setContent(String.format(GKApplication.getInstance().getString(R.string.link_message_upload),
                        opName, fullPath, lcode));
                break;
        }
    }

    public String getLastMessageText() {
        try {
            buildDisplayContent();
        } catch (ServerException e) {

        }
        String layoutText = "";
        String dialogId = getDialogId();
        if (!TextUtils.isEmpty(dialogId)) {
            if (dialogId.startsWith("remind:")) {
                String reminderName = "";
                if (getSender() == CloudApi.getInstance().getMemberId()) {
                    reminderName = GKApplication.getInstance().getString(R.string.me);
                } else {
                    EnterpriseDialogInfo dialogInfo = getMetadata();
                    reminderName = dialogInfo.getSenderName();
                }
                String rightText = "";
                if (getFiles() != null && getFiles().size() > 0) {
                    FileMessageData file = getFiles().get(0);
                    rightText = file.getItemType() == 1 ? "[" + GKApplication.getInstance().getString(R
                            .string.yk_dialog_lastmessage_folder) + "] " + file.getFileName() :
                            "[" + GKApplication.getInstance().getString(R.string
                                    .yk_dialog_lastmessage_file) + "] " + file.getFileName();
                }
                layoutText = reminderName + (TextUtils.isEmpty(reminderName) ? "" : ": ") +
                        getContent() + " " + rightText;
            } else {
                if (!TextUtils.isEmpty(getContent())) {
                    layoutText = getContent();
                } else if (getFiles() != null && getFiles().size() > 0) {
                    FileMessageData file = getFiles().get(0);
                    layoutText = file.getItemType() == 1 ? "[" + GKApplication.getInstance().getString(R
                            .string.yk_dialog_lastmessage_folder) + "] " + file.getFileName() :
                            "[" + GKApplication.getInstance().getString(R.string
                                    .yk_dialog_lastmessage_file) + "] " + file.getFileName();
                } else if (hasImage()) {
                    layoutText = "[" + GKApplication.getInstance().getString(R.string
                            .yk_dialog_lastmessage_img) + "]";
                }
            }
        }
        return layoutText;
    }

    public boolean isNotifiable() {
        if (TextUtils.isEmpty(getDialogId())) {
            AppLog.logError(TAG, "isAllowNotifyMessage: dialogId:" + getDialogId() + ",messageId:" +
                    getMessageId());
            return false;
        }
        if (getSender() == CloudApi.getInstance().getMemberId()) {
            return false;
        }
        if (getDialogId().startsWith("remind:")) {
            return true;
        } else if (getDialogId().startsWith("sys:")) {
            if (getAct().equals("bind_device")) {
                return true;
            }
        } else {
            if (getAct().equals("message")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasImage() {
        return hasImage;
    }

    /**
     * has[img] tags?
     *
     * @param content origin content
     * @return true: has [img ] tags.
     */
    private boolean hasImageTag(String content) {
        Pattern pattern = Pattern.compile("\\[img\\](.*?)\\[/img\\]");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            imageUrl = matcher.group(1);
            return true;
        }
        return false;
    }

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void generateLocalId() {
        if ((TextUtils.isEmpty(localId))) {
            localId = System.currentTimeMillis() + new Random().nextInt(10) + "";
        }
    }
}
