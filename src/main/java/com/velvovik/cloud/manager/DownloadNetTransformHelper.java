/*
 * Guards downloads on mobile data. Before a download it asks the user to confirm a large file. On
 * a switch to mobile it pauses a large pending queue and re-queues failed transfers. Both paths
 * honour a per-day suppression stored by VelvovikConfig.setNotRemindDate: once today's value is
 * stored, neither asks nor pauses again that day. The dialog reports the pressed button as an
 * index through ChoiceCallback, which checkDownloadNetwork maps to NetworkCallback.
 */
package com.velvovik.cloud.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Message;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

public class DownloadNetTransformHelper {

    private DownloadNetTransformHelper() {
    }

    private static class InstanceHolder {
        private static final DownloadNetTransformHelper INSTANCE = new DownloadNetTransformHelper();
    }

    /**
     * One shared instance, created on first use by the holder class's initialisation.
     */
    public static DownloadNetTransformHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Re-queues every transfer the error query returns as a fresh download. It marks the file
     * CACHING, removes the old row for that uri and task id, then inserts a new download with the
     * same mount, uri, hash, size and version. Columns are read by fixed position, so this depends
     * on the query's column order.
     */
    private void handleErrorFiles(Context context) {
        Cursor cursor = TransferDao.getInstance().queryErrors(context);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int mountId = cursor.getInt(11);
                    String uri = cursor.getString(1);
                    String hash = cursor.getString(7);
                    long fileSize = cursor.getLong(9);
                    String fileVersion = cursor.getString(20);
                    // Every re-queued entry uses the first id in AppConstants.TaskIds, and the
                    // removal above uses the same id.
                    int taskId = AppConstants.TaskIds.get(0);
                    FileItem2 fileItem2 = new FileItem2();
                    fileItem2.setFullPath(uri);
                    fileItem2.setMountId(mountId);
                    FileDataBaseManager.getInstance().setFileStatus(fileItem2, DatabaseContract.FileState.CACHING);
                    TransferDao.getInstance().removeByUriAndType(context, uri, taskId);
                    TransferDao.getInstance().insertDownload(context, mountId, uri, hash, fileSize, 0, taskId, fileVersion, null);
                    AppLog.logWarn("DownloadNetTransformHelper", "network change to mobile and handle error files: " + uri);
                    cursor.moveToNext();
                }
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        }
    }

    public interface ChoiceCallback {
        void onChoice(int index);
    }

    /**
     * The dialog cannot be cancelled, so a button must be pressed: negative reports 0, neutral 1
     * and positive 2. A null callback is allowed, and the buttons then report nothing.
     */
    public void showNetworkTipDialog(final Context context, long fileSize, final ChoiceCallback callback) {
        DialogBuilder dialogBuilder = DialogBuilder.newInstance(context);
        dialogBuilder.setMessage(context.getString(R.string.yk_library_file_multi_cache_network_tip, TextFormatter.formatFileSize(context, fileSize)))
                .setNeutralText(R.string.yk_library_file_multi_cache_dialog_neutral_text)
                .setCancelable(false);
        dialogBuilder.setNegativeCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(0);
                }
            }
        });
        dialogBuilder.setNeutralCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(1);
                }
            }
        });
        dialogBuilder.setPositiveCallback(new DialogBuilder.ButtonCallback() {
            @Override
            public void onClick(DialogInterface dialog) {
                if (callback != null) {
                    callback.onChoice(2);
                }
            }
        });
        dialogBuilder.create().show();
    }

    public interface NetworkCallback {
        void onSkip();

        void onProceed();
    }

    /**
     * With no network, only a message is shown and the callback is never called. Otherwise
     * onProceed runs, except on mobile for a large file with no suppression today, where the
     * dialog decides. A 6 MiB file on mobile shows the dialog. After the neutral button, later
     * checks that day proceed without it.
     */
    public void checkDownloadNetwork(Context context, long fileSize, NetworkCallback callback) {
        if (CloudUtils.isNetworkAvailable()) {
            if (CloudUtils.isMobileNetwork(context)) {
                // The bound is inclusive: a file of exactly 5242880 bytes (5 MiB) prompts here,
                // while checkNetworkChange pauses only above that total.
                if (fileSize >= 5242880L) {
                    final int remindValue = CloudUtils.getTodayDate();
                    if (VelvovikConfig.getNotRemindDate(context) != remindValue) {
                        showNetworkTipDialog(context, fileSize, new ChoiceCallback() {
                            @Override
                            public void onChoice(int index) {
                                switch (index) {
                                    case 0:
                                        callback.onSkip();
                                        break;
                                    case 1:
                                        VelvovikConfig.setNotRemindDate(GKApplication.getInstance(), remindValue);
                                        callback.onProceed();
                                        break;
                                    case 2:
                                        callback.onProceed();
                                        break;
                                }
                            }
                        });
                    } else {
                        callback.onProceed();
                    }
                } else {
                    callback.onProceed();
                }
            } else {
                callback.onProceed();
            }
        } else {
            DialogHelper.showMessageResource(R.string.tip_net_is_not_available);
        }
    }

    /**
     * After a switch to mobile, pending downloads totalling more than 5 MiB are paused, and
     * message MSG_NETWORK_CHANGED carries the total; for example 3 MiB plus 4 MiB gives 7 MiB, which pauses.
     */
    public void checkNetworkChange(Context context) {
        if (TextFormatter.isMobileNetwork(context)) {
            // Becomes true whenever the pending queue has rows, even if the total stays under the
            // limit and nothing is paused, so failed transfers are then re-queued.
            boolean handlError = false;
            int remindValue = CloudUtils.getTodayDate();
            // On a suppressed day the pending queue is not read, so neither the pause nor the
            // error re-queue happens.
            if (VelvovikConfig.getNotRemindDate(context) != remindValue) {
                Cursor cursor = TransferDao.getInstance().queryPending(context);
                long fileSizes = 0;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        handlError = true;
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            long fileSize = cursor.getLong(9);
                            fileSizes += fileSize;
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                    if (fileSizes > 5 * 1024 * 1024) {
                        GKApplication.getInstance().pauseDownloads();
                        Message msg = new Message();
                        msg.what = GKApplication.MSG_NETWORK_CHANGED;
                        // The byte total is boxed as a Long in msg.obj for the application
                        // handler.
                        msg.obj = fileSizes;
                        GKApplication.getInstance().getHandler().sendMessage(msg);
                        AppLog.logWarn("DownloadNetTransformHelper", "network change to mobile and handle downlading files");
                    }
                }
            }
            if (handlError) {
                handleErrorFiles(context);
            }
        }
    }
}
