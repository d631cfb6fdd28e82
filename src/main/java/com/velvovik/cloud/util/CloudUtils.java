/*
 * Static helpers for the Android client: removing accounts and tearing down a signed-in session,
 * copying files out of a hash-keyed cache, opening and sharing them, saving them to public
 * storage, queuing downloads, and formatting text and dates. Opening a file follows a fixed chain:
 * openFileAsync runs copyFromCache on a worker thread, then passes the local path to
 * openLocalFile, which builds a Uri and routes it by MIME type to one of the open helpers.
 * Sign-out goes through logOutInner, which holds logOutLock while logOut releases the API client,
 * session, caches and config, removes the accounts and then restarts at the start screen. Session
 * state lives in outside singletons such as CloudApi, VelvovikConfig and TransferDao, not in
 * fields of this class.
 */
package com.velvovik.cloud.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.file.FileMover;
import com.velvovik.cloud.helper.SessionManager;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.DownloadThread;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.manager.UserLockHolder;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.library.AppController;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.exception.DownloadException;
import com.velvovik.library.net.ChatManager;
import com.velvovik.library.net.LibraryStore;
import com.velvovik.library.BaseHttpEngine.DownloadListener;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudUtils extends TextFormatter {

    /**
     * Serializes logOutInner, so two threads asking to sign out at once run the teardown one after
     * the other rather than interleaved.
     */
    private static final Object logOutLock = new Object();

    /**
     * Asks AccountManager to remove every account of the app's type; removeAccount is asynchronous
     * and no callback is passed, so accounts can still be listed right after this returns.
     */
    public static void removeAllAccounts() {
        AccountManager accountManager = AccountManager.get(AppController.getInstance());

        if (accountManager != null) {
            Account[] myAccounts = accountManager
                    .getAccountsByType("com.velvovik.cloud");

            for (Account account : myAccounts) {
                // Repeats the filter getAccountsByType already applied; intern() does not change
                // what equals compares.
                if (account.type.intern().equals("com.velvovik.cloud")) {
                    accountManager.removeAccount(account, null, null);
                }
            }
        }
    }

    /**
     * Sends the device-limit action app-wide; it does nothing unless a receiver is registered for
     * that action.
     */
    public static void sendAccountBroadcast() {
        Intent intent = new Intent();

        intent.setAction(BroadcastActions.ACTION_SHOW_DEVICE_LIMIT_TIP);

        GKApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * True when AccountManager lists at least one account of the app's type, false when it has
     * none or the manager is null.
     */
    public static boolean hasAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        if (accountManager != null) {
            Account[] myAccounts = accountManager
                    .getAccountsByType("com.velvovik.cloud");

            return myAccounts.length > 0;
        }

        return false;
    }

    /**
     * Downloads an update APK from the item's parent path, saving under the item's local path, and
     * reports progress and the result as notifications. On Android 7 (N) and later the file goes
     * into the app-private files/apk folder, earlier into VelvovikConfig.APK_DIR; the two
     * listeners are otherwise the same.
     */
    public static void downloadApk(final Context context, final ParcelableItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File localFile = new File(context.getFilesDir(), "apk");

            File file = new File(localFile, item.getLocalPath());

            CloudApi.getInstance().download(item.getParentPath(), file.getAbsolutePath(), new DownloadListener() {

                // Per-download state of this listener: the time of the last progress notification
                // and the last percent seen.
                long lastUpdate = 0;
                private int lastPercent = 0;

                @Override
                public void onFinish(boolean success, int error) {
                    NotificationHelper.cancelUpdateNotifications();

                    // Error code 1 shows the network dialog and skips both the install and the
                    // failure notification.
                    if (error == 1) {
                        DialogHelper.showNetUnavailable();
                        return;
                    }

                    if (success) {
                        NotificationHelper.getInstance().showInstallNotification(item);
                    } else {
                        NotificationHelper.getInstance().showDownloadFailedNotification(item);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Repeated percents are dropped before the time check, so a repeated value
                    // never refreshes the notification.
                    if (lastPercent == progress) {
                        return;
                    } else {
                        lastPercent = progress;
                    }

                    long currentTime = System.currentTimeMillis();

                    // 限制通知刷新频率
                    if (currentTime - lastUpdate > 1500) {
                        // lastUpdate starts at 0, so the first new percent always shows; later
                        // ones need more than 1500 ms since the last one shown. Shown at 10000 ms,
                        // 5% at 11000 ms is skipped but still stored in lastPercent, and 6% at
                        // 11600 ms shows.
                        lastUpdate = currentTime;
                        NotificationHelper.getInstance().showDownloadProgress(item.getLocalPath(), progress);
                    }
                }
            }, item.getSize());
        } else {
            // Before N the APK goes straight into the shared APK folder.
            String localPath = VelvovikConfig.APK_DIR + "/" + item.getLocalPath();

            CloudApi.getInstance().download(item.getParentPath(), localPath, new DownloadListener() {

                long lastUpdate = 0;
                private int lastPercent = 0;

                @Override
                public void onFinish(boolean success, int error) {
                    NotificationHelper.cancelUpdateNotifications();

                    if (error == 1) {
                        DialogHelper.showNetUnavailable();

                        return;
                    }

                    if (success) {
                        NotificationHelper.getInstance().showInstallNotification(item);
                    } else {
                        NotificationHelper.getInstance().showDownloadFailedNotification(item);
                    }
                }

                @Override
                public void onProgress(int progress) {
                    if (lastPercent == progress) {
                        return;
                    } else {
                        lastPercent = progress;
                    }

                    long currentTime = System.currentTimeMillis();

                    // 限制通知刷新频率
                    if (currentTime - lastUpdate > 1500) {
                        lastUpdate = currentTime;
                        NotificationHelper.getInstance().showDownloadProgress(item.getLocalPath(), progress);
                    }
                }
            }, item.getSize());
        }
    }

    /**
     * Drops what the library's modules hold for the signed-out user: the chat messages kept in
     * memory and the known libraries and teams.
     */
    private static void releaseModuleConfigs(Context context) {
        ChatManager.getInstance().clear();
        LibraryStore.setLibraries(null);
        LibraryStore.setTeams(null, null);
    }

    /**
     * Forgets a login that did not complete: the API client with its token and the stored login
     * preferences. Accounts, caches and messages are kept.
     */
    public static void clearLoginState(Context context) {
        // Clears the API client first, then the stored login config with isKicked false.
        CloudApi.clearInstance();
        VelvovikConfig.releaseConfig(context, false);
    }

    /**
     * Full sign-out, run on the caller's thread. CloudApi.logout is sent on the current client
     * before clearInstance discards it. Module data, the file mover, the chat cipher, the socket,
     * session, user cache, user lock and app caches are released next, then the config with
     * isKicked. Accounts are removed last, just before the callback. actionCallback must not be
     * null.
     */
    public static void logOut(final Context context, final ActionCallback actionCallback, boolean isKicked) {
        AppLog.logWarn(CloudUtils.class.getSimpleName(), "logOutWithAction");
        CloudApi.getInstance().logout(null);
        releaseModuleConfigs(context);
        FileMover.getInstance().reset();
        ChatDataBaseManager.getInstance().clearCipher();

        SocketIOManager.release();

        CloudApi.clearInstance();
        SessionManager.reset();
        CacheStorage.clearUserInfo();
        UserLockHolder.release();
        GKApplication.clearUserState();
        GKApplication.clearCaches();

        VelvovikConfig.releaseConfig(context, isKicked);

        CloudUtils.removeAllAccounts();

        actionCallback.onAction();
    }

    /**
     * Does nothing unless the config reports an account; it is checked inside logOutLock. It
     * clears the lock pattern, screen lock and passport host before the teardown, and when the
     * user was kicked it also clears the chat database.
     */
    public static void logOutInner(final Context context, final boolean isKicked) {
        synchronized (logOutLock) {
            if (VelvovikConfig.hasAccount(context)) {
                AppLog.logWarn(CloudUtils.class.getSimpleName(), "logOut inner");
                VelvovikConfig.setLockPattern(context, false);
                VelvovikConfig.setScreenLock(context, false);
                VelvovikConfig.setPassportHost(context, "");

                if (isKicked) {
                    CacheStorage.clearChatDatabase();
                }

                CloudUtils.logOut(context, new ActionCallback() {
                    @Override
                    public void onAction() {
                        Intent intent = new Intent(context, StartActivity.class);

                        // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a
                        // Context that is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(intent);

                        // Finishes the main screen if it is still alive, so only the start screen
                        // remains.
                        if (MainViewActivity.getInstance() != null) {
                            MainViewActivity.getInstance().finish();
                        }
                    }
                }, isKicked);
            }
        }
    }

    /**
     * With an empty hash, onError runs at once on the caller's thread and null is returned.
     * Otherwise the returned thread is already started, and both callbacks run on it, not on the
     * UI thread. The local path is derived from the file's hash and name.
     */
    public static Thread openFileAsync(final Context context, final TaskCallback callback, final int mode, final FileItem2 item) {
        if (TextUtils.isEmpty(item.getFileHash())) {
            callback.onError(context
                    .getString(R.string.tip_open_file_with_excepiton));

            return null;
        }

        final String localPath = VelvovikConfig.getLibraryFilePath(
                item.getFileHash(), item.getFileName()
        );

        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    copyFromCache(localPath, item.getFileHash(), item.getFileSize());

                    // Modes 0 and 2 store the parent path and mount id before opening or sending.
                    // Modes 5 and 6 save to public storage the local file that copyFromCache left
                    // (it moves short paths out of the cache). Any other mode only copies from the
                    // cache.
                    if (mode == 0) {
                        VelvovikConfig.setFullPath(context, item.getParentPathWithSlash());
                        VelvovikConfig.setMountId(context, item.getMountId());
                        openLocalFile(context, localPath, item.getFileSize());
                    } else if (mode == 2) {
                        VelvovikConfig.setFullPath(context, item.getParentPathWithSlash());
                        VelvovikConfig.setMountId(context, item.getMountId());
                        TextFormatter.sendFile(context, localPath);
                    } else if (mode == 5) {
                        saveToCamera(localPath, item.getFileName());
                    } else if (mode == 6) {
                        saveToDownloads(localPath, item.getFileName());
                    }
                } catch (DownloadException e) {
                    // A failed copy, open or save reports its message and skips onResult; every
                    // other run ends in onResult with the same mode, including modes that only
                    // copy.
                    callback.onError(e.getErrorMessage());

                    return;
                }

                callback.onResult(mode);
            }

        };

        thread.start();

        return thread;
    }

    /**
     * 保存文件到手机download（下载）目录
     */
    public static void saveToDownloads(String inPath, String fileName) throws DownloadException {
        boolean result = false;
        File inputFile = new File(inPath);
        String outPath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
        File outputFile = new File(outPath);
        if (!isInsideDir(new File(Environment.getExternalStorageDirectory(), "Download"), outputFile)) {
            throw new DownloadException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
        if (inputFile.exists()) {
            boolean isInAppDir = FileMover.getInstance().isInAppDir(inPath);

            if (isInAppDir) {
                try {
                    FileMover.getInstance().moveFile(inputFile, outputFile);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                result = FileTypeUtils.copyFile(inputFile, outputFile);
            }

            if (result) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(outPath));
                intent.setData(uri);
                AppController.getInstance().sendBroadcast(intent);
            }
        } else {
            // With no source file, only its parent folder is created; result stays false, so the
            // method still throws below.
            if (!inputFile.getParentFile().isDirectory()) {
                inputFile.getParentFile().mkdirs();
            }
        }
        if (!result) {
            throw new DownloadException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
    }

    /**
     * 保存文件到手机相机目录
     */
    public static void saveToCamera(String inPath, String fileName) throws DownloadException {
        boolean result = false;
        File inputFile = new File(inPath);
        String outPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + fileName;
        File outputFile = new File(outPath);
        if (!isInsideDir(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), outputFile)) {
            throw new DownloadException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
        if (inputFile.exists()) {
            boolean isInAppDir = FileMover.getInstance().isInAppDir(inPath);

            if (isInAppDir) {
                try {
                    FileMover.getInstance().moveFile(inputFile, outputFile);
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                result = FileTypeUtils.copyFile(inputFile, outputFile);
            }

            if (result) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(outPath));
                intent.setData(uri);
                AppController.getInstance().sendBroadcast(intent);
            }
        } else {
            if (!inputFile.getParentFile().isDirectory()) {
                inputFile.getParentFile().mkdirs();
            }
        }
        if (!result) {
            throw new DownloadException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. Adding a separator to the
     * base keeps siblings out: "/sdcard/Download2/a" is not inside "/sdcard/Download". A failure
     * to resolve counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the cache entry for the hash; fileName is not used, so any two names with the same
     * hash get the same path.
     */
    public static String getFilePath(String hash, String fileName) {
        return VelvovikConfig.getCacheSubdir(hash);
    }

    /**
     * What the sign-in requests send as "info": the client id, the system and the app's version,
     * for example "velvovik-android;Android 14;1.2.0".
     */
    public static String getClientInfo(String clientId) {
        String appVersion = "";
        Context context = AppController.getContext();
        if (context != null) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                appVersion = "";
            }
        }
        // A missing context, an unknown package or a null versionName all leave the version empty,
        // e.g. "id;Android 14;".
        return clientId + ";Android " + Build.VERSION.RELEASE + ";" + (appVersion == null ? "" : appVersion);
    }

    /**
     * What the sign-in requests send as "device": the phone's maker and model, the name the
     * server lists the device under.
     */
    public static String getDeviceInfo() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Avoids naming the maker twice, case-insensitively: maker "Google" with model "Google
        // Pixel 7" gives "Google Pixel 7", and model "Pixel 7" also gives "Google Pixel 7".
        if (model.toLowerCase().startsWith(maker.toLowerCase())) {
            return model.trim();
        }
        return (maker + " " + model).trim();
    }

    /**
     * The folder a file lies in, in the form the file list asks for it: "docs/a.txt" gives
     * "docs/", a file at the top gives "".
     */
    public static String convertPath(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }
        // A single trailing slash is dropped first, so a folder path "docs/sub/" gives its parent
        // "docs/".
        String path = fullPath.endsWith("/") ? fullPath.substring(0, fullPath.length() - 1) : fullPath;
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    /**
     * Today's date as the number yyyyMMdd, for example 20240131.
     */
    public static int getTodayDate() {
        // Locale.ROOT keeps ASCII digits, so parseInt works whatever the device locale.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", java.util.Locale.ROOT).format(new Date()));
    }

    /**
     * The cache entry counts as complete when its length equals size or size + 32; for size 1000,
     * 1000 or 1032 bytes pass. An empty hash gives false.
     */
    public static boolean isLocalFileComplete(String fileHash, long size) {
        if (TextUtils.isEmpty(fileHash)) {
            return false;
        }

        String path = VelvovikConfig.getCacheSubdir(fileHash);

        File file = new File(path);

        return file.exists() && (file.length() == size || file.length() == size + 32);
    }

    public static boolean isFileComplete(String fileHash, long size, String fileName) {
        if (TextUtils.isEmpty(fileHash)) {
            return false;
        }

        String path = getFilePath(fileHash, fileName);
        File file = new File(path);

        // The extra length > 0 check means a file expected to be empty never counts as complete.
        return file.exists() && (file.length() == size || file.length() == size + 32) && file.length() > 0;
    }

    /**
     * @param mountId    挂载id
     * @param fullPath   服务器完整路径
     * @param size       文件大小
     * @param mode       打开模式
     * @param fileHash   文件hash值
     * @param hid       文件版本id
     * @param listener   更新进度的Listener
     * @return 已有记录被重新加入队列时返回true，其余情况返回false
     */
    public static boolean startDownload(Context context, int mountId, String fullPath, String fileHash,
                                        long size, int mode, String hid, int transferType,
                                        DownloadThread.ProgressListener listener) {
        // Any global download pause is lifted before the request is queued, and the user is told
        // with a toast.
        if (GKApplication.getInstance().isDownloadPaused()) {
            GKApplication.getInstance().resumeDownloads();
            ToastUtils.showToast(R.string.tip_downloading_is_resume);
        }

        // Looks for an existing transfer row with the same path and type; columns 0, 2, 5 and 10
        // are read by position, so a change to the row layout must keep these indexes.
        Cursor cursor = TransferDao.getInstance().queryByUriAndType(context, fullPath, transferType);

        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            int status = cursor.getInt(5);
            String existingLocalPath = cursor.getString(2);
            int isModifyBtn = cursor.getInt(10);
            // The cursor is closed before branching, so every path with a row releases it; the
            // branch with no row closes it below.
            cursor.close();

            // Status 4 keeps the row and returns false only when the local file exists with
            // exactly size bytes, otherwise it replaces the row. Status 5 always replaces it. Any
            // other status keeps the row, updating its mode only when column 10 is 0. A replaced
            // row makes the method return true.
            switch (status) {
                case 4:
                    File file = new File(existingLocalPath);

                    if (!file.exists() || file.length() != size) {
                        TransferDao.getInstance().removeByUriAndType(context, fullPath, transferType);
                        TransferDao.getInstance().insertDownload(context, mountId, fullPath,
                                fileHash, size, mode, transferType, hid, listener);
                    } else {
                        return false;
                    }

                    break;
                case 5:
                    TransferDao.getInstance().removeByUriAndType(context, fullPath, transferType);
                    TransferDao.getInstance().insertDownload(context, mountId, fullPath,
                            fileHash, size, mode, transferType, hid, listener);
                    break;
                default:
                    if (isModifyBtn == 0) {
                        TransferDao.getInstance().setOperation(context, id, mode);
                    }

                    return false;
            }

        } else {
            // No row yet: a fresh download is inserted and false is returned, since nothing was
            // re-queued.
            TransferDao.getInstance().insertDownload(context, mountId, fullPath,
                    fileHash, size, mode, transferType, hid, listener);

            if (cursor != null) {
                cursor.close();
            }

            return false;
        }

        return true;
    }

    /**
     * An empty hash throws DownloadException(1) and a missing cache entry throws
     * DownloadException(101). A non-empty target whose length equals size is reused; any other
     * non-empty target is deleted first. The check here is exact, without the size + 32 allowance
     * used by the completeness checks.
     */
    public static void copyFromCache(String filePath, String fileHash, long size) throws DownloadException {
        if (TextUtils.isEmpty(fileHash)) {
            throw new DownloadException(1);
        }

        // 目标文件已存在且大小一致时直接返回，否则删除后重新复制
        File imageFile = new File(filePath);

        if (imageFile.exists() && imageFile.length() > 0) {
            if (imageFile.length() == size) {
                return;
            } else {
                deleteFile(filePath);
            }
        }

        // length holds the cache file's path for the hash, not a size.
        String length = VelvovikConfig.getCacheSubdir(fileHash);
        File cacheFile = new File(length);

        if (!cacheFile.exists()) {
            throw new DownloadException(101);
        }

        // Files in the app's own directory are moved out of the cache rather than copied, so the
        // cache entry may no longer exist afterwards.
        boolean isInAppDir = FileMover.getInstance().isInAppDir(length);

        if (isInAppDir) {
            try {
                FileMover.getInstance().moveFile(cacheFile, imageFile);
            } catch (IOException e) {
                throw new DownloadException(e.getMessage());
            }
        } else {
            // A failed copy raises DownloadException.
            if (!FileTypeUtils.copyFile(cacheFile, imageFile)) {
                throw new DownloadException(GKApplication.getInstance().getString(R.string.tip_open_file_with_excepiton));
            }
        }
    }

    /**
     * file: URIs are read from their decoded path, other URIs through the ContentResolver. Any
     * open failure is swallowed and gives false. If the temp cache file for the hash already
     * exists, it is kept as is and true is returned without reading.
     */
    public static boolean cacheUri(Context context, Uri uri, String fileHash) {
        if (uri == null) {
            return false;
        }

        boolean isResultOK = false;
        InputStream inputStream = null;

        if (URLUtil.isFileUrl(uri.toString())) {
            String encodedPath = null;

            try {
                encodedPath = uri.getEncodedPath();
                // URLDecoder throws on a '%' without two hex digits after it and turns '+' into a
                // space, so both are escaped first: "/a/50%+b" becomes "/a/50%25%2Bb" and decodes
                // back to "/a/50%+b".
                encodedPath = encodedPath.replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
                File inputFile = new File(URLDecoder.decode(encodedPath, "utf-8"));

                if (inputFile.exists()) {
                    try {
                        inputStream = new FileInputStream(inputFile);
                    } catch (Exception e) {
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
            } catch (Exception e) {
            }
        }

        if (inputStream != null) {
            String localCacheFilePath = VelvovikConfig.getTempCacheDir(fileHash);
            File localCacheFile = new File(localCacheFilePath);

            if (localCacheFile.exists()) {
                try {
                    // The stream is closed here because nothing reads it on this early return.
                    inputStream.close();
                } catch (IOException e) {
                }
                return true;
            }

            // The result is whatever writeToFile reports for copying the stream into the temp
            // cache file.
            isResultOK = FileTypeUtils.writeToFile(inputStream, localCacheFile);
        }

        return isResultOK;
    }

    /**
     * A path without a URI scheme is treated as a local file. It gives false when the file is
     * missing, or empty while the library size says it should have content. A path with a scheme
     * is passed on unparsed. Once the Uri is handed to openByMimeType the result is true, even if
     * no app can open it.
     */
    public static boolean openLocalFile(Context context, String localPath, long libFileSize) {
        Uri uri = Uri.parse(localPath);

        if (uri.getScheme() == null) {
            File file = new File(localPath);

            if (!file.exists()) {
                return false;
            } else if (file.length() == 0 && libFileSize > 0) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getResources().getString(R.string.file_provider_authorities), file);
            } else {
                uri = Uri.fromFile(file);
            }
        }

        openByMimeType(context, uri, AppController.getInstance().getMimeType(localPath));

        return true;
    }

    /**
     * Routes by substring, so "image/png" goes to openImage. A null MIME type becomes "" and falls
     * through to openFile with that empty type.
     */
    public static void openByMimeType(Context context, Uri uri, String mimeType) {
        if (uri == null) {
            return;
        }

        if (mimeType == null) {
            mimeType = "";
        }

        if (mimeType.contains("image/")) {
            openImage(context, uri);
        } else if (mimeType.contains("audio/")) {
            openAudio(context, uri);
        } else if (mimeType.contains("video/")) {
            openVideo(context, uri);
        } else {
            openFile(context, uri, mimeType);
        }
    }

    /**
     * Shows a chooser of image viewers. NEW_TASK lets non-Activity contexts launch it, and the
     * read grant lets the chosen app open a content URI. With no matching app a toast is shown
     * instead.
     */
    private static void openImage(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent, context
                    .getText(R.string.title_open_image)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as openImage for audio players.
     */
    private static void openAudio(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent,
                    context.getText(R.string.title_open_audio)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_audio, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as openImage for video players.
     */
    private static void openVideo(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent, context
                    .getText(R.string.title_open_video)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_video, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before launching, stores the file's modification time and path and sets the outside-opened
     * flag in the config. It grants read and write access to the chosen app. Unlike the media
     * openers it adds no NEW_TASK flag.
     */
    private static void openFile(Context context, Uri uri, String type) {
        if (uri == null) {
            return;
        }

        String inputFilePath = uri.getPath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 (N), every occurrence of "yk_file" is removed from the URI path, not
            // only a leading one, before it is used as a file path.
            inputFilePath = inputFilePath.replace("yk_file", "");
        }

        VelvovikConfig.setModifyTime(context, new File(inputFilePath).lastModified());
        VelvovikConfig.setFilePath(context, inputFilePath);
        VelvovikConfig.setOutsideOpened(context, true);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            context.startActivity(Intent.createChooser(intent, context
                    .getText(R.string.title_open_file)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_way_to_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers with the WeChat SDK and sends a webpage card with title, description, thumbnail
     * and link. timeline picks the Moments scene, otherwise a chat session.
     */
    public static void shareWebpageToWeChat(Context context, String title, String description
            , Bitmap thumb, String url, boolean timeline) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");

        api.registerApp("YOUR_WECHAT_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.thumbData = TextFormatter.bitmapToBytes(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current milliseconds, e.g.
        // "webpage1700000000000".
        req.transaction = buildTransactionId("webpage");
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * A null type gives only the millisecond count.
     */
    private static String buildTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Layout: token bytes in the platform default charset, then the account id as 4 big-endian
     * bytes, then data, with any bytes left up to num staying zero. num must be at least token
     * length + 4 + data length, or arraycopy throws IndexOutOfBoundsException; a 32-byte token and
     * 100 bytes of data need num >= 136.
     */
    public static byte[] prependHeader(byte[] data, int num) {
        byte[] result = new byte[num];
        byte[] sid = CloudApi.getInstance().getToken().getBytes();
        byte[] accountId = toBytes(VelvovikConfig.getAccountId(GKApplication.getInstance()));

        System.arraycopy(sid, 0, result, 0, sid.length);
        System.arraycopy(accountId, 0, result, sid.length, accountId.length);
        System.arraycopy(data, 0, result, sid.length + accountId.length, data.length);

        return result;
    }

    /**
     * The int as 4 bytes, high byte first.
     */
    private static byte[] toBytes(int value) {
        // For example 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Finishes the calling activity, so Back does not return to it from the main screen.
     */
    public static void startMainView(Activity activity, boolean isLogin) {
        Intent intent = new Intent(activity, MainViewActivity.class);

        intent.putExtra("is_login", isLogin);
        activity.startActivity(intent);

        activity.finish();
    }

    public static String getDescription(int mountId, Context context) {
        int entId = MountDataBaseManager.getInstance().getEntIdByMountId(mountId);

        return buildDescription(entId, context);
    }

    /**
     * Builds the description lines. For entId 0 the first line is CloudApi's member name,
     * otherwise the enterprise name plus the member name when set. Then comes the email, or
     * failing that the account name, then the formatted current time and two empty lines, e.g.
     * "Ent\nMember\nmail\n<time>\n\n\n". getEntById must return non-null even for entId 0, since
     * getEntName is read before entId is checked.
     */
    public static String buildDescription(int entId, Context context) {
        EnterpriseInfo info = MountDataBaseManager.getInstance().getEntById(entId);
        String companyInfo = info.getEntName() + "\n";

        String userName = !TextUtils.isEmpty(info.getMemberName()) ? info.getMemberName() + "\n"
                : "";
        String account = "";

        if (!TextUtils.isEmpty(info.getMemberEmail())) {
            account = info.getMemberEmail() + "\n";
        } else if (!TextUtils.isEmpty(info.getMemberAccount())) {
            account = info.getMemberAccount() + "\n";
        }

        String suffixStr = formatTime(getCurrentTime()) + "\n\n\n";

        String name = entId == 0 ? CloudApi.getInstance().getMemberName() + "\n" : companyInfo + userName;

        return name + account + suffixStr;
    }

    public static String createImageFileName() {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);

        // The date pattern comes from a string resource and is formatted in the default locale;
        // ".jpg" is appended.
        SimpleDateFormat format = new SimpleDateFormat(AppController.getInstance().getString(R.string.image_file_name_format));
        return format.format(date) + ".jpg";
    }

    /**
     * Shortens a result name around a search keyword to about 18 characters. The anchored,
     * case-insensitive pattern matches only when the quoted keyword has at most 18 characters
     * before and after it in the whole name; otherwise the name is returned unchanged. Branches
     * that rebuild the name insert keywords as passed, so its letter case replaces the name's.
     */
    public static String ellipsizeName(String keywords, String name) {
        Pattern p = Pattern.compile("(?i)^((.{0,18})" + Pattern.quote(keywords) + "(.{0,18}))$");
        Matcher m = p.matcher(name);

        boolean matched = m.find();

        if (matched) {
            name = m.group(1);

            String nameBefore = m.group(2);
            String nameAfter = m.group(3);

            // A keyword over 18 characters stands alone. If the text before it plus the keyword
            // exceeds 18, only as much of the before text as fits is kept after "...", and the
            // after text is dropped.
            if (keywords.length() > 18) {
                name = keywords;
            } else if ((nameBefore + keywords).length() > 18) {
                name = "..." + nameBefore.substring(nameBefore.length() - (18 - keywords.length()), nameBefore.length()) + keywords;
            } else if ((nameBefore + keywords).length() == 18) {
                name = nameBefore + keywords;
            } else if (name.length() <= 18) {

            } else if (nameBefore.length() <= 9) {

            } else {
                // Example: keyword "abc", 10 characters before and 8 after, 21 in all. The name is
                // over 18 and the before text over 9, so it becomes "..." plus the last 9 before
                // characters, "abc" and the 8 after.
                name = "..." + nameBefore.substring(nameBefore.length() - 9, nameBefore.length()) + keywords + nameAfter;
            }
        }

        return name;
    }

    /**
     * Builds the QQ share bundle (title, summary, link, image, app name) and hands the outcome to
     * listener.
     */
    public static void shareToQQ(Activity activity, String title, String description, String imageUrl
            , String targetUrl, IUiListener listener) {
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity);
        Bundle params = new Bundle();

        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", description);
        params.putString("targetUrl", targetUrl);
        params.putString("imageUrl", imageUrl);
        params.putString("appName", activity.getString(R.string.goukuai_yunku));
        params.putInt("cflag", 2);

        mTencent.shareToQQ(activity, params, listener);
    }

    /**
     * 格式化日期偏移时间
     *
     * @param days     日期偏移量，如果 为0表示当天
     * @param fmt      日期时间格式
     * @param isTStamp true返回毫秒时间戳，否则返回秒级时间戳
     * @return 对应偏移天数的时间
     */
    public static String formatDateOffset(int days, SimpleDateFormat fmt, boolean isTStamp) {
        long todayTime = System.currentTimeMillis();
        // The long cast keeps days * 86400000 from overflowing int, which would happen past 24
        // days. Formatting and then parsing with fmt drops what fmt does not show, so with
        // "yyyy-MM-dd" and days = 1 the result is tomorrow's midnight.
        long desTime = todayTime + ((long) days) * 24 * 60 * 60 * 1000;

        return parseDateToTime(fmt.format(new Date(desTime)), fmt, isTStamp);
    }

    /**
     * 日期转换为时间戳
     *
     * @param timeStr  日期字符串
     * @param fmt      日期格式
     * @param isTStamp true返回毫秒时间戳，否则返回秒级时间戳
     * @return 日期对应的时间戳
     */
    public static String parseDateToTime(String timeStr, SimpleDateFormat fmt, boolean isTStamp) {
        String desTime = "";

        try {
            long time = fmt.parse(timeStr).getTime();
            // The seconds form keeps the first 10 digits of the millisecond value, which equals
            // seconds only while that value has 13 digits. A parse failure returns "".
            desTime = isTStamp ? String.valueOf(time) : String.valueOf(time).substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return desTime;

    }

    /**
     * 时间与日期字符串的转换
     *
     * @param timeStr    时间或时间戳
     * @param dateFormat 日期格式
     * @param isTStamp   true表示毫秒,否则是秒
     */
    public static String formatTimeToDate(String timeStr, SimpleDateFormat dateFormat, boolean isTStamp) {

        // A non-numeric timeStr throws NumberFormatException. Seconds are scaled to milliseconds,
        // so "1700" with isTStamp false becomes 1700000 ms.
        long tStamp = Long.valueOf(timeStr);
        long desTime = isTStamp ? tStamp : tStamp * 1000;

        return dateFormat.format(new Date(desTime));

    }

    /**
     * Result of openFileAsync, called on its worker thread: onResult gets back the mode it ran
     * with, and onError gets a message to show.
     */
    public interface TaskCallback {

        public void onResult(int mode);

        public void onError(String error);
    }
}
