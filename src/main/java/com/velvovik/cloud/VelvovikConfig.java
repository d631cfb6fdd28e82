/*
 * Central static store for the cloud client's settings, built on three kinds of storage. Static
 * fields hold server addresses and user state for the running process. SharedPreferences files are
 * either global ("LoginInfo", "filemodify", "server", "CacheRootData", "need_refresh", "Contact")
 * or named after the current account id. AccountManager user data on the first account of type
 * "com.velvovik.cloud" holds the rest. The account id is read lazily from AccountManager by
 * ensureAccountId and kept in accountId; every per-account file name, cache path and database
 * prefix is built from it. releaseConfig clears the login files and sets the id back to 0, so the
 * next access reads it again.
 */
package com.velvovik.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.library.AppController;
import com.velvovik.library.StorageDirs;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class VelvovikConfig extends StorageDirs {
	public static boolean httpsEnabled = true;
	public static String sessionKey = "";
	public static String customLoginUrl = "";
	public static String loginWithSlash = "";
	public static String sourceName = "";
	public static String defaultDomain = "goukuai.cn";
	public static String clientId;
	public static String clientSecret;
	public static String apiHost;
	public static String webDomain;
	public static String cachedLabel;
	public static String passportHost;
	public static String cachedPhone;
	public static String cachedRegion;
	public static String cachedLocale;
	public static String cachedTheme;
	public static String cachedSkin;
	public static String cachedAvatar;
	public static String cachedNick;
	public static String cachedGroup;
	public static String secondVerifyUrl;
	public static String cachedScope;
	public static String ssoUrlFormat;
	public static String cachedSession;
	public static String cachedCookie;
	public static String velvovikCloudDir = EXTERNAL_DIR + "/gokuaicloud/";
	/**
	 * Where a new version of the app is downloaded to before it is installed.
	 */
	public static final String APK_DIR = velvovikCloudDir + "apk";
	/**
	 * Address of a member's avatar, filled with member id, enterprise id and size in pixels; set
	 * with the server's address by LoginStateHelper.
	 */
	public static String USER_FACE_URL;
	/** Avatar of a chat sender: the encoded sender key. */
	public static String AVATAR_URL_FORMAT;
	/**
	 * Cached account id; 0 means not yet resolved (or no account), and ensureAccountId then reads
	 * it from AccountManager on the next per-account call.
	 */
	private static int accountId;
	public static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public static String userName;
	public static String userEmail;
	public static String userPhone;
	public static String userAvatar;
	public static String userNick;
	public static String userGroup;
	public static String userRole;
	public static String userScope;
	public static String thumbnailUrlFormat;
	public static String chatImageUrlFormat;
	public static String urlScheme;
	public static String userToken;

	/**
	 * Hosts that isExternalUrl treats as internal, matched as the exact host or as any subdomain
	 * of it.
	 */
	public static final String[] trustedDomains = { "velvovik.com", "goukuai.cn", "aliyuncs.com" };

	/**
	 * Logs out locally: clears the login files first, while the id is still known, so that the
	 * per-account message file can be named; then zeroes the id so the next account is resolved
	 * afresh.
	 */
	public static void releaseConfig(Context context, boolean isClearMessage) {
		AppLog.logTrace("YKConfig release");
		clearLoginData(context, isClearMessage);
		// With the id at 0, the next ensureAccountId call reads AccountManager again and re-points
		// the chat database.
		VelvovikConfig.accountId = 0;
	}

	public static boolean isExternalUrl(String url) {
		try {
			URL mUrl = new URL(url);
			String urlHost = mUrl.getHost();
			for (String host : trustedDomains) {
				// match the domain itself or one of its subdomains
				if (urlHost.equals(host) || urlHost.endsWith("." + host)) {
					return false;
				}
			}
		} catch (MalformedURLException e) {
			// The parse failure is only printed; control falls through to the final return, so the
			// URL is reported as external.
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Null when no language has been saved; the key lives in "LoginInfo", so clearLoginData erases
	 * it on logout.
	 */
	public static String getLoginLanguage(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		return preferences.getString("loginlanguage", null);
	}

	public static void setLoginLanguage(Context context, String language) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).edit();
		editor.putString("loginlanguage", language);
		editor.apply();
	}

	/**
	 * ensureAccountId runs first so that the "<id>Message" name below holds the real account id
	 * rather than 0.
	 */
	private static void clearLoginData(Context context, boolean isClearMessage) {
		VelvovikConfig.ensureAccountId(context);
		String[] prefs;
		// The message file (dialog datelines) is wiped only on request; "LoginInfo" and
		// "filemodify" are always wiped.
		if (isClearMessage) {
			prefs = new String[] { "LoginInfo", "filemodify", accountId + "Message" };
		} else {
			prefs = new String[] { "LoginInfo", "filemodify" };
		}

		for (String pref : prefs) {
			clearPreferences(context, pref);
		}
	}

	/**
	 * Empties the whole named file asynchronously with apply, so the clear may still be pending
	 * when the caller returns.
	 */
	private static void clearPreferences(Context context, String name) {
		SharedPreferences mSharePref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharePref.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Global, not per account; 0 when no mount has been saved.
	 */
	public static int getMountId(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences("CacheRootData", Context.MODE_PRIVATE);
		return sharePref.getInt("MountId", 0);
	}

	public static void setMountId(Context context, int mountId) {
		SharedPreferences sharePref = context.getSharedPreferences("CacheRootData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putInt("MountId", mountId);
		// commit writes synchronously, so a read on another thread right after this call already
		// sees the new mount id.
		editor.commit();
	}

	public static String getFullPath(Context context) {
		SharedPreferences sharePref = context.getSharedPreferences("CacheRootData", Context.MODE_PRIVATE);
		return sharePref.getString("FullPath", "");
	}

	public static void setFullPath(Context context, String fullPath) {
		SharedPreferences sharePref = context.getSharedPreferences("CacheRootData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePref.edit();
		editor.putString("FullPath", fullPath);
		editor.commit();
	}

	/**
	 * Uses the cached accountId as it stands, without calling ensureAccountId; before any
	 * resolving call the file name is "0FileList".
	 */
	public static void setListSort(Context context, int sort) {
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "FileList", Context.MODE_PRIVATE).edit();
		editor.putInt("ListSort", sort);
		editor.apply();
	}

	/**
	 * Same "<id>FileList" file as setListSort; returns 0 when nothing has been saved for the
	 * current id.
	 */
	public static int getListSort(Context context) {
		SharedPreferences sp = context.getSharedPreferences(accountId + "FileList", Context.MODE_PRIVATE);
		return sp.getInt("ListSort", 0);
	}

	public static void setNotRemindDate(Context context, int date) {
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "FileList", Context.MODE_PRIVATE).edit();
		editor.putInt("NotRemindDate", date);
		editor.apply();
	}

	public static int getNotRemindDate(Context context) {
		SharedPreferences sp = context.getSharedPreferences(accountId + "FileList", Context.MODE_PRIVATE);
		return sp.getInt("NotRemindDate", 0);
	}

	/**
	 * Null when absent; cleared with the rest of "LoginInfo" by clearLoginData.
	 */
	public static String getRefreshToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		return sp.getString("refreshtoken", null);
	}

	public static void setRefreshToken(Context context, String token) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).edit();
		editor.putString("refreshtoken", token);
		editor.apply();
	}

	/**
	 * Returns 0 when no login time has been stored.
	 */
	public static long getLoginDateline(Context context) {
		SharedPreferences sp = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
		return sp.getLong("logindateline", 0);
	}

	public static void setLoginDateline(Context context, long dateline) {
		SharedPreferences.Editor editor = context.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE).edit();
		editor.putLong("logindateline", dateline);
		editor.apply();
	}

	/**
	 * "filemodify" holds the state of a file opened for editing (time, path, outside-opened flag)
	 * and is wiped on every logout.
	 */
	public static void setModifyTime(Context context, long dateline) {
		SharedPreferences.Editor editor = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE).edit();
		editor.putLong("modifytime", dateline);
		editor.apply();
	}

	public static long getModifyTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE);
		return sp.getLong("modifytime", 0);
	}

	public static void setFilePath(Context context, String filepath) {
		SharedPreferences.Editor editor = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE).edit();
		editor.putString("filepath", filepath);
		editor.apply();
	}

	/**
	 * Null when no path has been stored.
	 */
	public static String getFilePath(Context context) {
		SharedPreferences sp = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE);
		return sp.getString("filepath", null);
	}

	public static void setOutsideOpened(Context context, boolean isOutSideOpened) {
		SharedPreferences.Editor editor = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE).edit();
		editor.putBoolean("isoutsideopend", isOutSideOpened);
		editor.apply();
	}

	/**
	 * The key "isoutsideopend" must match the one written by setOutsideOpened exactly.
	 */
	public static boolean isOutsideOpened(Context context) {
		SharedPreferences sp = context.getSharedPreferences("filemodify", Context.MODE_PRIVATE);
		return sp.getBoolean("isoutsideopend", false);
	}

	/**
	 * Asks PackageManager for the app's data directory; if the package cannot be found, the bare
	 * package name is returned instead of a path.
	 */
	public static String getAppDataDir(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String dataDir = packageName;
		try {
			dataDir = pm.getPackageInfo(packageName, 0).applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return dataDir;
	}

	/**
	 * Returns "<dataDir>/databases/", creating the folder when it is missing, so callers can open
	 * a file there at once.
	 */
	public static String getDatabasesDir() {
		String dir = getAppDataDir(AppController.getContext()) + "/databases/";
		File databasesDir = new File(dir);
		if (!databasesDir.isDirectory()) {
			databasesDir.mkdirs();
		}
		return dir;
	}

	/**
	 * Account 42 gives "<dataDir>/databases/42_"; every database file of the account starts with
	 * this prefix.
	 */
	public static String getDatabasePrefix() {
		// Resolves the id through the application instance, so it also works from code that has no
		// Context.
		VelvovikConfig.ensureAccountId(GKApplication.getInstance());
		return getDatabasesDir() + accountId + "_";
	}

	/**
	 * Account 42 and user 7 give "<dataDir>/databases/42_7_".
	 */
	public static String getUserDatabasePrefix(int userId) {
		return getDatabasePrefix() + userId + "_";
	}

	/**
	 * The "<id>_Setting" file holds the per-account switches below; each getter has its own
	 * default when the key is absent.
	 */
	public static void setCheckVersion(Context context, Boolean checkVersion) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("check_version", checkVersion);
		editor.apply();
	}

	/**
	 * Defaults to true, so version checks are on until the user turns them off.
	 */
	public static boolean isCheckVersion(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("check_version", true);
	}

	public static void setEntId(Context context, int entId) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Contact", Context.MODE_PRIVATE).edit();
		editor.putInt("ent_id", entId);
		editor.apply();
	}

	/**
	 * Stored in "<id>_Contact"; returns 0 when no enterprise has been saved.
	 */
	public static int getEntId(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Contact", Context.MODE_PRIVATE);
		return sp.getInt("ent_id", 0);
	}

	public static void setOriginalUpload(Context context, boolean isOriginal) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("original_upload", isOriginal);
		editor.apply();
	}

	/**
	 * Defaults to false, so uploads are not sent as originals unless switched on.
	 */
	public static boolean isOriginalUpload(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("original_upload", false);
	}

	public static void setDisplaysThumbnails(Context context, boolean isThumbnails) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("displays_thumbnails", isThumbnails);
		editor.apply();
	}

	public static boolean isDisplaysThumbnails(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("displays_thumbnails", false);
	}

	public static void setMultilineFilename(Context context, boolean isMultiline) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("multiline_filename", isMultiline);
		editor.apply();
	}

	public static boolean isMultilineFilename(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		// Defaults to true, unlike most switches in this file.
		return sp.getBoolean("multiline_filename", true);
	}

	public static void setFullscreenPreview(Context context, boolean fullscreenPreview) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("fullscreen_preview", fullscreenPreview);
		editor.apply();
	}

	public static boolean isFullscreenPreview(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("fullscreen_preview", false);
	}

	public static void setVerticalPreview(Context context, boolean varticalPreview) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("vertical_preview", varticalPreview);
		editor.apply();
	}

	public static boolean isVerticalPreview(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("vertical_preview", false);
	}

	/**
	 * The reading option handed to the PDF reader: 1 when the vertical-preview setting is on, 0
	 * for turning pages sideways.
	 */
	public static int getReaderOption(Context context) {
		return isVerticalPreview(context) ? 1 : 0;
	}

	/**
	 * True on a large or extra-large screen; previews there use the plain layout, never the
	 * detail panel.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void setScreenLock(Context context, Boolean screenLock) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("screen_lock", screenLock);
		editor.apply();
	}

	public static boolean isScreenLock(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("screen_lock", false);
	}

	/**
	 * The file name is built from the library id alone, not the account id, so one library's order
	 * is shared by every account on the device; it is written through the application context
	 * rather than the passed one.
	 */
	public static void saveSortList(Context context, int libraryId, String list) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = AppController.getContext().getSharedPreferences(libraryId + "_library_sort_list", Context.MODE_PRIVATE).edit();
		editor.putString("sort_list", list);
		editor.apply();
	}

	public static String getSortList(Context context, int libraryId) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = AppController.getContext().getSharedPreferences(libraryId + "_library_sort_list", Context.MODE_PRIVATE);
		return sp.getString("sort_list", null);
	}

	public static void setAccessPushMessage(Context context, Boolean value) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("access_push_message", value);
		editor.apply();
	}

	/**
	 * Defaults to true: push messages are received until turned off.
	 */
	public static boolean isAccessPushMessage(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("access_push_message", true);
	}

	/**
	 * Lazy resolve: does nothing once accountId is non-zero. If AccountManager yields 0, the id
	 * stays 0 and the next call tries again.
	 */
	private static void ensureAccountId(Context context) {
		if (VelvovikConfig.accountId == 0) {
			// accountId is assigned before useAccountChatDatabase runs. That call goes through
			// getDatabasePrefix, which calls back into this method, and finding a non-zero id
			// there keeps the call from recursing.
			VelvovikConfig.accountId = getAccountId(context);
			useAccountChatDatabase();
		}
	}

	/**
	 * The chat database opened from now on is the account's own file (when the account id is known).
	 */
	private static void useAccountChatDatabase() {
		// Skipped for id 0, so the chat database name is never set to the prefix "0_".
		if (accountId != 0) {
			// Account 42 gives "<dataDir>/databases/42_cipher_chat3.db".
			com.velvovik.library.db.DatabaseHelper.setDefaultName(getDatabasePrefix() + "cipher_chat3.db");
		}
	}

	/**
	 * getPasswordLockWords returns null when the key is absent, and TextUtils.isEmpty treats null
	 * and "" alike, so both count as no words.
	 */
	public static boolean hasPasswordLockWords(Context context) {
		return !TextUtils.isEmpty(getPasswordLockWords(context));
	}

	public static void setLockPattern(Context context, Boolean lockPattern) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean("lockpattern", lockPattern);
		editor.apply();
	}

	public static boolean isLockPattern(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("lockpattern", false);
	}

	/**
	 * The pattern lock: turning it on or off sets both the screen lock and its pattern kind.
	 */
	public static void setLockEnabled(Context context, boolean enabled) {
		setLockPattern(context, enabled);
		setScreenLock(context, enabled);
	}

	/**
	 * On only when both flags are set; setLockEnabled writes both, pattern first, then screen
	 * lock.
	 */
	public static boolean isLockEnabled(Context context) {
		return isScreenLock(context) && isLockPattern(context);
	}

	/**
	 * Writes only once an account id is known, and then synchronously with commit; with no account
	 * the call does nothing.
	 */
	public static void setPasswordLockStatus(Context context, boolean passwordLockStatus) {
		VelvovikConfig.ensureAccountId(context);
		if (accountId != 0) {
			SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE).edit();
			editor.putBoolean("password_lock_status", passwordLockStatus);
			editor.commit();
		}
	}

	/**
	 * Defaults to true when nothing has been written, including when no account id is known.
	 */
	public static boolean isPasswordLockStatus(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Setting", Context.MODE_PRIVATE);
		return sp.getBoolean("password_lock_status", true);
	}

	/**
	 * Reads "<id>_Sync", a different file from the "<id>Sync" used by the sync methods below.
	 */
	public static boolean isSynced(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "_Sync", Context.MODE_PRIVATE);
		return sp.getBoolean("Is_Sync", false);
	}

	/**
	 * Returns 0 when no sync mount has been stored.
	 */
	public static int getSyncMountId(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Sync", Context.MODE_PRIVATE);
		return sp.getInt("SyncMountId", 0);
	}

	public static String getSyncDirs(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Sync", Context.MODE_PRIVATE);
		return sp.getString("SyncDirs", "");
	}

	/**
	 * Each synced path is a boolean key of its own in "<id>Sync"; an unknown path gives false.
	 */
	public static Boolean getSyncFlag(Context context, String path) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Sync", Context.MODE_PRIVATE);
		return sp.getBoolean(path, false);
	}

	/**
	 * The app's folder on the shared storage, holding every account's caches: velvovikCloudDir
	 * without its trailing separator.
	 */
	public static String getRootPath() {
		String root = velvovikCloudDir;
		// Strips every trailing "/", so "<external>/gokuaicloud/" becomes
		// "<external>/gokuaicloud".
		while (root.endsWith("/")) {
			root = root.substring(0, root.length() - 1);
		}
		return root;
	}

	/**
	 * The cache root is per account. Account 42 gives velvovikCloudDir + "42", and the file cache
	 * below it is ".../42/file/".
	 */
	public static String getCacheDir() {
		VelvovikConfig.ensureAccountId(GKApplication.getInstance());
		return velvovikCloudDir + accountId;
	}

	/**
	 * Hash "ab12" under account 42 gives ".../42/file/ab12"; the PDF, thumbnail and temp helpers
	 * below add "_pdf", "_thumbnail" or "_temp".
	 */
	public static String getCacheSubdir(String cacheHash) {
		return getFileCacheDir() + cacheHash;
	}

	public static String getPdfCacheDir(String cacheHash) {
		return getCacheSubdir(cacheHash) + "_pdf";
	}

	public static String getThumbnailCacheDir(String cacheHash) {
		return getCacheSubdir(cacheHash) + "_thumbnail";
	}

	public static String getTempCacheDir(String cacheHash) {
		return getCacheSubdir(cacheHash) + "_temp";
	}

	/**
	 * Joins the open-temp path, the file name and the hash with no separator added before the
	 * name, so the result depends on how that path ends.
	 */
	public static String getLibraryFilePath(String file, String cacheHash) {
		return CacheStorage.getOpenTempPath() + file + "/" + cacheHash;
	}

	/**
	 * The hash is used twice: hash "ab12" gives "<openTemp>ab12/ab12_pdf".
	 */
	public static String getPdfPath(String cacheHash) {
		return CacheStorage.getOpenTempPath() + cacheHash + "/" + cacheHash + "_pdf";
	}

	/**
	 * Adds separators on both sides, so account 42 yields "<velvovikCloudDir>42/file/".
	 */
	public static String getFileCacheDir() {
		return getCacheDir() + File.separator + "file" + File.separator;
	}

	/**
	 * The three datelines live in "<id>Message", which clearLoginData removes only when asked to
	 * clear messages; each returns 0 when unset.
	 */
	public static long getDialogDateline(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE);
		return sp.getLong("DialogDateline", 0);
	}

	public static void setDialogDateline(Context context, long dateline) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE).edit();
		editor.putLong("DialogDateline", dateline);
		editor.apply();
	}

	public static long getReadDialogDateline(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE);
		return sp.getLong("ReadDialogDateline", 0);
	}

	public static void setReadDialogDateline(Context context, long dateline) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE).edit();
		editor.putLong("ReadDialogDateline", dateline);
		editor.apply();
	}

	public static long getDialogSettingDateline(Context context) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences sp = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE);
		return sp.getLong("DialogSettingDateline", 0);
	}

	public static void setDialogSettingDateline(Context context, long dateline) {
		VelvovikConfig.ensureAccountId(context);
		SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "Message", Context.MODE_PRIVATE).edit();
		editor.putLong("DialogSettingDateline", dateline);
		editor.apply();
	}

	/**
	 * Reads the cached accountId without calling ensureAccountId, using the application context
	 * instead of a passed one.
	 */
	public static String getSyncPath() {
		Context context = AppController.getContext();
		SharedPreferences sp = context.getSharedPreferences(accountId + "Sync", Context.MODE_PRIVATE);
		String path = sp.getString("SyncPath", "");
		// The first call with no saved path builds the default path and stores it, so later calls
		// return the same value.
		if (TextUtils.isEmpty(path)) {
			path = TextFormatter.formatPath(TextFormatter.getDefaultPath());
			SharedPreferences.Editor editor = context.getSharedPreferences(accountId + "Sync", Context.MODE_PRIVATE).edit();
			editor.putString("SyncPath", path);
			// Synchronous write, so the default is on disk before the path is handed out.
			editor.commit();
		}
		return path;
	}

	public static boolean isListRefreshWhenWakeUp(Context context) {
		SharedPreferences sp = context.getSharedPreferences("need_refresh", Context.MODE_PRIVATE);
		return sp.getBoolean("list_refresh_when_wake_up", false);
	}

	public static void setListRefreshWhenWakeUp(Context context, boolean status) {
		SharedPreferences.Editor editor = context.getSharedPreferences("need_refresh", Context.MODE_PRIVATE).edit();
		editor.putBoolean("list_refresh_when_wake_up", status);
		editor.apply();
	}

	/**
	 * "server" is a global file and is not touched by clearLoginData, so server settings outlive a
	 * logout.
	 */
	public static boolean isDeploy(Context context) {
		SharedPreferences sp = context.getSharedPreferences("server", Context.MODE_PRIVATE);
		return sp.getBoolean("is_deploy", false);
	}

	public static void setDeploy(Context context, boolean deploy) {
		SharedPreferences.Editor editor = context.getSharedPreferences("server", Context.MODE_PRIVATE).edit();
		editor.putBoolean("is_deploy", deploy);
		editor.commit();
	}

	/**
	 * Returns "" when no IP host has been saved.
	 */
	public static String getIpHost(Context context) {
		SharedPreferences sp = context.getSharedPreferences("server", Context.MODE_PRIVATE);
		return sp.getString("ip_host", "");
	}

	public static void setIpHost(Context context, String host) {
		SharedPreferences.Editor editor = context.getSharedPreferences("server", Context.MODE_PRIVATE).edit();
		editor.putString("ip_host", host);
		editor.commit();
	}

	public static void setPassportHost(Context context, String host) {
		SharedPreferences.Editor editor = context.getSharedPreferences("server", Context.MODE_PRIVATE).edit();
		editor.putString("passport_host", host);
		editor.commit();
	}

	/**
	 * Whether a host (with its port, if any) is the configured server's web domain or a host below it.
	 */
	public static boolean isServerHost(String host) {
		return host != null && (host.equals(webDomain) || host.endsWith("." + webDomain));
	}

	public static String getPassportHost(Context context) {
		SharedPreferences sp = context.getSharedPreferences("server", Context.MODE_PRIVATE);
		return sp.getString("passport_host", "");
	}

	/**
	 * Sums the sizes of four folders on a background thread: the account's file cache, the
	 * ".thumbnail" folder, the temp folder and the image-loader cache.
	 */
	public static void calculateCacheSize(final ResultCallback callback) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				String dir = getFileCacheDir();
				// Built by appending ".thumbnail/" directly to the cache path returned by
				// CacheStorage.
				String thumbnailDir = CacheStorage.getCachePath() + ".thumbnail/";
				String tempDir = CacheStorage.getTempDir();
				String uilCacheDir = com.velvovik.library.StorageDirs.getCacheDirectory(GKApplication.getInstance()).getPath();
				return TextFormatter.getFileSize(new File(dir)) + TextFormatter.getFileSize(new File(thumbnailDir)) + TextFormatter.getFileSize(new File(tempDir)) + TextFormatter.getFileSize(new File(uilCacheDir));
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}.execute();
	}

	/**
	 * Stored as AccountManager user data on the first account of the type; with no account the
	 * call does nothing and the words are lost.
	 */
	public static void setPasswordLockWords(Context context, String lockWords) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts.length > 0) {
				am.setUserData(accounts[0], "password_lock_words", lockWords);
			}
		}
	}

	/**
	 * Returns "" only when there is no account; with an account but no stored value, getUserData
	 * yields null.
	 */
	public static String getPasswordLockWords(Context context) {
		String lockWords = "";
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts.length > 0) {
				lockWords = am.getUserData(accounts[0], "password_lock_words");
			}
		}
		return lockWords;
	}

	/**
	 * Same storage rule as the lock words: only the first account of the type is written, and
	 * nothing is written when there is none.
	 */
	public static void setAuthToken(Context context, String authToken) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts.length > 0) {
				am.setUserData(accounts[0], "authtoken", authToken);
			}
		}
	}

	public static String getAuthToken(Context context) {
		String authToken = "";
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts.length > 0) {
				authToken = am.getUserData(accounts[0], "authtoken");
			}
		}
		return authToken;
	}

	/**
	 * True when at least one account of the type exists on the device.
	 */
	public static boolean hasAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the "id" user data of the first account of type "com.velvovik.cloud". Returns 0 when
	 * there is no account or the value is null or empty. A value that is not a decimal integer
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getAccountId(Context context) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				String id = am.getUserData(accounts[0], "id");
				if (!TextUtils.isEmpty(id)) {
					return Integer.parseInt(id);
				}
			}
		}
		return 0;
	}

	/**
	 * Account 0 is never written to AccountManager, but the cached field still follows the
	 * argument, so passing 0 clears it for this process.
	 */
	public static void setAccountId(Context context, int id) {
		AppLog.logWarn("account_id", "saveAccountID id：" + id);
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				if (id != 0) {
					am.setUserData(accounts[0], "id", String.valueOf(id));
				}
			}
		}
		// The chat database is re-pointed only when the id really changes, and
		// useAccountChatDatabase skips it again for 0.
		if (accountId != id) {
			accountId = id;
			useAccountChatDatabase();
		}
	}

	/**
	 * Stored as decimal text in the account's user data and read back by getErrorCount.
	 */
	public static void setErrorCount(Context context, int count) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				am.setUserData(accounts[0], "error_count", String.valueOf(count));
			}
		}
	}

	/**
	 * Returns 0 with no account or no stored value; stored text that is not a decimal integer
	 * makes parseInt throw.
	 */
	public static int getErrorCount(Context context) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				String count = am.getUserData(accounts[0], "error_count");
				if (!TextUtils.isEmpty(count)) {
					return Integer.parseInt(count);
				}
			}
		}
		return 0;
	}

	/**
	 * Returns "" when there is no account or the stored info is null or empty.
	 */
	public static String getUserInfo(Context context) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				String info = am.getUserData(accounts[0], "user_info");
				if (!TextUtils.isEmpty(info)) {
					return info;
				}
			}
		}
		return "";
	}

	public static void setUserInfo(Context context, String userInfo) {
		AccountManager am = AccountManager.get(context);
		if (am != null) {
			final Account[] accounts = am.getAccountsByType("com.velvovik.cloud");
			if (accounts != null && accounts.length > 0) {
				// String.valueOf turns a null argument into the text "null", which getUserInfo
				// would then return as non-empty info.
				am.setUserData(accounts[0], "user_info", String.valueOf(userInfo));
			}
		}
	}

	/**
	 * Defaults to true, so the first visit to contacts is detected until setFirstViewContact
	 * stores false.
	 */
	public static boolean isFirstViewContact(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("Contact", Context.MODE_PRIVATE);
		return preferences.getBoolean("is_first_view_contact", true);
	}

	public static void setFirstViewContact(Context context, boolean isFirstViewContact) {
		SharedPreferences.Editor editor = context.getSharedPreferences("Contact", Context.MODE_PRIVATE).edit();
		editor.putBoolean("is_first_view_contact", isFirstViewContact);
		editor.apply();
	}
}
