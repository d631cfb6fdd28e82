/*
 * Models one activity record about a file or folder, built from a JSON object by fromJson and
 * shown as a list item with a member avatar. Parsing fills every field except orgId, which the
 * caller stamps afterwards. The avatar URL is formatted from memberId, orgId and a fixed size on
 * first request and then reused. Because that cached string is not rebuilt while it is non-empty,
 * setOrgId and setMemberId only affect the avatar if they are called before the first getAvatarUrl
 * or buildAvatarUrl call.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ListItem;
import com.velvovik.library.util.TextFormatter;

public class FileActivity implements ImageSource, ListItem {

    private static final int DEFAULT_AVATAR_SIZE = 128;

    private long dateline;
    private String actName;
    private String memberName;
    private String fullPath;
    private String fileName;
    private int folderFlag;
    private int mountId;
    private String fileHash;
    private long fileSize;
    private String hid;
    private int orgId;
    private int memberId;
    private int version;
    private String hash;

    /**
     * Empty means not built yet; buildAvatarUrl fills it once and returns the stored string on
     * every later call.
     */
    private String cachedAvatarUrl = "";

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * Returns null for null input; missing keys fall back to the org.json defaults, 0 for numbers
     * and an empty string for text, so a sparse object still yields a record.
     */
    public static FileActivity fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        FileActivity fileActivity = new FileActivity();
        fileActivity.setDateline(jsonObject.optLong("dateline"));
        fileActivity.setActName(jsonObject.optString("act_name"));
        fileActivity.setMemberName(jsonObject.optString("member_name"));
        fileActivity.setFullPath(jsonObject.optString("fullpath"));
        // Must run after setFullPath, because the name is derived from the stored path field
        // rather than read from the JSON.
        fileActivity.setFileName(TextFormatter.getNameFromPath(fileActivity.fullPath));
        fileActivity.setFileHash(jsonObject.optString("filehash"));
        fileActivity.setFileSize(jsonObject.optLong("filesize"));
        // 没有文件hash的记录视为文件夹
        fileActivity.setFolderFlag(TextUtils.isEmpty(fileActivity.fileHash) ? 1 : 0);
        fileActivity.setMountId(jsonObject.optInt("mount_id"));
        fileActivity.setHid(jsonObject.optString("hid"));
        // memberId and orgId together feed the avatar URL; orgId is not in the JSON and has to be
        // set by the caller.
        fileActivity.setMemberId(jsonObject.optInt("member_id"));
        fileActivity.setVersion(jsonObject.optInt("version"));
        fileActivity.setHash(jsonObject.optString("hash"));

        return fileActivity;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFolderFlag() {
        return folderFlag;
    }

    public void setFolderFlag(int folderFlag) {
        this.folderFlag = folderFlag;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getHid() {
        return hid;
    }

    public void setHid(String hid) {
        this.hid = hid;
    }

    public String buildAvatarUrl() {
        if (TextUtils.isEmpty(cachedAvatarUrl)) {
            // VelvovikConfig.USER_FACE_URL is used as a format string with member id, org id and a size
            // of 128, in that order.
            cachedAvatarUrl = String.format(VelvovikConfig.USER_FACE_URL, memberId, orgId, DEFAULT_AVATAR_SIZE);
        }

        return cachedAvatarUrl;
    }

    @Override
    public ImageSource.AvatarType getAvatarType() {
        return ImageSource.AvatarType.MEMBER;
    }

    /**
     * Delegates to buildAvatarUrl, so callers going through ImageSource get the same cached
     * string.
     */
    @Override
    public String getAvatarUrl() {
        return buildAvatarUrl();
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
