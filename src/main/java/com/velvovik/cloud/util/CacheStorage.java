/*
 * Keeps app data on disk as JSON files under the cache folder of VelvovikConfig's root path, with
 * a save and a load method for each kind of data, and builds the cache, temp and open-temp folder
 * paths that other code uses. Most saves go through the inherited writeJson. File-based loads
 * check that the file exists, read it as UTF-8, parse it with a new Gson and swallow
 * JsonSyntaxException and IllegalArgumentException. What a load returns on a missing or unparsable
 * file differs by method: some return null, others a new object with an empty list. Account info
 * is kept apart, through VelvovikConfig, after passing through TextFormatter.cipher with a fixed
 * key.
 */
package com.velvovik.cloud.util;

import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.data.MemberMessageData;
import com.velvovik.cloud.data.MessageListData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.JsonCache;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds only static methods; writeJson and toJson come from JsonCache.
 */
public class CacheStorage extends JsonCache {

    /**
     * Base folder under the root. The data file names below are appended to getCachePath()
     * directly, which is why it ends in a slash, so cacheLogos becomes <root>/cache/logos.
     */
    private static final String cacheMainPoth = "cache/";
    /**
     * Holds the zips, scan and audio subfolders of getZipPath, getScanPath and getAudioPath. The
     * clear-cache dialog deletes this whole folder, and the open-temp folder below as well.
     */
    private static final String cacheTempMainPath = "cache/.temp/";
    private static final String cacheOpenTempPath = "cache/open_temp_path/";

    /**
     * 设备列表
     */
    private static final String cacheUserDevice = "device";
    private static final String cacheEntRole = "ent_role_data";
    private static final String cacheLogos = "logos";
    /**
     * Names ending in a slash are subfolders. cacheFavoritesName and cacheSourceName put their
     * files inside them, for example <root>/cache/favorites/favorites.
     */
    private static final String cacheFavorites = "favorites/";
    private static final String cacheContactGroups = "contact_member_groups/";
    private static final String cacheSource = "source/";
    private static final String cacheFavoritesName = cacheFavorites + "favorites";
    private static final String cacheSourceName = cacheSource + "source";
    private static final String cachePreviewSetting = "preview_server_setting";
    private static final String cacheUserInfo = "userinfo";

    private static final String cacheMessageFileRemark = "message/file_remark";
    /**
     * Prefixes completed by an enterprise id: entId 42 gives file/recent_modified_42 and
     * file/file_recyle_42, so each enterprise has its own cached list.
     */
    private static final String RECENT_MODIFIED = "file/recent_modified_";
    private static final String RECYLE = "file/file_recyle_";


    public static void saveDeviceList(DeviceListData list) {
        String filePath = CacheStorage.getCachePath() + cacheUserDevice;
        writeJson(filePath, list);
    }

