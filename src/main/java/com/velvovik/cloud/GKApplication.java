package com.velvovik.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.velvovik.cloud.activitys.LockPatternActivity;
import com.velvovik.cloud.activitys.PassActivity;
import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.gallery.touchview.UrlTouchImageView;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.SyncManager;
import com.velvovik.cloud.manager.ThreadPoolManager;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.AppController;
import com.velvovik.library.gallery.core.GalleryConfig;
import com.velvovik.library.gallery.touchwedgit.GalleryPagerAdapter;
import com.velvovik.library.util.AppLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The application: holds the transfer queues (downloads, uploads and the media sync's uploads),
 * the files handed in by other apps for upload, the services that follow whether a screen is
 * visible, and the per-user state that logout clears.
 */
public class GKApplication extends AppController {
    private static final String TAG = "GKApplication";
    private static final String PREFS = "app_state";

    /** Handler message: show msg.obj (a String) as a toast. */
    public static final int MSG_SHOW_TEXT = 2;
    /** Handler message: downloads were paused on mobile data; msg.obj (a Long) is their size. */
    public static final int MSG_NETWORK_CHANGED = 6;

    /** The account info is fetched again when it is older than this. */
    private static final long ACCOUNT_REFRESH_INTERVAL = 30 * 60 * 1000L;

    private static final Map<String, String> EXTRA_MIME_TYPES = new HashMap<>();

    static {
        EXTRA_MIME_TYPES.put("txt", "text/plain");
        EXTRA_MIME_TYPES.put("log", "text/plain");
        EXTRA_MIME_TYPES.put("ini", "text/plain");
        EXTRA_MIME_TYPES.put("conf", "text/plain");
        EXTRA_MIME_TYPES.put("properties", "text/plain");
        EXTRA_MIME_TYPES.put("md", "text/markdown");
        EXTRA_MIME_TYPES.put("csv", "text/csv");
        EXTRA_MIME_TYPES.put("xml", "text/xml");
        EXTRA_MIME_TYPES.put("html", "text/html");
        EXTRA_MIME_TYPES.put("htm", "text/html");
        // A note: a zip holding its index.html, opened as text (FilePreviewer's gknote).
        EXTRA_MIME_TYPES.put("gknote", "text/x-gknote");
        EXTRA_MIME_TYPES.put("css", "text/css");
        EXTRA_MIME_TYPES.put("js", "text/javascript");
        EXTRA_MIME_TYPES.put("json", "application/json");
        EXTRA_MIME_TYPES.put("java", "text/x-java");
        EXTRA_MIME_TYPES.put("c", "text/x-csrc");
        EXTRA_MIME_TYPES.put("h", "text/x-chdr");
        EXTRA_MIME_TYPES.put("cpp", "text/x-c++src");
        EXTRA_MIME_TYPES.put("py", "text/x-python");
        EXTRA_MIME_TYPES.put("sh", "text/x-sh");
        EXTRA_MIME_TYPES.put("pdf", "application/pdf");
        EXTRA_MIME_TYPES.put("doc", "application/msword");
        EXTRA_MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        EXTRA_MIME_TYPES.put("xls", "application/vnd.ms-excel");
        EXTRA_MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        EXTRA_MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        EXTRA_MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        EXTRA_MIME_TYPES.put("zip", "application/zip");
        EXTRA_MIME_TYPES.put("rar", "application/x-rar-compressed");
        EXTRA_MIME_TYPES.put("apk", "application/vnd.android.package-archive");
        EXTRA_MIME_TYPES.put("jpg", "image/jpeg");
        EXTRA_MIME_TYPES.put("jpeg", "image/jpeg");
        EXTRA_MIME_TYPES.put("png", "image/png");
        EXTRA_MIME_TYPES.put("gif", "image/gif");
        EXTRA_MIME_TYPES.put("bmp", "image/bmp");
        EXTRA_MIME_TYPES.put("webp", "image/webp");
        EXTRA_MIME_TYPES.put("mp3", "audio/mpeg");
        EXTRA_MIME_TYPES.put("wav", "audio/x-wav");
        EXTRA_MIME_TYPES.put("amr", "audio/amr");
        EXTRA_MIME_TYPES.put("mp4", "video/mp4");
        EXTRA_MIME_TYPES.put("3gp", "video/3gpp");
        EXTRA_MIME_TYPES.put("mov", "video/quicktime");
    }

    private Handler handler;

    private ThreadPoolManager downloadManager;
    private ThreadPoolManager uploadManager;
    private boolean holdingUploads;

    private ArrayList<Uri> uploadUris;

    private final ArrayList<WeakReference<VisibilityListener>> visibilityListeners = new ArrayList<>();
    private boolean visible;

    private long lastAccountRefresh;

    /** Screens started and not stopped; 0 while the app is in the background. */
    private int startedScreens;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new AppHandler(this);
        registerActivityLifecycleCallbacks(new LockOnReturn());
        // A newer version that the update check found (DeprecatedClientDialog) is offered in a
        // notification, which opens ApkUpdateDialogActivity.
        BroadcastReceiver updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationHelper.getInstance().showApkUpdateNotification(
                        (ParcelableItem) intent.getParcelableExtra("extra_apk_update_version_data"));
            }
        };
        IntentFilter updateFilter = new IntentFilter(BroadcastActions.ACTION_CHECK_APK_UPDATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, updateFilter);
        }
        // The host fields every request is built from.
        LoginStateHelper.updateLoginState(this);
        // Every gallery (preview, chat pictures, picture confirm) shows its pages as
        // UrlTouchImageViews.
        GalleryPagerAdapter.setPageFactory(new GalleryPagerAdapter.PageFactory() {
            @Override
            public View createPage(Context context, Object item, int galleryMode, View.OnClickListener clickListener) {
                UrlTouchImageView page = new UrlTouchImageView(context, clickListener);
                page.setSource(item, galleryMode);
                return page;
            }

            @Override
            public GalleryConfig getSwipeConfig(View page) {
                return ((UrlTouchImageView) page).getImageView().getConfig();
            }
        });
    }

    /**
     * The running application, or null before it was created (or when another Application class
     * runs, as in a test of the library alone).
     */
    public static GKApplication getInstance() {
        AppController app = AppController.getInstance();
        return app instanceof GKApplication ? (GKApplication) app : null;
    }

    // ==================== Messages to the main thread ====================

    /**
     * Runs on the main looper. Message 2 shows its text, message 6 puts up the notice that
     * downloads wait because the phone went to mobile data (the notice opens the screen that asks
     * whether to go on).
     */
    public Handler getHandler() {
        return handler;
    }

    private static class AppHandler extends Handler {
        private final WeakReference<GKApplication> app;

        AppHandler(GKApplication app) {
            super(Looper.getMainLooper());
            this.app = new WeakReference<>(app);
        }

        @Override
        public void handleMessage(Message msg) {
            GKApplication application = app.get();
            if (application == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_TEXT:
                    if (msg.obj != null) {
                        Toast.makeText(application, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_NETWORK_CHANGED:
                    long size = msg.obj instanceof Long ? (Long) msg.obj : 0L;
                    NotificationHelper.getInstance().showNetworkChangeNotification(size);
                    break;
                default:
                    break;
            }
        }
    }

    // ==================== Downloads ====================

    public synchronized ThreadPoolManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new ThreadPoolManager();
        }
        return downloadManager;
    }

    /**
     * The queue the download service puts the unfinished downloads back into: the download
     * manager itself, so a download is cancelled the same way however it was queued.
     */
    public ThreadPoolManager getDownloadQueue() {
        return getDownloadManager();
    }

    public boolean isDownloadPaused() {
        return getDownloadManager().isNetPaused();
    }

    public void pauseDownloads() {
        getDownloadManager().pauseNetTasks();
    }

    public void resumeDownloads() {
        getDownloadManager().resumeNetTasks();
    }

    // ==================== Uploads ====================

    public synchronized ThreadPoolManager getUploadManager() {
        if (uploadManager == null) {
            uploadManager = new ThreadPoolManager();
        }
        return uploadManager;
    }

    public boolean isUploadPaused() {
        return getUploadManager().isNetPaused();
    }

    public void pauseUpload() {
        getUploadManager().pauseNetTasks();
    }

    public void resumeUpload() {
        getUploadManager().resumeNetTasks();
    }

    /**
     * Holds the uploads while the member picks the folder files handed in from another app go to;
     * releaseUploads or closing that folder picker lets them go on.
     */
    public synchronized void holdUploads() {
        holdingUploads = true;
        pauseUpload();
    }

    public synchronized boolean isHoldingUploads() {
        return holdingUploads;
    }

    public synchronized void releaseUploads() {
        if (holdingUploads) {
            holdingUploads = false;
            resumeUpload();
        }
    }

    /**
     * The folder picker of an upload was closed, whether the files were queued or not: the hold
     * ends and the files handed in are done with.
     */
    public void onUploadTargetClosed() {
        releaseUploads();
        clearUploadUris();
    }

    /**
     * Files another app shared with this one, waiting for the main screen to pass them to the
     * folder picker; null when there are none.
     */
    public synchronized ArrayList<Uri> getUploadUris() {
        return uploadUris;
    }

    /**
     * Called by the screen that receives another app's share (ACTION_SEND / ACTION_SEND_MULTIPLE)
     * before it opens the main screen.
     */
    public synchronized void setUploadUris(ArrayList<Uri> uris) {
        uploadUris = uris == null || uris.isEmpty() ? null : new ArrayList<>(uris);
    }

    public synchronized void clearUploadUris() {
        uploadUris = null;
    }

    // ==================== Media sync ====================

    /**
     * True when the media sync is switched on for the account.
     */
    public boolean isSyncing() {
        return VelvovikConfig.isSynced(this);
    }

    /**
     * True when the sync is switched on and its uploads are not paused.
     */
    public boolean isSyncRunning() {
        return isSyncing() && !getUploadManager().isSyncPaused();
    }

    public void pauseSync() {
        getUploadManager().pauseSyncTasks();
    }

    public void resumeSync() {
        getUploadManager().resumeSyncTasks();
    }

    /**
     * Stops the sync's uploads, for example on mobile data when the sync is limited to Wi-Fi; they
     * go on when the sync resumes.
     */
    public void stopSync() {
        getUploadManager().pauseSyncTasks();
    }

    // ==================== Screens shown or hidden ====================

    /**
     * The compare service (the session keeper) hears when the app comes to the front, so it can
     * reconnect at once instead of waiting for its next round.
     */
    public void registerCompareService(VisibilityListener listener) {
        synchronized (visibilityListeners) {
            Iterator<WeakReference<VisibilityListener>> it = visibilityListeners.iterator();
            while (it.hasNext()) {
                VisibilityListener registered = it.next().get();
                if (registered == null) {
                    it.remove();
                } else if (registered == listener) {
                    return;
                }
            }
            visibilityListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * For screens that do not count themselves (those not built on ToolbarActivity): counts the
     * screen as shown.
     */
    public void activityResumed() {
        resumeAll();
    }

    public void activityPaused() {
        pauseAll();
    }

    /**
     * For ToolbarActivity screens, which count themselves in onResume and onPause: only passes a
     * change of visibility on.
     */
    public void onActivityResumed() {
        dispatchVisibility();
    }

    public void onActivityPaused() {
        dispatchVisibility();
    }

    @Override
    public void resumeAll() {
        super.resumeAll();
        dispatchVisibility();
    }

    @Override
    public void pauseAll() {
        super.pauseAll();
        dispatchVisibility();
    }

    /**
     * The main screen was closed. The transfers and the services go on; the listeners hear that
     * the app is in the background when that screen was the last one shown.
     */
    public static void onMainExit() {
        GKApplication app = getInstance();
        if (app != null) {
            app.dispatchVisibility();
        }
    }

    /**
     * Tells the listeners when the app comes to the front or leaves it. On leaving, the file lists
     * are marked to redraw when the app is woken up again.
     */
    private void dispatchVisibility() {
        boolean nowVisible = isForeground();
        ArrayList<VisibilityListener> listeners = new ArrayList<>();
        synchronized (visibilityListeners) {
            if (nowVisible == visible) {
                return;
            }
            visible = nowVisible;
            Iterator<WeakReference<VisibilityListener>> it = visibilityListeners.iterator();
            while (it.hasNext()) {
                VisibilityListener listener = it.next().get();
                if (listener == null) {
                    it.remove();
                } else {
                    listeners.add(listener);
                }
            }
        }
        if (!nowVisible) {
            VelvovikConfig.setListRefreshWhenWakeUp(this, true);
        }
        for (VisibilityListener listener : listeners) {
            listener.onVisibilityChanged(nowVisible);
        }
    }

    /**
     * The app is in front while one of its screens is started (whether or not it counts itself in
     * resumeAll / pauseAll).
     */
    @Override
    public boolean isForeground() {
        return startedScreens > 0;
    }

    /**
     * Shows the lock screen of the lock that is set (the pattern's in compare mode, else the
     * number's) over any screen that starts while the lock's state on disk says locked: set
     * when the app goes to the background, so a return or a new start of the app locks, and
     * cleared by the lock screens on unlock (and where a lock is set). A lock screen already in
     * the task comes to the front (REORDER_TO_FRONT) rather than a second one, as when the start
     * screen, locked, goes on to the main view. A screen that only turned (configuration change)
     * doesn't send the app to the background: the state is left as it was.
     */
    private class LockOnReturn implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedScreens++;
            if (VelvovikConfig.isPasswordLockStatus(activity) && VelvovikConfig.isScreenLock(activity)
                    && !(activity instanceof PassActivity) && !(activity instanceof LockPatternActivity)) {
                activity.startActivity((VelvovikConfig.isLockPattern(activity)
                        ? new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, activity, LockPatternActivity.class)
                        .putExtra("lock_pattern_no_title", true)
                        : new Intent(activity, PassActivity.class)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            if (startedScreens == 1) {
                notifyVisibility(true);
                dispatchVisibility();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedScreens == 0) {
                if (!activity.isChangingConfigurations()) {
                    VelvovikConfig.setPasswordLockStatus(activity, true);
                }
                notifyVisibility(false);
                dispatchVisibility();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // ==================== Account ====================

    public boolean isLoggedIn() {
        return VelvovikConfig.hasAccount(this) && !TextUtils.isEmpty(CloudApi.getInstance().getToken());
    }

    /**
     * True when the account info was never fetched in this run of the app, or longer ago than the
     * refresh interval.
     */
    public synchronized boolean isRefreshNeeded() {
        return isLoggedIn() && (lastAccountRefresh == 0
                || SystemClock.elapsedRealtime() - lastAccountRefresh > ACCOUNT_REFRESH_INTERVAL);
    }

    /**
     * Renews the access token and fetches the account info. Makes network calls: not on the main
     * thread.
     */
    public void refreshAccount() {
        if (CloudApi.getInstance().refreshToken()) {
            if (CloudApi.getInstance().fetchAccountInfo(this) != null) {
                synchronized (this) {
                    lastAccountRefresh = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /**
     * The notices were seen: their notification is taken down.
     */
    public void resetUnreadMessages() {
        NotificationHelper.getInstance().cancelNoticeNotification();
    }

    /**
     * Time of the last check for a new version, in the unit of CloudUtils.getCurrentTime; kept
     * across runs.
     */
    public long getLastCheckTime() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("last_update_check", 0);
    }

    public void setLastCheckTime(long time) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putLong("last_update_check", time);
        editor.apply();
    }

    /**
     * Logout: the queued transfers of the account stop, the state held for it here is dropped and
     * its databases are closed, so the next account opens its own.
     */
    public static void clearUserState() {
        GKApplication app = getInstance();
        if (app != null) {
            synchronized (app) {
                if (app.downloadManager != null) {
                    app.downloadManager.pauseNetTasks();
                    app.downloadManager = null;
                }
                if (app.uploadManager != null) {
                    app.uploadManager.pauseNetTasks();
                    app.uploadManager.pauseSyncTasks();
                    app.uploadManager = null;
                }
                app.holdingUploads = false;
                app.uploadUris = null;
                app.lastAccountRefresh = 0;
            }
            // Logout forgot the enterprise's sign-in domain (passport_host); the next sign-in
            // starts from the configured server again.
            LoginStateHelper.updateLoginState(app);
        }
        DatabaseHelper.closeAll();
    }

    /**
     * Logout: drops what was cached in memory for the account (preview settings, sync root) and
     * deletes the temporary copies of its files made for opening and sending them.
     */
    public static void clearCaches() {
        FileTypeUtils.extensionMap = null;
        SyncManager.SYNC_ROOT_PATH = "";
        final String tempPath = CacheStorage.getTempPath();
        final String openTempPath = CacheStorage.getOpenTempPath();
        new Thread("clear-caches") {
            @Override
            public void run() {
                deleteTree(new File(tempPath));
                deleteTree(new File(openTempPath));
            }
        }.start();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Starts the app again from its first screen, with the screens now open closed.
     */
    public static void restart() {
        GKApplication app = getInstance();
        if (app == null) {
            return;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            AppLog.logWarn(TAG, "restart: no launcher screen");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        app.startActivity(intent);
    }

    // ==================== Files ====================

    /**
     * The MIME type of a file name from its extension, "application/octet-stream" when unknown.
     */
    public String getMimeType(String fileName) {
        String extension = "";
        if (fileName != null) {
            int slash = fileName.lastIndexOf('/');
            int dot = fileName.lastIndexOf('.');
            if (dot > slash && dot < fileName.length() - 1) {
                extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            }
        }
        if (extension.isEmpty()) {
            return "application/octet-stream";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(type)) {
            type = EXTRA_MIME_TYPES.get(extension);
        }
        return TextUtils.isEmpty(type) ? "application/octet-stream" : type;
    }
}
