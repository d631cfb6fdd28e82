/*
 * Holds one file or folder entry of a cloud library. Static parsers build it from server JSON, and
 * it moves between Android components as a Parcelable. The parsers take either a Bundle carrying a
 * "response" JSON string and a "code" int, or a single list element, and fill the fields through
 * setters; a non-200 code fills only the error fields. Several getters compute a derived value on
 * first call and cache it, such as the thumbnail URL, icon, sort key, permissions and library
 * info, so later changes to the source fields do not refresh them. Identity for equals and
 * hashCode rests on hash plus propertyJson.
 */
package com.velvovik.cloud.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.LetterUtil;
import com.velvovik.library.util.TextFormatter;
import com.google.gson.Gson;

/**
 * 文件数据实体2
 */
public class FileItem2 extends ResponseData implements Parcelable, ImageSource {

    /**
     * Library id; it goes into the built thumbnail URL and is the key getMountInfo looks up.
     */
    private int mountId;
    /**
     * Set from the caller's path in parseFromJsonWithDir, otherwise derived from the full path; it
     * can still be null until getParentPathWithSlash fills it.
     */
    private String parentPath;//父路径
    private String fileName = "";
    private String fileHash = "";
    private long fileSize = 0;
    /**
     * Stored as received; getFullPath adds a trailing slash for directories, while
     * getParentPathWithSlash reads this raw value.
     */
    private String fullPath = "";
    /**
     * 1 marks a directory, as getFullPath tests; any other value is handled as a file there.
     */
    private int dirFlag;
    private int command;
    private long lastDateline = 0;
    /**
     * The JSON list parsers store -1 when last_member_id is absent; parseFromBundle never sets it,
     * so it stays 0.
     */
    private int lastMemberId;
    private String lastMemberName = "";
    private boolean local = false; // 标记本地库文件
    private boolean checked = false; // 标记选中状态
    /**
     * Holds the server's thumbnail field after parsing; when that is empty, getDownloadUrl builds
     * a URL and caches it here.
     */
    private String downloadUrl = "";
    /**
     * Cached by getBigDownloadUrl; writeToParcel does not write it, so it is rebuilt after
     * unparceling.
     */
    private String bigDownloadUrl = "";
    /**
     * Key for equals and hashCode; with an empty hash the item equals only itself.
     */
    private String hash = "";
    private String uri;
    private String[] uris;
    private String createMemberName = "";
    private long createDateline;
    private boolean shared;
    private String note = "";
    private long modifiedTime;
    private LibraryMember mountInfo;
    /**
     * Filled lazily by getSortKey from fileName.
     */
    private String sortKey;
    /**
     * 后缀名对应的图片
     */
    private int iconRes;
    private int lock;
    private int createMemberId;
    private String description = "";

    /**
     * parseCountFromBundle reuses this field to hold the file count from the response.
     */
    private int viewType;
    /**
     * parseCountFromBundle reuses this field to hold the folder count.
     */
    private int sortOrder;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Raw property JSON from the server, or the map rebuilt by parseFromJsonWithPermission;
     * getPermission and equals read it.
     */
    private String propertyJson;
    private String thumbnailUrl;
    /**
     * 预览内容
     */
    private String preview;
    /**
     * 收藏标记
     */
    private int[] favoriteArray;
    /**
     * 收藏记录JSON
     */
    private String favoritesJson;
    /**
     * 收藏记录id列表
     */
    private ArrayList<Integer> favoriteIds;
    /**
     * Parsed lazily from propertyJson by getPermission and kept afterwards.
     */
    private Permissions permission;
    /**
     * Defaults to the REMOTE state's ordinal; only setSourceType changes it.
     */
    private int sourceType = DatabaseContract.FileState.REMOTE.ordinal();

    /**
     * Only parseFromBundle fills this, from the "favorite" array.
     */
    public void setFavoriteArray(int[] favoriteArray) {
        this.favoriteArray = favoriteArray;
    }

