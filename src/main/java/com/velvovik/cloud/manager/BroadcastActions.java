/*
 * Defines the intent actions the app broadcasts, each formed by appending a suffix to the
 * application's package name, and builds intents that carry a transfer task's id. The five factory
 * methods share one shape: an action plus the task's taskId under the key "extra.id", so a
 * receiver reads the task id the same way whatever the action. All fields are static and are set
 * when the class is first loaded.
 */
package com.velvovik.cloud.manager;

import android.content.Intent;

import com.velvovik.library.AppController;

public class BroadcastActions {

    /**
     * Resolved once, when the class is first loaded, so every action below uses the package name
     * AppController reports at that moment.
     */
    static final String packageName = AppController.getInstance().getPackageName();

    /**
     * For a package named a.b this yields "a.b.OPEN". The prefix keeps these names apart from
     * actions that other apps use.
     */
    public static final String ACTION_OPEN = packageName + ".OPEN";
    public static final String ACTION_SHARE = packageName + ".SHARE";
    public static final String ACTION_DOWNLOAD = packageName + ".DOWNLOAD";
    public static final String ACTION_UPLOAD = packageName + ".UPLOAD";
    public static final String ACTION_VERSION_VIEW = packageName + ".VERSION_VIEW";

    public static final String ACTION_AUTHENTICATE_COMPLETE = packageName+".AUTHENTICATE_COMPLETE";
    public static final String ACTION_REFRESH_DIALOG = packageName+".REFRESH_DIALOG";
    public static final String ACTION_REFRESH_DIALOG_TITLE = packageName+".REFRESH_DIALOG_TITLE";
    public static final String ACTION_REFRESH_LIBRARY = packageName+".REFRESH_LIBRARY";
    public static final String ACTION_REFRESH_LIBRARY_BY_MOUNT_ID = packageName+".REFRESH_LIBRARY_BY_MOUNT_ID";
    public static final String ACTION_REFRESH_SETTING = packageName+".REFRESH_SETTING";
    public static final String ACTION_REFRESH_LIBRARY_SETTING = packageName+".REFRESH_LIBRARY_SETTING";
    public static final String ACTION_REFRESH_LIBRARY_MEMBERS_OR_GROUPS = packageName+".REFRESH_LIBRARY_MEMBERS_OR_GROUPS";
    public static final String ACTION_REFRESH_LIBRARY_MEMBERS = packageName+".REFRESH_LIBRARY_MEMBERS";
    public static final String ACTION_REFRESH_LIBRARY_FILE_STYLE = packageName+".REFRESH_LIBRARY_FILE_STYLE";
    public static final String ACTION_FINISH_MEMBER_SELECT = packageName+".FINISH_MEMBER_SELECT";
    public static final String ACTION_REFRESH_ENT_CONTACT = packageName+".REFRESH_ENT_CONTACT";
    public static final String ACTION_SHOW_DEVICE_LIMIT_TIP = packageName+".SHOW_DEVICE_LIMIT_TIP";
    public static final String ACTION_CHECK_DEVICE_LIMIT_COMPLETE = packageName+".CHECK_DEVICE_LIMIT_COMPLETE";
    /**
     * These two suffixes are lowercase, unlike the rest. Intent action matching compares the exact
     * string, so receivers must use these constants rather than an upper-case spelling.
     */
    public static final String ACTION_CHECK_APK_UPDATE = packageName + ".check_apk_update";
    public static final String ACTION_ERROR = packageName + ".error";

    /**
     * The names the main view listens under, each the same action as the broadcast that already
     * carries that event: the end of the start-up login (CompareService), a changed dialog list
     * (DialogFragment.sendRefreshBroadcast), a library refresh with its "extra_local_page_refresh"
     * extra (LibraryFragment.sendRefreshBroadcast), changed settings or avatar
     * (SettingFragment.sendAvatarChangedBroadcast), changed enterprise contacts
     * (ContactListFragment.sendRefreshBroadcast) and a new chat connection state
     * (SocketIOManager through DialogFragment.sendUpdateBroadcast).
     */
    public static final String ACTION_RELOAD_MAIN = ACTION_AUTHENTICATE_COMPLETE;
    public static final String ACTION_DIALOG_UPDATE = ACTION_REFRESH_DIALOG;
    public static final String ACTION_LIBRARY_REFRESH = ACTION_REFRESH_LIBRARY;
    public static final String ACTION_SETTING_REFRESH = ACTION_REFRESH_SETTING;
    public static final String ACTION_CONTACT_REFRESH = ACTION_REFRESH_ENT_CONTACT;
    /**
     * This name holds the same string as ACTION_REFRESH_DIALOG_TITLE, so a receiver registered for
     * either one receives both broadcasts.
     */
    public static final String ACTION_SOCKET_STATE_CHANGED = ACTION_REFRESH_DIALOG_TITLE;

    /**
     * The intent has one extra, the task's taskId under "extra.id". A null downloadTask throws
     * NullPointerException when taskId is read.
     */
    public static final Intent createDownloadIntent(DownloadTask downloadTask){
        Intent i = new Intent(ACTION_DOWNLOAD);
        i.putExtra("extra.id", downloadTask.taskId);
        return i;
    }

    public static final Intent createUploadIntent(DownloadTask downloadTask){
        Intent i = new Intent(ACTION_UPLOAD);
        i.putExtra("extra.id", downloadTask.taskId);
        return i;
    }

    public static final Intent createOpenIntent(DownloadTask downloadTask){
        Intent i = new Intent(ACTION_OPEN);
        i.putExtra("extra.id", downloadTask.taskId);
        return i;
    }

    public static final Intent createShareIntent(DownloadTask downloadTask){
        Intent i = new Intent(ACTION_SHARE);
        i.putExtra("extra.id", downloadTask.taskId);
        return i;
    }

    /**
     * Same shape as the other factories; only the action differs.
     */
    public static final Intent createVersionViewIntent(DownloadTask downloadTask){
        Intent i = new Intent(ACTION_VERSION_VIEW);
        i.putExtra("extra.id", downloadTask.taskId);
        return i;
    }
}
