/*
 * Polls the transfer database every 500 ms for each registered row view and mirrors that
 * transfer's state onto the row's progress bar, status text and error view. A caller registers a
 * view, then starts it. The posted ProgressTask picks its query from the ListSource stored as the
 * progress bar's tag, updates the views, and reposts itself until the transfer ends, fails or
 * cannot be found. On success or failure it also writes the new state into the adapter item (found
 * through the row's position tag) or into the dialog item, and into the file or chat database. All
 * tasks share one Handler and one lock.
 */
package com.velvovik.cloud.progress;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.IndexedListSource;
import com.velvovik.cloud.data.ListSource;
import com.velvovik.cloud.data.NamedListSource;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.FileDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.AppController;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.HashMap;

public class ProgressSyncManager {
    private Dialog dialog;
    private BaseAdapter adapter;
    private Object dialogItem;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; every
     * ProgressTask runs on that thread, which is why run can touch views directly.
     */
    private Handler handler;
    /**
     * Keyed by the row view itself; View does not override equals, so lookups match only the exact
     * instance passed to register.
     */
    private HashMap<View, ProgressTask> progressTasks;
    /**
     * Held by each run for its whole query-and-update step and by setPaused, so a pause change
     * waits until the current step ends.
     */
    private final Object lock = new Object();
    private boolean paused;

    /**
     * Dialog mode: adapter stays null, so this instance suits the preview-with-dialog list type,
     * whose success and failure paths use only dialog and dialogItem.
     */
    public ProgressSyncManager(Dialog dialog, Object dialogItem) {
        handler = new Handler();
        progressTasks = new HashMap<>();
        this.dialog = dialog;
        this.dialogItem = dialogItem;

    }

    /**
     * List mode: dialog and dialogItem stay null, so the preview-with-dialog list type, which
     * dismisses the dialog and reads dialogItem, needs the other constructor.
     */
    public ProgressSyncManager(BaseAdapter adapter) {
        handler = new Handler();
        progressTasks = new HashMap<>();
        this.adapter = adapter;
    }

    /**
     * Resolves the child views once, here; a second register for the same view replaces the map
     * entry, but a task already posted keeps reposting itself.
     */
    public void register(View view, int progressBarId, int statusTextId, int errorViewId) {
        ProgressTask task = new ProgressTask(view, progressBarId, statusTextId, errorViewId);
        progressTasks.put(view, task);
    }

    /**
     * register must have been called for this view first; the first poll runs after 500 ms.
     */
    public void start(View view) {
        ProgressTask progressTask = progressTasks.get(view);
        if(!progressTask.isRunning()) {
            handler.postDelayed(progressTask, 500);
        }
    }

    /**
     * Unregistered views and tasks that have not run yet are ignored; the task stays in the map,
     * so start can post it again later.
     */
    public void stop(View view) {
        ProgressTask progressTask = progressTasks.get(view);
        if (progressTask != null && progressTask.isRunning()) {
            progressTask.stopPolling();
        }
    }

