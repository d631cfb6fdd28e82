/*
 * Shows one process-wide progress dialog while a file item is downloaded, then hands the finished
 * file to CloudUtils.openFileAsync to open or send it. startDownload either finds the file already
 * complete locally or lets DownloadNetTransformHelper decide whether to continue.
 * showProgressDialog then builds the dialog and either posts MESSAGE_FILE_COPY at once or starts
 * the download with progressListener. Percentages arrive as messages on a main-looper handler, and
 * transfer states arrive as ACTION_DOWNLOAD broadcasts through a receiver registered on show and
 * unregistered on dismiss. Status 4 triggers the file copy, while status 5 or 6 closes the dialog
 * with an error toast. The dialog, views, mode, activity and item are shared fields that each new
 * showProgressDialog call overwrites.
 */
package com.velvovik.cloud.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.DownloadNetTransformHelper;
import com.velvovik.cloud.manager.DownloadThread;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.lang.ref.WeakReference;

public class DownloadProgressDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private Dialog dialog;

    private TextView statusText, countText;

    private ProgressBar progressBar;

    /**
     * True from showProgressDialog until onDismiss. handleBroadcast ignores every broadcast while
     * it is false.
     */
    private boolean showing;

    private Activity activity;
    /**
     * Mode 0 means open, which shows "opening" status texts; any other mode shows downloading or
     * sending texts. Modes 5 and 6 also pick the fixed success or failure messages after the copy.
     * The mode is passed unchanged to openFileAsync.
     */
    private int mode;

    /**
     * Lets the first progress message switch the bar to determinate with max 100 only once per
     * dialog. onDismiss resets it for the next dialog.
     */
    private boolean maxSet;

    private AppBroadcastReceiver receiver;

    private FileItem2 item;

    /**
     * Set to true only in handleBroadcast's default branch and never set back to false, so that
     * branch clears the indeterminate state once for the life of the singleton.
     */
    private boolean indeterminateReset = false;

    /**
     * The thread returned by openFileAsync. The dismiss listener interrupts it when the dialog
     * closes.
     */
    private Thread transferThread;

    private String logTag = DownloadProgressDialog.class.getSimpleName();

    protected DownloadProgressDialog() {
    }

    /**
     * Holder idiom: the JVM initializes InstanceHolder on the first getInstance call, so the
     * single instance is created lazily and exactly once, even with concurrent callers.
     */
    private static class InstanceHolder {

        private static final DownloadProgressDialog instance = new DownloadProgressDialog();
    }

    public static DownloadProgressDialog getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Clears per-dialog state and drops any queued file-copy message, so a dismissed dialog does
     * not go on to open the file. It also unregisters the receiver. It runs through the anonymous
     * dismiss listener built in showProgressDialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        maxSet = false;
        showing = false;
        handler.removeMessages(MESSAGE_FILE_COPY);
        unregisterReceiver(activity);
    }

    /**
     * Registering here ties broadcast handling to the time the dialog is actually visible.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        registerReceiver(activity);
    }

    /**
     * A local file whose hash and size already match needs no network check. Otherwise the helper
     * decides from the file size; onSkip does nothing, so no dialog appears.
     */
    public void startDownload(final Activity activity, final FileItem2 item,  final int mode, final int transferType) {
        if (CloudUtils.isLocalFileComplete(item.getFileHash(), item.getFileSize())) {
            showProgressDialog(activity, item,  mode, transferType);
        } else {
            DownloadNetTransformHelper.getInstance().checkDownloadNetwork(activity, item.getFileSize(), new DownloadNetTransformHelper.NetworkCallback() {
                @Override
                public void onProceed() {
                    showProgressDialog(activity, item, mode, transferType);
                }

                @Override
                public void onSkip() {

                }
            });
        }
    }

    /**
     * Inflates fresh views and a fresh dialog on every call and stores them in the singleton's
     * fields, replacing any earlier dialog's references.
     */
    private void showProgressDialog(final Activity activity, final FileItem2 item, final int mode, final int transferType) {
        this.mode = mode;
        this.activity = activity;
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        statusText = (TextView) view.findViewById(R.id.dialog_status_tv);
        countText = (TextView) view.findViewById(R.id.dialog_progress_bar_count_tv);
        progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_pb);
        // The dialog cannot be cancelled, so its negative button is the user's way out. That
        // button dismisses the dialog and deletes the transfer record for this path and transfer
        // type. Every dismissal, whatever its cause, also interrupts the copy thread.
        dialog = DialogBuilder.from(activity)
                .setTitle(item.getFileName())
                .setCancelable(false)
                .setView(view)
                .setOnShowListener(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DownloadProgressDialog.this.onDismiss(dialog);
                        if (transferThread != null) {
                            transferThread.interrupt();
                        }
                    }
                })
                .setNegativeButton(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                        TransferDao.getInstance().removeByUriAndType(activity, item.getFullPath(), transferType);
                    }
                })
                .create();
        showDialog(dialog);
        // Set even when showDialog skipped showing because the activity was finishing; only
        // onDismiss clears it.
        showing = true;
        this.item = item;
        // mode 为 0 时打开文件，其他模式为发送
        statusText.setText(mode == 0 ? R.string.opening : R.string.tip_is_downloading);
        // A complete local file skips downloading. The bar spins and MESSAGE_FILE_COPY goes to the
        // handler at once.
        if (CloudUtils.isLocalFileComplete(this.item.getFileHash(), this.item.getFileSize())) {
            progressBar.setIndeterminate(true);
            statusText.setText(mode == 0 ? R.string.opening : R.string.sending);
            handler.sendEmptyMessage(MESSAGE_FILE_COPY);
        } else {
            if (TextFormatter.isNetworkAvailable()) {
                // The description is passed on as the parent path. An empty full path is first
                // replaced by the file name, because handleBroadcast matches the transfer row by
                // this item's full path.
                String parentPath = item.getDescription();
                prepareItemName(item);
                CloudUtils.startDownload(activity, item.getMountId(), item.getFullPath(), item.getFileHash(), item.getFileSize(), 0, parentPath, transferType, progressListener);
            } else {
                // Without a network, only a toast appears. The dialog stays open until the user
                // presses the negative button.
                ToastUtils.showToast(R.string.tip_net_is_not_available);
            }
        }
    }

    /**
     * Acts only on broadcasts delivered through the receiver created for the current activity, and
     * only while the dialog is showing.
     */
    private void handleBroadcast(Intent intent, Activity sourceActivity) {
        if (activity != null && activity != sourceActivity) {
            return;
        }
        if (showing) {
            // A broadcast without the extra yields -1, which is passed to the query unchanged.
            long downloadId = intent.getLongExtra("extra.id", -1);
            Cursor cursor = TransferDao.getInstance().queryById(downloadId);
            // An unknown download id gives an empty cursor, and another file's download (column 1
            // is its path) is passed over. The cursor is still closed after that.
            if (cursor.moveToFirst() && cursor.getString(1).equals(item.getFullPath())) {
                // 第 5 列为传输状态：1 连接中，4 下载完成，5/6 失败
                int status = cursor.getInt(5);
                switch (status) {
                    case 1:
                        statusText.setText(R.string.connecting);
                        progressBar.setIndeterminate(true);
                        break;
                    case 4:
                        statusText.setText(mode == 0 ? R.string.opening : R.string.sending);
                        progressBar.setIndeterminate(true);
                        countText.setVisibility(View.INVISIBLE);
                        Message message = new Message();
                        message.obj = sourceActivity;
                        message.what = MESSAGE_FILE_COPY;
                        // Removing any queued copy before posting collapses repeated status-4
                        // broadcasts within 100 ms into a single pending open. For example, two
                        // broadcasts 40 ms apart produce one copy about 100 ms after the second.
                        handler.removeMessages(MESSAGE_FILE_COPY);
                        handler.sendMessageDelayed(message, 100);
                        break;
                    case 5:
                    case 6:
                        // Dismissing first runs onDismiss, which unregisters the receiver, so no
                        // further broadcasts reach this dialog; the toast follows.
                        dismissDialog(dialog);
                        // 第 22 列为错误信息
                        String errorMsg = cursor.getString(22);
                        if (!TextUtils.isEmpty(errorMsg)) {
                            ToastUtils.showText(errorMsg);
                        } else {
                            ToastUtils.showToast(R.string.tip_download_occur_error);
                        }
                        break;
                    // Any other status switches the bar back to determinate mode, but only the
                    // first time this branch runs.
                    default:
                        if (!indeterminateReset) {
                            indeterminateReset = true;
                            progressBar.setIndeterminate(false);
                        }
                        break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Creates a new receiver bound to the given activity, so handleBroadcast can compare it with
     * the current activity. A FileListActivity also gets its options menu refreshed on every
     * broadcast. A registration failure is logged, not thrown.
     */
    private void registerReceiver(final Activity activity) {
        if (activity == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_DOWNLOAD);
        receiver = new AppBroadcastReceiver() {
            @Override
            public void onIntentReceived(Intent intent) {
                super.onIntentReceived(intent);
                handleBroadcast(intent, activity);
                if (activity instanceof FileListActivity) {
                    FileListActivity.refreshOptionsMenu();
                }
            }
        };
        try {
            activity.registerReceiver(receiver, intentFilter);
        } catch (IllegalArgumentException e) {
            AppLog.logError(logTag, "registerReceiver: " + e.getMessage());
        }
    }

    /**
     * Unregisters the most recently created receiver. An IllegalArgumentException, which Android
     * throws for a receiver not registered with this activity, is only logged.
     */
    private void unregisterReceiver(final Activity activity) {
        if (activity == null) {
            return;
        }
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                AppLog.logError(logTag, "unregisterReceiver: " + e.getMessage());
            }
        }
    }

    /**
     * Message codes for the handler: 6 carries a percentage in arg1, 7 starts the file copy, and
     * 13 sets a percentage without touching maxSet.
     */
    private static final int MESSAGE_UPDATE_PROGRESS = 6;
    private static final int MESSAGE_FILE_COPY = 7;
    private static final int MESSAGE_UPDATE_STEP_TEXT = 13;

    /**
     * Bound to the main looper, so progress reported from any thread updates the views on the UI
     * thread.
     */
    private final Handler handler = new ProgressHandler(this);

    /**
     * Static, and holding the dialog object only weakly, so queued messages keep no strong
     * reference to it. A message that arrives after the target is collected is ignored.
     */
    private static class ProgressHandler extends Handler {

        private final WeakReference<DownloadProgressDialog> mtarget;

        public ProgressHandler(DownloadProgressDialog mTarget) {
            super(Looper.getMainLooper());
            this.mtarget = new WeakReference<>(mTarget);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            final DownloadProgressDialog mTarget = mtarget.get();
            if (mTarget != null) {
                switch (msg.what) {
                    case MESSAGE_UPDATE_PROGRESS:
                        // Example: a first message with arg1 = 37 makes the bar determinate with
                        // max 100, then shows 37 and "37 %". Later messages only update the value.
                        if (!mTarget.maxSet) {
                            mTarget.maxSet = true;
                            mTarget.progressBar.setIndeterminate(false);
                            mTarget.progressBar.setMax(100);
                        }
                        mTarget.progressBar.setProgress(msg.arg1);
                        mTarget.countText.setText(msg.arg1 + " %");
                        break;
                    case MESSAGE_FILE_COPY:
                        // The thread is kept so a dismissal can interrupt it. Both callbacks post
                        // back to the UI thread before touching the dialog.
                        mTarget.transferThread = CloudUtils.openFileAsync(mTarget.activity, new CloudUtils.TaskCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                mTarget.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTarget.dismissDialog(mTarget.dialog);
                                        // Modes 5 and 6 confirm success with a message; other
                                        // modes just close the dialog.
                                        if (mTarget.mode == 5) {
                                            DialogHelper.showMessageResource(R.string.toast_add_cellphone_photo_success);
                                        } else if (mTarget.mode == 6) {
                                            DialogHelper.showMessageResource(R.string.toast_add_to_download_file_success);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(final String errorMsg) {
                                mTarget.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTarget.dismissDialog(mTarget.dialog);
                                        if (mTarget.mode == 5) {
                                            ToastUtils.showToast(R.string.toast_add_cellphone_photo_fail);
                                        } else if (mTarget.mode == 6) {
                                            ToastUtils.showToast(R.string.toast_add_to_download_file_fail);
                                        } else {
                                            ToastUtils.showText(errorMsg);
                                        }
                                    }
                                });
                            }
                        }, mTarget.mode, mTarget.item);
                        break;
                    // Like MESSAGE_UPDATE_PROGRESS, but it resets the bar to determinate with max
                    // 100 every time and leaves maxSet untouched.
                    case MESSAGE_UPDATE_STEP_TEXT:
                        mTarget.progressBar.setIndeterminate(false);
                        mTarget.progressBar.setMax(100);
                        mTarget.progressBar.setProgress(msg.arg1);
                        mTarget.countText.setText(msg.arg1 + " %");
                        break;
                }
            }
        }
    }

    /**
     * Wraps each reported percentage in a MESSAGE_UPDATE_PROGRESS message, so the handler applies
     * it on the main thread whatever thread reports it.
     */
    private DownloadThread.ProgressListener progressListener = new DownloadThread.ProgressListener() {

        @Override
        public void onProgress(int progress) {
            Message message = new Message();
            message.what = MESSAGE_UPDATE_PROGRESS;
            message.arg1 = progress;
            handler.sendMessage(message);
        }

    };

    /**
     * Shows the dialog only for an activity that is not finishing, and only if the dialog is not
     * already on screen.
     */
    private void showDialog(Dialog dalog) {
        if (dalog != null && activity != null) {
            if (!activity.isFinishing() && !dalog.isShowing()) {
                dalog.show();
            }
        }
    }

    private void dismissDialog(Dialog dalog) {
        if (dalog != null && activity != null) {
            // Once the activity is destroyed the dialog is not dismissed, so onDismiss and
            // unregisterReceiver do not run in that case.
            if (!activity.isDestroyed()) {
                dalog.dismiss();
            }
        }
    }

    /**
     * Changes the passed item in place. Because this.item refers to the same object, later path
     * matching sees the new full path.
     */
    private void prepareItemName(FileItem2 item) {
        if (TextUtils.isEmpty(item.getFullPath())) {
            item.setFullPath(item.getFileName());
        }
    }

}
