/*
 * Queues a list of local files into a cloud mount's upload database while a modal progress dialog
 * counts them, then opens the file list at the first queued file. upload hands off to startUpload,
 * which pauses the app-wide upload queue, builds the dialog and its cancel button, and starts a
 * background task that walks items and publishes a running count. uploadRecords is shared between
 * that task and the cancel path, which deletes the recorded database entries when the mount id is
 * nonzero. Items may be LocalFile objects or plain path strings; elements of any other type are
 * skipped.
 */
package com.velvovik.cloud.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.LocalFile;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class FileUploader<T> {

    private Context context;
    /**
     * Held by reference as passed in and iterated on the background thread, so the caller's list
     * should not change during an upload.
     */
    private ArrayList<T> items;
    /**
     * One record per attempted entry, filled on the background thread and cleared at the start of
     * each run; the cancel task reads it to remove those entries from the database again.
     */
    private ArrayList<FileItem2> uploadRecords;
    private View loadingView;
    private Dialog progressDialog;
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Full path of the first file queued; it is only set while empty and never reset, so a second
     * run on the same uploader keeps the first run's target.
     */
    private String redirectPath;

    /**
     * Kept so that cancel() and the dialog's negative button can stop the work; both stay null
     * until started.
     */
    private AsyncTask uploadTask;
    private AsyncTask cancelTask;

    public FileUploader(ArrayList<T> fileList, Context context) {
        this.uploadRecords = new ArrayList<>();

        this.items = fileList;
        this.context = context;
    }

    public void upload(final boolean isNeedPreviewUpload, final String parentPath, final int mountId){
        startUpload(isNeedPreviewUpload, parentPath, mountId, "");
    }

    private void startUpload(final boolean isNeedPreviewUpload, final String uploadParentPath, final int uploadMountId, String backPath) {
        // Pause the background upload while files are being queued; resumed when done or cancelled
        if (!GKApplication.getInstance().isUploadPaused()) {
            GKApplication.getInstance().pauseUpload();
        }
        loadingView = LayoutInflater.from(context).inflate(R.layout.loading_view, null);

        DialogBuilder builder = DialogBuilder.from(context);
        builder.setTitle(context.getString(R.string.upload_handler))
                .setView(loadingView)
                .setNegativeCallback(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        if (GKApplication.getInstance().isUploadPaused()) {
                            GKApplication.getInstance().resumeUpload();
                        }
                        if (uploadTask != null) {
                            // cancel(true) interrupts the worker, but uploadFiles only checks
                            // isCancelled between items, so the item in progress still completes;
                            // an interrupt during the sleep is caught and printed, and the loop
                            // returns at its next check.
                            uploadTask.cancel(true);
                            cancelTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    return cancelUploadRecords(params);
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    onCancelFinished(aVoid);
                                }

                                protected Void cancelUploadRecords(Void... params) {
                                    // With mount id 0 nothing is deleted, matching the LocalFile
                                    // branch, which adds no records in that case.
                                    if (uploadMountId != 0) {
                                        for (FileItem2 record : uploadRecords) {
                                            FileDataBaseManager.getInstance().deleteFile(record);
                                        }
                                    }
                                    return null;
                                }

                                protected void onCancelFinished(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Runs on the main thread once every record has been
                                    // processed, closing the dialog shown just after execute().
                                    ToastUtils.dismissProgressDialog(context);
                                }
                            }.execute();

                            ToastUtils.showProgressDialog(context, context.getString(R.string.tip_is_canceling), false);
                        }
                    }
                }).setCancelable(false);

        progressText = (TextView) loadingView.findViewById(R.id.loading_view_progress_tv);
        progressText.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) loadingView.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        progressDialog = builder.create();
        progressDialog.show();

        // Progress values are the running count of queued files; the result is the final count.
        uploadTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return uploadFiles(params);
            }

            @Override
            protected void onPostExecute(Integer uploadFileCount) {
                onUploadFinished(uploadFileCount);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                updateProgressText(values);
            }

            protected void updateProgressText(Integer... values) {
                super.onProgressUpdate(values);
                // The dialog is created before execute(), so this holds for any progress update
                // published by this task.
                if (progressDialog != null) {
                    progressText.setText(String.format(context.getString(R.string.format_files_in_upload_queue), values[0]));
                }
            }

            // Runs on the background thread. Returning null after cancellation is harmless because
            // AsyncTask calls onCancelled instead of onPostExecute, so onUploadFinished never
            // unboxes it.
            protected Integer uploadFiles(Void... params) {
                uploadRecords.clear();
                int uploadCount = 0;
                for (Object object : items) {
                    if (isCancelled()) {
                        return null;
                    }
                    boolean isSuccess = false;
                    if (object instanceof LocalFile) {
                        LocalFile file = (LocalFile) object;
                        // Directories are skipped: no record, no count, no delay.
                        if (file.isFile()) {
                            Uri uri = Uri.fromFile(new File(file.getPath()));

                            if (uploadMountId != 0) {
                                isSuccess = FileDataBaseManager.getInstance().addUploadFileWithPreview(context, uri, uploadMountId, uploadParentPath, false, TextFormatter.getCurrentTime(), file.getName(), isNeedPreviewUpload);
                                if (isSuccess && TextUtils.isEmpty(redirectPath)) {
                                    // No separator is inserted: parent "docs/" and name "a.txt"
                                    // give "docs/a.txt", while "docs" would give "docsa.txt"; the
                                    // same holds for the record's full path.
                                    redirectPath = uploadParentPath + file.getName();
                                }
                                FileItem2 record = new FileItem2();
                                record.setMountId(uploadMountId);
                                record.setParentPath(uploadParentPath);
                                record.setFullPath(uploadParentPath + file.getName());
                                uploadRecords.add(record);
                            }
                            if (isSuccess) {
                                uploadCount++;
                                publishProgress(uploadCount);
                            }

                            try {
                                // A 100 ms pause after every file means 50 files take at least
                                // five seconds before the dialog closes.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    } else if (object instanceof String) {
                        // For path strings the record and redirect path are set whether or not the
                        // database add succeeded and regardless of the mount id.
                        String localPath = ((String) object);
                        Uri uri = Uri.parse("file://" + localPath);
                        String fileName = TextFormatter.getFileName(localPath);
                        isSuccess = FileDataBaseManager.getInstance().addUploadFileWithPreview(context, uri, uploadMountId, uploadParentPath, false, TextFormatter.getCurrentTime(), fileName, isNeedPreviewUpload);
                        if (TextUtils.isEmpty(redirectPath)) {
                            redirectPath = uploadParentPath + fileName;
                        }

                        FileItem2 record = new FileItem2();
                        record.setMountId(uploadMountId);
                        record.setParentPath(uploadParentPath);
                        record.setFullPath(uploadParentPath + fileName);
                        uploadRecords.add(record);
                        if (isSuccess) {
                            uploadCount++;
                            publishProgress(uploadCount);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return uploadCount;
            }

            // On the main thread: lets the database manager pick up the newly queued files,
            // resumes the global queue and closes the dialog. If 3 files were tried and 2
            // succeeded, the toast reports 2 and FileListActivity opens at redirectPath; with 0 it
            // only closes.
            protected void onUploadFinished(Integer uploadFileCount) {
                super.onPostExecute(uploadFileCount);
                FileDataBaseManager.getInstance().addUploadingFiles();
                if (GKApplication.getInstance().isUploadPaused()) {
                    GKApplication.getInstance().resumeUpload();
                }
                progressDialog.dismiss();
                if (uploadFileCount > 0) {
                    ToastUtils.showToast(String.format(context.getString(R.string.tip_upload_selected_file_list), uploadFileCount));
                    Intent intent = new Intent(context, FileListActivity.class);
                    intent.putExtra("refresh_view", true);
                    intent.putExtra("redirect_file_path", redirectPath);
                    context.startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * Stops both tasks without the rollback, dialog dismissal or queue resume that the dialog's
     * cancel button performs.
     */
    public void cancel() {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }

        if (cancelTask != null) {
            cancelTask.cancel(true);
        }
    }
}