    /**
     * Never returns null. A missing file, a parse error or JSON that Gson reads as null each give
     * a new DeviceListData with an empty list.
     */
    public static DeviceListData loadDeviceList() {

        DeviceListData result = new DeviceListData();
        result.setList(new ArrayList<>());
        String filePath = CacheStorage.getCachePath() + cacheUserDevice;

        File file = new File(filePath);
        if (!file.exists()) {
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        // Corrupt, unparsable or empty JSON is ignored; the caller gets the prepared empty object.
        try {
            DeviceListData parsed = new com.google.gson.Gson().fromJson(
                    json, DeviceListData.class);
            if (parsed != null) {
                result = parsed;
            }

        } catch (JsonSyntaxException e) {

        } catch (IllegalArgumentException e) {

        }

        return result;
    }


    public static void saveEntRoleList(EntRoleListData list) {
        String filePath = CacheStorage.getCachePath() + cacheEntRole;
        writeJson(filePath, list);
    }


    /**
     * Returns null when the file is missing or its content can't be parsed, so callers must check
     * for null. Unlike loadDeviceList, no empty object is prepared.
     */
    public static EntRoleListData loadEntRoleList() {

        EntRoleListData result = null;

        String filePath = CacheStorage.getCachePath() + cacheEntRole;
        File file = new File(filePath);
        if (!file.exists()) {
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        try {
            result = new com.google.gson.Gson().fromJson(
                    json, EntRoleListData.class);

        } catch (JsonSyntaxException e) {

        } catch (IllegalArgumentException e) {

        }
        return result;
    }

    public static void savePreviewSetting(SettingListData list) {
        String filePath = CacheStorage.getCachePath() + cachePreviewSetting;
        writeJson(filePath, list);

    }


    /**
     * Same contract as loadEntRoleList: null on a missing file or unparsable JSON.
     */
    public static SettingListData loadPreviewSetting() {

        SettingListData result = null;

        String filePath = CacheStorage.getCachePath() + cachePreviewSetting;
        File file = new File(filePath);
        if (!file.exists()) {
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");
        try {
            result = new com.google.gson.Gson().fromJson(
                    json, SettingListData.class);
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        return result;
    }


    /**
     * 缓存源目录
     */
    public static String getCachePath() {
        // Rebuilt from VelvovikConfig.getRootPath() on every call, so a changed root is picked up.
        // The folder itself is not created here.
        return VelvovikConfig.getRootPath() + "/" + cacheMainPoth;
    }

    /**
     * 获取缓存临时目录
     */
    public static String getTempPath() {
        return VelvovikConfig.getRootPath() + "/" + cacheTempMainPath;
    }

    /**
     * 缓存临时目录，不存在时创建
     */
    public static String getTempDir() {
        // getTempPath() only builds the string, so prepareDirectory runs first to have the folder
        // prepared before its path is handed out.
        TextFormatter.prepareDirectory(getTempPath());
        return getTempPath();
    }

    public static String getOpenTempPath() {
        return VelvovikConfig.getRootPath() + "/" + cacheOpenTempPath;
    }

    /**
     * 缓存zip路径
     */
    public static String getZipPath() {
        // Subfolder of the temp path, such as <root>/cache/.temp/zips/. Unlike getTempDir, it is
        // not created here.
        return getTempPath() + "zips/";
    }

    /**
     * 扫描件缓存路径
     */
    public static String getScanPath() {
        return getTempPath() + "scan/";
    }

    /**
     * 语音消息缓存路径
     */
    public static String getAudioPath() {
        return getTempPath() + "audio/";
    }

    /**
     * 清除用户信息的缓存
     */
    public static void clearUserInfo() {
        // The userinfo file sits directly under the root, outside the cache folder, so the
        // clear-cache dialog's deletions don't reach it. It is the same file loadAccountInfo falls
        // back to.
        String filePath = VelvovikConfig.getRootPath() +
                File.separator +
                cacheUserInfo;
        TextFormatter.deletePath(filePath);
    }


    /**
     * 清除消息数据库
     */
    public static void clearChatDatabase() {
        // The file name is appended to the database prefix with no separator, so any separator
        // must already be part of the prefix.
        String cipherChatPath = VelvovikConfig.getDatabasePrefix() + "cipher_chat3.db";
        TextFormatter.deletePath(cipherChatPath);
    }


    public static void saveAccountInfo(AccountInfoData userInfo) {
        // Serialized with the inherited toJson, then passed through TextFormatter.cipher with a
        // fixed key. loadAccountInfo applies the same call with the same key to read it back.
        String szData = toJson(userInfo);
        String enc = TextFormatter.cipher(szData, "USERINFO_KEY_PLACEHOLDER");
        String filePath = VelvovikConfig.getRootPath() + File.separator + cacheUserInfo;
        // filePath is only logged here; the data goes to VelvovikConfig's stored user info, not to
        // that file.
        AppLog.logWarn("UtilOffline", "fileName:" + filePath);
        VelvovikConfig.setUserInfo(AppController.getAppContext(), enc);
    }


    public static AccountInfoData loadAccountInfo() {
        AccountInfoData result = null;

        // Tries the value kept by VelvovikConfig first. If cipher gives an empty result, it falls
        // back to the userinfo file, whose content goes through the same cipher call.
        String szData = VelvovikConfig.getUserInfo(AppController.getAppContext());
        String sz = TextFormatter.cipher(szData, "USERINFO_KEY_PLACEHOLDER");
        // The fallback's text is not stored back through setUserInfo, so each call made while the
        // stored value is empty reads the file again.
        if (TextUtils.isEmpty(sz)) {
            String filePath = VelvovikConfig.getRootPath() +
                    File.separator +
                    cacheUserInfo;
            AppLog.logWarn("UserInfo", filePath);
            File file = new File(filePath);
            if (!file.exists()) {
                AppLog.logWarn("UserInfo", "not exist");
                return result;
            }
            String json = FileTypeUtils.readFile(filePath, "UTF-8");
            sz = TextFormatter.cipher(json,
                    "USERINFO_KEY_PLACEHOLDER");

        }

        // Returns null when neither source exists or the text doesn't parse.
        try {
            result = new com.google.gson.Gson().fromJson(sz, AccountInfoData.class);
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * 缓存消息中心的操作记录
     */
    public static void saveFileRemarks(MessageListData result) {
        String filePath = CacheStorage.getCachePath() + cacheMessageFileRemark;
        writeJson(filePath, result);
    }

    /**
     * 读取消息中心的操作记录
     */
    public static MessageListData loadFileRemarks() {
        // The empty message list is set only when the file is missing. On a parse error the bare
        // new MessageListData is returned. Because fromJson's result is assigned with no null
        // check, JSON that Gson reads as null gives null.
        MessageListData result = new MessageListData();

        String filePath = CacheStorage.getCachePath() + cacheMessageFileRemark;
        File file = new File(filePath);
        if (!file.exists()) {
            result.setMessages(new ArrayList<MemberMessageData>());
            return result;
        }
        String json = FileTypeUtils.readFile(filePath, "UTF-8");
        try {
            result = new com.google.gson.Gson().fromJson(
                    json, MessageListData.class);
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }


        return result;
    }


    public static void saveLogos(LibLogoListData item) {
        String filePath = CacheStorage.getCachePath() + cacheLogos;
        writeJson(filePath, item);
    }

    public static LibLogoListData loadLogos() {
        // Same pattern as loadFileRemarks: an empty list only for a missing file, the unfilled
        // object on a parse error, and null when Gson returns null.
        LibLogoListData result = new LibLogoListData();
        String filePath = CacheStorage.getCachePath() + cacheLogos;
        File file = new File(filePath);
        if (!file.exists()) {

            result.setList(new ArrayList<>());
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        try {
            result = new com.google.gson.Gson().fromJson(
                    json, LibLogoListData.class);

        } catch (JsonSyntaxException e) {

        } catch (IllegalArgumentException e) {

        }

        return result;
    }

    public static void saveRecentModified(FileListResponse response, int entId) {
        String filePath = CacheStorage.getCachePath() + RECENT_MODIFIED + entId;
        writeJson(filePath, response);
    }

    public static FileListResponse loadRecentModified(int entId) {
        // The empty items list is set before anything is read. A parse error or a null from Gson
        // keeps this prepared object, so the method never returns null.
        FileListResponse result = new FileListResponse();
        result.setItems(new ArrayList<FileItem2>());
        String filePath = CacheStorage.getCachePath() + RECENT_MODIFIED + entId;
        File file = new File(filePath);
        if (!file.exists()) {
            return result;
        }
        String json = FileTypeUtils.readFile(filePath, "UTF-8");
        try {
            FileListResponse parsed = new com.google.gson.Gson().fromJson(
                    json, FileListResponse.class);
            if (parsed != null) {
                result = parsed;
            }
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    public static void saveRecycled(FileListResponse response, int entId) {
        String filePath = CacheStorage.getCachePath() + RECYLE + entId;
        writeJson(filePath, response);
    }


    public static FileListResponse loadRecycled(int entId) {
        // Mirrors loadRecentModified with the recycle prefix. entId must match the one given to
        // saveRecycled to find the file.
        FileListResponse result = new FileListResponse();
        result.setItems(new ArrayList<FileItem2>());

        String filePath = CacheStorage.getCachePath() + RECYLE + entId;
        File file = new File(filePath);
        if (!file.exists()) {
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        try {
            FileListResponse parsed = new com.google.gson.Gson().fromJson(
                    json, FileListResponse.class);
            if (parsed != null) {
                result = parsed;
            }
        } catch (JsonSyntaxException e) {

        } catch (IllegalArgumentException e) {

        }
        return result;
    }

    /**
     * The old file is deleted before writing. If FileUtils.deleteFile returns false, nothing is
     * written and the previous settings stay on disk.
     */
    public static void saveSources(ClientSettingData response) {
        String filePath = CacheStorage.getCachePath() + cacheSourceName;
        File file = new File(filePath);
        if (file.exists()) {
            if (FileUtils.deleteFile(file)) {
                writeJson(filePath, response);
            }

        } else {
            writeJson(filePath, response);
        }

    }


    public static ClientSettingData loadSources() {
        ClientSettingData result = new ClientSettingData();

        String filePath = CacheStorage.getCachePath() + cacheSourceName;
        File file = new File(filePath);
        if (!file.exists()) {
            // The empty linkExpirePeriods list is set only on this missing-file path. A parse
            // error returns the object without it.
            result.setLinkExpirePeriods(new ArrayList<String>());
            return result;
        }


        String json = FileUtils.readFile(filePath, "UTF-8");
        // Malformed JSON is ignored, as in the other loaders; the caller gets the prepared object.
        try {
            ClientSettingData parsed = new com.google.gson.Gson().fromJson(json, ClientSettingData.class);
            if (parsed != null) {
                result = parsed;
            }
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }

        return result;
    }

    public static void saveContactGroups(ItemListData data, int type) {

        // One file per type. Type 3, for example, is stored at
        // <root>/cache/contact_member_groups/member_3, and loadContactGroups must get the same
        // type.
        String filePath = CacheStorage.getCachePath() + cacheContactGroups + "member_" + type;
        writeJson(filePath, data);

    }


    public static ItemListData loadContactGroups(int type) {
        // Follows the loadLogos pattern, so JSON that Gson reads as null gives null rather than
        // the prepared object.
        ItemListData result = new ItemListData();
        String filePath = CacheStorage.getCachePath() + cacheContactGroups + "member_" + type;
        File file = new File(filePath);
        if (!file.exists()) {
            result.setItems(new ArrayList<GroupData>());
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        try {
            result = new com.google.gson.Gson().fromJson(
                    json, ItemListData.class);

        } catch (JsonSyntaxException e) {

        } catch (IllegalArgumentException e) {

        }

        return result;
    }

    public static void saveFavorites(LabelList response) {

        // Same delete-then-write order as saveSources, and likewise nothing is written when the
        // delete fails.
        String filePath = CacheStorage.getCachePath() + cacheFavoritesName;
        File file = new File(filePath);
        if (file.exists()) {
            if (FileUtils.deleteFile(file)) {
                writeJson(filePath, response);
            }

        } else {
            writeJson(filePath, response);
        }

    }


    public static LabelList loadFavorites() {
        LabelList result = new LabelList();
        String filePath = CacheStorage.getCachePath() + cacheFavoritesName;
        File file = new File(filePath);
        if (!file.exists()) {
            result.setLabels(new ArrayList<Label>());
            return result;
        }

        String json = FileTypeUtils.readFile(filePath, "UTF-8");

        // Malformed JSON is ignored here too; the caller gets the prepared object.
        try {
            // A null from Gson replaces the prepared object, so JSON that Gson reads as null gives
            // null.
            result = new com.google.gson.Gson().fromJson(json, LabelList.class);
        } catch (JsonSyntaxException e) {
        } catch (IllegalArgumentException e) {
        }

        return result;
    }

}