    /**
     * Resuming wakes any thread waiting on lock; pausing only sets the flag while holding the
     * lock.
     */
    public void setPaused(boolean paused) {
        synchronized (lock) {
            this.paused = paused;
            if (!this.paused) {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * One polling job per row view; its views are looked up once at construction, and it reposts
     * itself on the shared Handler while finished stays false.
     */
    public class ProgressTask implements Runnable {
        private View itemView;
        private ProgressBar progressBar;
        private TextView statusText;
        private View errorView;
        /**
         * running is true from the first run until stopPolling; finished decides, at the end of
         * each run, whether to post again.
         */
        private boolean running = false;
        private boolean finished;
        public ProgressTask(View itemView, int progressBarId, int statusTextId, int errorViewId) {
            this.itemView = itemView;

            progressBar = (ProgressBar) itemView.findViewById(progressBarId);
            statusText = (TextView) itemView.findViewById(statusTextId);
            // An id of 0 means the row has no error view, leaving errorView null, which showError
            // checks before using it.
            if (errorViewId != 0) {
                errorView = itemView.findViewById(errorViewId);
            }
        }

        /**
         * Reads the adapter position the row stores as its tag, or -1 when there is no view or no
         * tag; this is the index passed to adapter.getItem by the success and failure paths.
         */
        public int getPosition() {
            if(itemView == null) {
                return -1;
            }
            if(itemView.getTag() == null) {
                return -1;
            }
            int pos = -1;
            try {
                pos = (int) itemView.getTag();
            } catch (NumberFormatException e) {
                pos = -1;
            }
            return pos;
        }

        /**
         * One poll step: query the task, update the row, then decide whether to poll again.
         */
        public void run() {

            synchronized (ProgressSyncManager.this.lock) {

                running = true;
                finished = false;
                Cursor cursor = null;
                // The progress bar's tag must hold the ListSource; its list type picks both the
                // query and the subclass it is cast to (IndexedListSource for file lists,
                // NamedListSource for dialog messages).
                ListSource listSource = (ListSource)(progressBar.getTag());
                if(listSource.getType().equals(ListSource.ListType.CACHE_FILE_LIST)) {
                    IndexedListSource ils = (IndexedListSource) listSource;
                    cursor = TransferDao.getInstance().findByUri(AppController.getContext(), ils.getLabel(), ils.getPosition());
                }else if(listSource.getType().equals(ListSource.ListType.UPLOAD_FILE_LIST)) {
                    IndexedListSource ils = (IndexedListSource) listSource;
                    cursor = TransferDao.getInstance().queryByPathAndHash(AppController.getContext(), ils.getLabel(), ils.getPosition(), listSource.getName());
                }else if(listSource.getType().equals(ListSource.ListType.UPLOAD_DIALOG_MESSAGE)){
                    NamedListSource nls = (NamedListSource) listSource;
                    cursor = TransferDao.getInstance().queryByDialogAndHash(GKApplication.getInstance(), nls.getTag(), listSource.getName());
                }else if(listSource.getType().equals(ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)){
                    IndexedListSource ils = (IndexedListSource) listSource;
                    cursor = TransferDao.getInstance().findByUri(AppController.getContext(), ils.getLabel(), ils.getPosition());
                }
                // A list type outside the four branches leaves cursor null, which ends polling
                // below just like a missing task.
                if (cursor != null) {
                    if(cursor.getCount() > 0) {
                        // Only the first row is read, and columns are taken by fixed index, so the
                        // values depend on the transfer table's column order.
                        if(cursor.moveToNext()) {
                            int status = cursor.getInt(5);
                            long totalLength = cursor.getLong(9);
                            long currentSize = cursor.getLong(8);
                            String errormsg = cursor.getString(22);
                            // transfer status: 3 in progress, 4 finished, 5 failed, 6 cached
                            if (status == 4) {
                                onSyncFinished(listSource);
                                stopPolling();
                            } else if(status == 5) {

                                // On failure polling stops and the row shows the error, then the
                                // adapter item and the database are both marked failed so the
                                // state outlives this row.
                                int pos = getPosition();
                                stopPolling();
                                showError(listSource.getType(), errormsg);
                                if(listSource.getType().equals(ListSource.ListType.UPLOAD_DIALOG_MESSAGE)) {
                                    String dialog_mid = cursor.getString(23);
                                    // The message is marked failed only when the transfer row
                                    // carries a dialog message id; status 3 goes to both the
                                    // in-memory message and the chat database, using the local id
                                    // from the same row.
                                    if (!TextUtils.isEmpty(dialog_mid)) {
                                        DialogMessage dialogMessage = (DialogMessage) adapter.getItem(pos);
                                        if(dialogMessage != null) {
                                            long localid = cursor.getLong(21);
                                            dialogMessage.setType(3);
                                            ChatDataBaseManager.getInstance().updateMessageStatus(dialog_mid, localid, 3);
                                        }
                                    }
                                }else if(listSource.getType().equals(ListSource.ListType.UPLOAD_FILE_LIST)){
                                    // The file row is marked UPLOADING_ERROR in memory by ordinal
                                    // and in the file database by the id and full name read from
                                    // the cursor.
                                    FileItem2 fileItem2 = (FileItem2) adapter.getItem(pos);
                                    if(fileItem2 != null) {
                                        int fileid = cursor.getInt(11);
                                        String fullname = cursor.getString(12);
                                        fileItem2.setSourceType(DatabaseContract.FileState.UPLOADING_ERROR.ordinal());
                                        FileDataBaseManager.getInstance().setStatus(fileid, fullname, DatabaseContract.FileState.UPLOADING_ERROR);
                                    }
                                }
                            } else if(status == 3)
                            {
                                // Example: 250 of 1000 bytes gives 0.25 * 100 = 25. With
                                // totalLength 0 the float quotient is NaN or Infinity, which the
                                // int cast turns into 0 or Integer.MAX_VALUE.
                                setProgress((int)(((float)currentSize/(float)totalLength) * 100), listSource);
                            } else if(status == 6) {
                                // A cached download opens the file and then stops polling.
                                onCacheFinished(listSource);
                                stopPolling();
                            }else{
                                // Any other status shows an indeterminate bar; the status text
                                // stays visible only for the preview dialog.
                                progressBar.setIndeterminate(true);
                                if (statusText != null) {
                                    if(listSource.getType().equals(ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)){
                                        statusText.setVisibility(View.VISIBLE);
                                    }else{
                                        statusText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty cursor means the task row is gone, so polling ends without
                        // touching the views.
                        finished = true;
                    }

                    // Closed on every non-null path before the lock is released.
                    cursor.close();
                } else {
                    finished = true;
                }

            }

            // Checked after releasing the lock; stopPolling called from outside also ends the loop
            // by setting finished and removing pending posts.
            if (!finished) {
                handler.postDelayed(this, 500);
            }
        }

        /**
         * Removes pending posts of this task and sets finished, so a call made inside run also
         * prevents the repost; start can post the task again afterwards.
         */
        public void stopPolling() {
            AppLog.logError("ProgressSyncManager", "stop");
            running = false;
            handler.removeCallbacks(this);
            finished = true;
        }

        public boolean isRunning() {
            return running;
        }



        /**
         * Picks a fallback string resource by list type. The preview dialog type instead dismisses
         * the dialog, shows a toast and returns, and the dialog-message type shows its fail icon
         * and leaves the resource at 0.
         */
        private void showError(ListSource.ListType listType, String errorMsg){
            int messageRes = 0;
            if(listType.equals(ListSource.ListType.UPLOAD_FILE_LIST)){
                messageRes = R.string.upload_failed;
            }else if(listType.equals(ListSource.ListType.CACHE_FILE_LIST)){
                messageRes = R.string.yk_file_list_item_cache_failed;
            }else if(listType.equals(ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                dialog.dismiss();
                ToastUtils.showToast(R.string.yk_file_list_item_cache_failed);
                return;
            }else if(listType.equals(ListSource.ListType.UPLOAD_DIALOG_MESSAGE)){
                View failIcon = itemView.findViewById(R.id.dialog_message_normal_item_fail_iv);
                failIcon.setVisibility(View.VISIBLE);
            }

            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
            if (statusText != null) {
                statusText.setVisibility(View.VISIBLE);

                // A message from the transfer row takes priority; only when it is empty is the
                // fallback resource shown.
                if (!TextUtils.isEmpty(errorMsg)) {
                    statusText.setText(errorMsg);
                }else if (messageRes != 0) {
                    statusText.setText(messageRes);
                }

                Drawable mRight = GKApplication.getInstance().getResources().getDrawable(
                        R.drawable.signup_error);
                statusText.setCompoundDrawablesWithIntrinsicBounds(null, null, mRight, null);

            }

            // The separate error view appears only when no message text was given.
            if (errorView != null && TextUtils.isEmpty(errorMsg)) {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Leaves indeterminate mode so the percentage shows; the status text is hidden except in
         * the preview dialog.
         */
        private void setProgress(int progress, ListSource listSource) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);


            if (statusText != null) {
                if(listSource.getType().equals(ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)){
                    statusText.setVisibility(View.VISIBLE);
                }else{
                    statusText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Only the file-list cache type acts here: the item is marked SYNCED, its transfer task is
         * deleted by full path and the first task id, the cached file is opened from its
         * hash-and-name path, and the list redraws.
         */
        private void onCacheFinished(ListSource listSource) {
            if(listSource.getType().equals(ListSource.ListType.CACHE_FILE_LIST)) {
                int pos = getPosition();

                FileItem2 fileItem2 = (FileItem2) adapter.getItem(pos);
                if(fileItem2 != null){
                    String localFullName = CloudUtils.getFilePath(fileItem2.getFileHash(), fileItem2.getFileName());

                    FileDataBaseManager.getInstance().setFileStatus(fileItem2, DatabaseContract.FileState.SYNCED);
                    TransferDao.getInstance().removeByUriAndType(GKApplication.getInstance(), fileItem2.getFullPath(),
                            AppConstants.TaskIds.get(0));

                    TextFormatter.openFile(localFullName);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Applies success per list type. Cached file rows are marked SYNCED in the database, and
         * uploaded file rows take SYNCED plus the hash stored in the file database. Dialog
         * messages take status 5 in memory only. The preview dialog item is marked SYNCED, then
         * the dialog closes with a success toast.
         */
        private void onSyncFinished(ListSource listSource) {
            if(listSource.getType().equals(ListSource.ListType.CACHE_FILE_LIST)) {

                int pos = getPosition();
                FileItem2 fileItem2 = (FileItem2) adapter.getItem(pos);
                if(fileItem2 != null){
                    FileDataBaseManager.getInstance().setFileStatus(fileItem2, DatabaseContract.FileState.SYNCED);
                    adapter.notifyDataSetChanged();
                }
            }else if(listSource.getType().equals(ListSource.ListType.UPLOAD_FILE_LIST)) {
                int pos = getPosition();
                FileItem2 fileItem2 = (FileItem2) adapter.getItem(pos);
                if(fileItem2 != null){
                    // The stored record supplies the hash the server gave the uploaded file; if none
                    // is found, the item keeps its old hash.
                    FileItem2 storedItem = FileDataBaseManager.getInstance().getFileByPath(fileItem2.getFullPath(), fileItem2.getMountId());
                    fileItem2.setSourceType(DatabaseContract.FileState.SYNCED.ordinal());
                    if(storedItem != null && !TextUtils.isEmpty(storedItem.getHash())){
                        fileItem2.setHash(storedItem.getHash());
                    }

                    adapter.notifyDataSetChanged();
                }
            }else if(listSource.getType().equals(ListSource.ListType.UPLOAD_DIALOG_MESSAGE)) {
                int pos = getPosition();
                DialogMessage dialogMessage = (DialogMessage) adapter.getItem(pos);
                if(dialogMessage != null){
                    dialogMessage.setType(5);
                }
                // Redraws even when no message was found at the position.
                adapter.notifyDataSetChanged();
            }else if(listSource.getType().equals(ListSource.ListType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)) {
                FileItem2 fileItem2 = (FileItem2) dialogItem;
                if(fileItem2 != null){
                    FileDataBaseManager.getInstance().setFileStatus(fileItem2, DatabaseContract.FileState.SYNCED);
                    dialog.dismiss();
                    ToastUtils.showToast(R.string.cache_success_toast);
                }
            }
        }
    }
}