    /**
     * 创建本地文件标记Item
     */
    public static FileItem2 createLocal() {
        // Apart from unparceling, this is the only place where local becomes true.
        FileItem2 item = new FileItem2();
        item.local = true;
        return item;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added on one side must
     * be added at the same position on the other, or every later value is read from the wrong
     * bytes. Fields not listed here come back at their defaults, for example favorites,
     * permission, sourceType, description, viewType, sortOrder and mountInfo.
     */
    public static final Creator<FileItem2> CREATOR = new Creator<FileItem2>() {

        @Override
        public FileItem2[] newArray(int size) {
            return new FileItem2[size];
        }

        @Override
        public FileItem2 createFromParcel(Parcel source) {
            FileItem2 fileItem2 = new FileItem2();
            fileItem2.mountId = source.readInt();
            fileItem2.parentPath = source.readString();
            fileItem2.fileName = source.readString();
            fileItem2.fileHash = source.readString();
            fileItem2.fileSize = source.readLong();
            fileItem2.fullPath = source.readString();
            fileItem2.dirFlag = source.readInt();
            fileItem2.command = source.readInt();
            fileItem2.lastDateline = source.readLong();
            fileItem2.lastMemberId = source.readInt();
            // Each boolean travels as one byte, and any nonzero byte reads as true.
            fileItem2.local = source.readByte() != 0;
            fileItem2.checked = source.readByte() != 0;
            fileItem2.shared = source.readByte() != 0;
            fileItem2.downloadUrl = source.readString();
            fileItem2.hash = source.readString();
            fileItem2.createMemberName = source.readString();
            fileItem2.createMemberId = source.readInt();
            fileItem2.createDateline = source.readLong();
            fileItem2.lastMemberName = source.readString();
            fileItem2.uri = source.readString();
            fileItem2.uris = source.createStringArray();
            fileItem2.note = source.readString();
            fileItem2.modifiedTime = source.readLong();
            fileItem2.sortKey = source.readString();
            fileItem2.iconRes = source.readInt();
            fileItem2.lock = source.readInt();
            fileItem2.propertyJson = source.readString();
            fileItem2.thumbnailUrl = source.readString();
            fileItem2.preview = source.readString();
            return fileItem2;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel field for field.
        dest.writeInt(mountId);
        dest.writeString(parentPath);
        dest.writeString(fileName);
        dest.writeString(fileHash);
        dest.writeLong(fileSize);
        dest.writeString(fullPath);
        dest.writeInt(dirFlag);
        dest.writeInt(command);
        dest.writeLong(lastDateline);
        dest.writeInt(lastMemberId);
        dest.writeByte((byte) (local ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (shared ? 1 : 0));
        dest.writeString(downloadUrl);
        dest.writeString(hash);
        dest.writeString(createMemberName);
        dest.writeInt(createMemberId);
        dest.writeLong(createDateline);
        dest.writeString(lastMemberName);
        dest.writeString(uri);
        dest.writeStringArray(uris);
        dest.writeString(note);
        dest.writeLong(modifiedTime);
        dest.writeString(sortKey);
        dest.writeInt(iconRes);
        dest.writeInt(lock);
        dest.writeString(propertyJson);
        dest.writeString(thumbnailUrl);
        dest.writeString(preview);
    }

    /**
     * Returns null when the "response" entry cannot be parsed into a JSON object; the exception is
     * swallowed. Otherwise it always returns an item carrying the Bundle's "code".
     */
    public static FileItem2 parseFromBundle(Bundle bundle) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (dataObj == null)
            return null;

        FileItem2 item = new FileItem2();
        int code = bundle.getInt("code");
        item.setCode(code);
        // Only 200 counts as success; any other code fills error_code and error_msg instead of the
        // file fields.
        if (code == 200) {
            item.setFileName(dataObj.optString("filename"));
            item.setDirFlag(dataObj.optInt("dir"));
            item.setCommand(dataObj.optInt("cmd"));
            item.setLastDateline(dataObj.optLong("last_dateline"));
            item.setLastMemberName(dataObj.optString("last_member_name"));
            item.setCreateMemberId(dataObj.optInt("create_member_id"));
            item.setCreateMemberName(dataObj.optString("create_member_name"));
            item.setCreateDateline(dataObj.optLong("create_dateline"));
            // parentPath is not set here; getParentPathWithSlash derives it from fullPath on first
            // use.
            item.setFullPath(dataObj.optString("fullpath"));
            item.setFileSize(dataObj.optLong("filesize"));
            item.setFileHash(dataObj.optString("filehash"));
            item.setHash(dataObj.optString("hash"));
            item.setUri(dataObj.optString("uri"));
            item.setPropertyJson(dataObj.optString("property"));
            item.setPreview(dataObj.optString("preview"));
            item.setMountId(dataObj.optInt("mount_id"));
            item.setLock(dataObj.optInt("lock"));
            // Written straight to the field, so a non-empty server thumbnail wins over the URL
            // getDownloadUrl would build.
            item.downloadUrl = dataObj.optString("thumbnail");

            // A value under "uris" that is not an array is ignored, and uris stays null.
            if (dataObj.has("uris")) {
                JSONArray uriArr = dataObj.optJSONArray("uris");
                if (uriArr != null) {
                    String[] uris = new String[uriArr.length()];
                    for (int i = 0; i < uriArr.length(); i++) {
                        uris[i] = uriArr.optString(i);
                    }
                    item.setUris(uris);
                }
            }

            if (dataObj.has("favorite")) {
                JSONArray favoriteArray = dataObj.optJSONArray("favorite");
                if (favoriteArray != null) {
                    int[] favorites = new int[favoriteArray.length()];
                    for (int i = 0; i < favoriteArray.length(); i++) {
                        favorites[i] = favoriteArray.optInt(i);
                    }
                    item.setFavoriteArray(favorites);
                }
            }

            // The raw array text is kept in favoritesJson because getFavoriteIds rebuilds the id
            // list from it on every call. Without "favorites" the text is set empty, so that list
            // comes out empty.
            JSONArray favoritesArray = dataObj.optJSONArray("favorites");
            if (favoritesArray != null) {
                int collectionSize = favoritesArray.length();
                item.setFavoritesJson(dataObj.optString("favorites"));
                ArrayList<Integer> collectionIds = new ArrayList<Integer>();
                for (int i = 0; i < collectionSize; i++) {
                    collectionIds.add(favoritesArray.optInt(i));
                }
                item.setFavoriteIds(collectionIds);
            } else {
                item.setFavoritesJson("");
            }
        } else {
            item.setErrorCode(dataObj.optInt("error_code"));
            item.setErrorMsg(dataObj.optString("error_msg"));
        }
        return item;
    }

    /**
     * Uses the same Bundle contract as parseFromBundle, but on success it stores only file_count
     * in viewType and folder_count in sortOrder. Callers read the counts back through getViewType
     * and getSortOrder.
     */
    public static FileItem2 parseCountFromBundle(Bundle bundle) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (dataObj == null) {
            return null;
        }
        FileItem2 item = new FileItem2();
        int code = bundle.getInt("code");
        item.setCode(code);
        if (code == 200) {
            item.setViewType(dataObj.optInt("file_count"));
            item.setSortOrder(dataObj.optInt("folder_count"));
        } else {
            item.setErrorCode(dataObj.optInt("error_code"));
            item.setErrorMsg(dataObj.optString("error_msg"));
        }
        return item;
    }

    /**
     * 解析方法，需指定parentPath
     */
    public static FileItem2 parseFromJsonWithDir(JSONObject jsonObject, String parentPath, ArrayList<String> permission) {
        // Delegates to parseFromJsonWithPermission, then replaces the parent path that method
        // derived from fullpath with the path the caller passes in.
        if (jsonObject == null) return null;

        FileItem2 fileItem2 = parseFromJsonWithPermission(jsonObject, permission);
        if (fileItem2 != null)
            fileItem2.setParentPath(parentPath);

        return fileItem2;
    }

    /**
     * Parses one list element. permission is the list-level permission set, merged into the item's
     * property JSON only when the property has none of its own.
     */
    public static FileItem2 parseFromJsonWithPermission(JSONObject jsonObject, ArrayList<String> permission) {
        if (jsonObject == null) return null;

        FileItem2 fileItem2 = new FileItem2();
        fileItem2.setMountId(jsonObject.optInt("mount_id"));
        fileItem2.setHash(jsonObject.optString("hash"));
        fileItem2.setFileHash(jsonObject.optString("filehash"));
        fileItem2.setFileSize(jsonObject.optLong("filesize"));
        fileItem2.setFullPath(jsonObject.optString("fullpath"));
        fileItem2.setFileName(jsonObject.optString("filename"));
        fileItem2.setDirFlag(jsonObject.optInt("dir"));
        fileItem2.setCommand(jsonObject.optInt("cmd"));
        fileItem2.setLastDateline(jsonObject.optLong("last_dateline"));
        // Defaults to -1 when the key is absent, unlike the other ids, which default to 0.
        fileItem2.setLastMemberId(jsonObject.optInt("last_member_id", -1));
        fileItem2.setLastMemberName(jsonObject.optString("last_member_name"));
        fileItem2.setCreateMemberId(jsonObject.optInt("create_member_id"));
        // optInt narrows create_dateline to int before it is widened to long, unlike
        // parseFromBundle which uses optLong; values beyond int range are not preserved here.
        fileItem2.setCreateDateline(jsonObject.optInt("create_dateline"));
        fileItem2.setCreateMemberName(jsonObject.optString("create_member_name"));
        // Runs after setDirFlag, so getFullPath already carries the directory's trailing slash:
        // fullpath "/a/b" with dir 1 reaches TextFormatter as "/a/b/".
        fileItem2.setParentPath(TextFormatter.getParentPath(fileItem2.getFullPath()));
        fileItem2.setLock(jsonObject.optInt("lock"));
        fileItem2.downloadUrl = jsonObject.optString("thumbnail");
        // When property is absent or not a JSON object, the parse below fails silently and the
        // text is stored unchanged.
        String propertyStr = jsonObject.optString("property");
        JSONObject jsonObjectTemp = null;
        try {
            jsonObjectTemp = new JSONObject(propertyStr);
        } catch (Exception e) {
        }
        // Rebuilds the property from discuss, tag and collection_type plus the list permissions.
        // Any other keys in the original are dropped, and a missing one of those three becomes an
        // empty string. Example: property {"tag":"x"} with permission ["read"] becomes an object
        // with discuss "", tag "x", collection_type "" and permisson ["read"], with keys in
        // HashMap order. A property that already holds permisson keeps its own.
        if (jsonObjectTemp != null && !jsonObjectTemp.has("permisson")) {// 属性中无权限数据时补入列表的权限
            Map<String, Object> map = new HashMap<>();
            map.put("discuss", jsonObjectTemp.optString("discuss"));
            map.put("tag", jsonObjectTemp.optString("tag"));
            map.put("collection_type", jsonObjectTemp.optString("collection_type"));
            map.put("permisson", permission);
            propertyStr = new Gson().toJson(map);
        }
        fileItem2.setPropertyJson(propertyStr);
        // Same favorites handling as parseFromBundle: the raw text is kept for getFavoriteIds, or
        // set empty when the key is missing.
        JSONArray favoritesArray = jsonObject.optJSONArray("favorites");
        int collectionSize;
        if (favoritesArray != null) {
            fileItem2.setFavoritesJson(jsonObject.optString("favorites"));
            collectionSize = favoritesArray.length();
            ArrayList<Integer> collectionIds = new ArrayList<Integer>();
            for (int i = 0; i < collectionSize; i++) {
                collectionIds.add(favoritesArray.optInt(i));
            }
            fileItem2.setFavoriteIds(collectionIds);
        } else {
            fileItem2.setFavoritesJson("");
        }
        return fileItem2;
    }

    /**
     * 列表调用的解析JSON数据方法
     */
    public static FileItem2 parseFromJsonBasic(JSONObject jsonObject) {
        // Same field mapping as parseFromJsonWithPermission, except the property JSON is kept
        // exactly as sent. getPermission then reads it with fromJsonArray unless the text already
        // mentions permisson.
        if (jsonObject == null)
            return null;

        FileItem2 fileItem2 = new FileItem2();
        fileItem2.setMountId(jsonObject.optInt("mount_id"));
        fileItem2.setHash(jsonObject.optString("hash"));
        fileItem2.setFileHash(jsonObject.optString("filehash"));
        fileItem2.setFileSize(jsonObject.optLong("filesize"));
        fileItem2.setFullPath(jsonObject.optString("fullpath"));
        fileItem2.setFileName(jsonObject.optString("filename"));
        fileItem2.setDirFlag(jsonObject.optInt("dir"));
        fileItem2.setCommand(jsonObject.optInt("cmd"));
        fileItem2.setLastDateline(jsonObject.optLong("last_dateline"));
        fileItem2.setLastMemberId(jsonObject.optInt("last_member_id", -1));
        fileItem2.setLastMemberName(jsonObject.optString("last_member_name"));
        fileItem2.setCreateMemberId(jsonObject.optInt("create_member_id"));
        fileItem2.setCreateDateline(jsonObject.optInt("create_dateline"));
        fileItem2.setCreateMemberName(jsonObject.optString("create_member_name"));
        fileItem2.setParentPath(TextFormatter.getParentPath(fileItem2.getFullPath()));
        fileItem2.setLock(jsonObject.optInt("lock"));
        fileItem2.downloadUrl = jsonObject.optString("thumbnail");
        fileItem2.setPropertyJson(jsonObject.optString("property"));
        JSONArray favoritesArray = jsonObject.optJSONArray("favorites");
        if (favoritesArray != null) { // 包含收藏记录
            fileItem2.setFavoritesJson(jsonObject.optString("favorites"));
            int collectionSize = favoritesArray.length();
            ArrayList<Integer> collectionIds = new ArrayList<Integer>();
            for (int i = 0; i < collectionSize; ++i) {
                collectionIds.add(favoritesArray.optInt(i));
            }
            fileItem2.setFavoriteIds(collectionIds);
        } else {
            fileItem2.setFavoritesJson("");
        }
        return fileItem2;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    /**
     * A directory (dirFlag 1) always comes back with exactly one added trailing slash: "/a/b"
     * gives "/a/b/", and "/a/b/" is left as is. A file returns the stored path unchanged.
     */
    public String getFullPath() {
        return dirFlag == 1 ? fullPath + (fullPath.endsWith("/") ? "" : "/") : fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getDirFlag() {
        return dirFlag;
    }

    public void setDirFlag(int dirFlag) {
        this.dirFlag = dirFlag;
    }

    public long getLastDateline() {
        return lastDateline;
    }

    public void setLastDateline(long lastDateline) {
        this.lastDateline = lastDateline;
    }

    public int getLastMemberId() {
        return lastMemberId;
    }

    public void setLastMemberId(int lastMemberId) {
        this.lastMemberId = lastMemberId;
    }

    public String getLastMemberName() {
        return lastMemberName;
    }

    public void setLastMemberName(String lastMemberName) {
        this.lastMemberName = lastMemberName;
    }

    public boolean isLocal() {
        return local;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getParentPathWithSlash() {
        // On first call, fills parentPath from the raw fullPath when nothing set it. A non-empty
        // result is returned with a trailing slash, e.g. "/docs" becomes "/docs/", but the slash
        // is not stored; an empty or null parent is returned as is.
        if (parentPath == null && fullPath != null)
            parentPath = TextFormatter.getParentPath(fullPath);

        return (!TextUtils.isEmpty(parentPath) && !parentPath.endsWith("/")) ? parentPath + "/" : parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public int hashCode() {
        // Uses only hash, which equals also requires to match, so equal items share a hash code;
        // all items with an empty hash share one bucket.
        return TextUtils.isEmpty(hash) ? "".hashCode() : hash.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        FileItem2 fileItem2 = (FileItem2) object;

        // An item without a hash never equals another instance, even one with identical fields.
        if (TextUtils.isEmpty(hash))
            return false;

        if (!hash.equals(fileItem2.getHash()))
            return false;

        // Two items with the same hash but different properties count as different. A null
        // propertyJson here matches a null or empty one on the other side.
        return propertyJson != null ? propertyJson.equals(fileItem2.propertyJson) : TextUtils.isEmpty(fileItem2.propertyJson);
    }

    public String getDownloadUrl() {
        if (TextUtils.isEmpty(downloadUrl)) {
            // VelvovikConfig.thumbnailUrlFormat is used as a format template filled with hash, fileHash, the
            // encoded file name and mountId, in that order. The result is cached, so later changes
            // to these fields do not change the URL.
            downloadUrl = String.format(VelvovikConfig.thumbnailUrlFormat, hash, fileHash, FileTypeUtils.encodeFileName(fileName), mountId);
        }

        return downloadUrl;
    }

    public String getBigDownloadUrl() {
        // Derived from getDownloadUrl, so the first call also builds that URL; e.g. "u" gives
        // "u&big=1". The result is cached afterwards.
        if (TextUtils.isEmpty(bigDownloadUrl)) {
            bigDownloadUrl = getDownloadUrl() + "&big=1";
        }
        return bigDownloadUrl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setUris(String[] uris) {
        this.uris = uris;
    }

    public String getCreateMemberName() {
        return createMemberName;
    }

    public void setCreateMemberName(String createMemberName) {
        this.createMemberName = createMemberName;
    }

    public long getCreateDateline() {
        return createDateline;
    }

    public void setCreateDateline(long createDateline) {
        this.createDateline = createDateline;
    }

    public int getCreateMemberId() {
        return createMemberId;
    }

    public void setCreateMemberId(int createMemberId) {
        this.createMemberId = createMemberId;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public int getIconRes(Context context) {
        // 0 means the icon has not been looked up yet. The lookup by file name runs once and is
        // cached, unless it also yields 0.
        if (iconRes == 0 && !TextUtils.isEmpty(fileName)) {
            iconRes = FileTypeUtils.getIconResource(context, fileName);
        }
        return iconRes;
    }

    /**
     * 获取排序Key值
     */
    public String getSortKey() {
        // Computed from fileName once. It never returns null: an item without a name gets an empty
        // key.
        if (TextUtils.isEmpty(sortKey) && !TextUtils.isEmpty(fileName)) {
            sortKey = LetterUtil.toSortKey(fileName);
        }

        return sortKey == null ? "" : sortKey;
    }

    /**
     * 获得排序的类别；首字符为其它字母(如中文)或文件名为空时为1，否则为-1
     */
    public int getSortCategory() {
        if (TextUtils.isEmpty(fileName))
            return 1;

        char chartKey = fileName.charAt(0);
        int category = Character.getType(chartKey);
        // Letters without case, such as CJK characters, sort as 1 and everything else, Latin
        // letters and digits included, as -1.
        boolean haveCategory = category == Character.OTHER_LETTER;
        return haveCategory ? 1 : -1;
    }

    /**
     * 判断是否以数字开头
     *
     * @return 开头数字：负数、正数、小数。也不例外
     */
    public boolean startsWithNumber() {
        // True for names like "3a", "-5" or "+7x". A sign must be followed directly by a digit, so
        // "-a" and "-.5" give false.
        if (!TextUtils.isEmpty(fileName)) {
            char chartKey = fileName.charAt(0);
            if (Character.isDigit(chartKey)) {
                return true;
            }

            if (fileName.length() > 1) {
                char secondChartKey = fileName.charAt(1);
                if (String.valueOf(chartKey).equals("-") && Character.isDigit(secondChartKey)) {
                    return true;
                } else if (String.valueOf(chartKey).equals("+") && Character.isDigit(secondChartKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获得文件名中的第一个数字，没有为0
     */
    public double getLeadingNumber() {
        if (!TextUtils.isEmpty(fileName)) {
            // Finds the first number anywhere in the name, not only at its start, with an optional
            // sign and decimal part: "v2.5-final" gives 2.5, "a-3b" gives -3.0 and "file" gives 0.
            Pattern pattern = Pattern.compile("[+-]?\\d+\\.?\\d*");
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.find()) {
                String resultStr = matcher.group();
                // Stays 0 if the matched text fails to parse.
                double result = 0;
                try {
                    result = Double.parseDouble(resultStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return result;
            }
        }

        return 0;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public Permissions getPermission() {
        // Parsed once and cached; a later setPropertyJson does not reset it. Text containing
        // permisson, as parseFromJsonWithPermission writes it, goes through the collection parser;
        // anything else goes through fromJsonArray.
        if (permission == null && !TextUtils.isEmpty(propertyJson)) {
            if (propertyJson.contains("permisson")) {
                permission = Permissions.fromCollectionJsonString(propertyJson);
            } else {
                permission = Permissions.fromJsonArray(propertyJson);
            }
        }

        return permission;
    }

    public String getPropertyJson() {
        return propertyJson;
    }

    public void setPropertyJson(String propertyJson) {
        this.propertyJson = propertyJson;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<Integer> getFavoriteIds() {
        // Rebuilt from favoritesJson on every call, so a list given to setFavoriteIds is replaced
        // whenever favoritesJson is set, and an empty favoritesJson yields a fresh empty list. If
        // the text is not a JSON array, the previously held list is returned, and that may be
        // null.
        if (!TextUtils.isEmpty(favoritesJson)) {
            try {
                JSONArray array = new JSONArray(favoritesJson);
                int collectionSize = array.length();
                favoriteIds = new ArrayList<Integer>();
                int collection;
                for (int i = 0; i < collectionSize; ++i) {
                    collection = array.optInt(i);
                    favoriteIds.add(collection);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            favoriteIds = new ArrayList<Integer>();
        }

        return favoriteIds;
    }

    public void setFavoriteIds(ArrayList<Integer> favoriteIds) {
        this.favoriteIds = favoriteIds;
    }

    public String getFavoritesJson() {
        return favoritesJson;
    }

    public void setFavoritesJson(String favoritesJson) {
        this.favoritesJson = favoritesJson;
    }

    public LibraryMember getMountInfo() {
        if (mountInfo == null) {
            // Looked up by mountId through the shared MountDataBaseManager instance on first call.
            // A null result is not cached, so the lookup repeats on the next call.
            mountInfo = MountDataBaseManager.getInstance().getMountById(mountId);
        }

        return mountInfo;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.FILE;
    }

    @Override
    public String getAvatarUrl() {
        // The avatar image is the item's thumbnail URL, built and cached the same way.
        return getDownloadUrl();
    }
}
