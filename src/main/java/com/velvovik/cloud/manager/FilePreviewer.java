/*
 * Opens a FileItem2 in the matching preview screen and starts cache downloads. The three
 * previewFile methods wait for PreviewSettingManager to load settings. They then open the preview
 * at once if CloudUtils finds a complete local copy, or else let DownloadNetTransformHelper check
 * the network for the file size and open it only on onProceed. startPreviewActivity picks the
 * preview kind from the file name, falling back to a download or a toast. cacheFile and cacheFiles
 * mark files as caching and queue downloads, the batch version on an AsyncTask that reports
 * through PreviewCallback.
 */
package com.velvovik.cloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.progress.DownloadProgressDialog;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class FilePreviewer {

	private static class SingletonHolder {
		private static final FilePreviewer INSTANCE = new FilePreviewer();
	}

	private FilePreviewer() {

	}

	public static FilePreviewer getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 文件预览
	 */
	public void previewFile(final Activity activity, final FileItem2 file, final boolean isEditable,
							final int mode, final int previewFrom, final boolean fileDetail) {
		PreviewSettingManager.getInstance().loadPreviewSettings(activity, new ActionCallback() {
			@Override
			public void onAction() {
				// A complete local copy, judged by hash, size and name, skips the network check.
				if (CloudUtils.isFileComplete(file.getFileHash(), file.getFileSize(), file.getFileName())) {
					startPreviewActivity(activity, file, isEditable, mode, previewFrom, fileDetail, null, null);
				} else {
					DownloadNetTransformHelper.getInstance().checkDownloadNetwork(activity, file.getFileSize(), new DownloadNetTransformHelper.NetworkCallback() {
						@Override
						public void onProceed() {
							startPreviewActivity(activity, file, isEditable, mode, previewFrom, fileDetail, null, null);
						}

						// Skipping does nothing, so no preview opens and the caller is not told.
						@Override
						public void onSkip() {

						}
					});
				}
			}
		});

	}

	/**
	 * 标签文件预览
	 */
	public void previewFileWithFavorite(final Activity activity, final FileItem2 file, final boolean isEditable,
										final int mode, final int previewFrom, final boolean fileDetail,
										final Label favoritesItem) {
		PreviewSettingManager.getInstance().loadPreviewSettings(activity, new ActionCallback() {
			@Override
			public void onAction() {
				if (CloudUtils.isFileComplete(file.getFileHash(), file.getFileSize(), file.getFileName())) {
					// The favorites label is forwarded here, but only design files in mode 3 use
					// it.
					startPreviewActivity(activity, file, isEditable, mode, previewFrom, fileDetail, null, favoritesItem);
				} else {
					DownloadNetTransformHelper.getInstance().checkDownloadNetwork(activity, file.getFileSize(), new DownloadNetTransformHelper.NetworkCallback() {
						@Override
						public void onProceed() {
							startPreviewActivity(activity, file, isEditable, mode, previewFrom, fileDetail, null, favoritesItem);
						}

						@Override
						public void onSkip() {

						}
					});
				}
			}
		});
	}

	/**
	 * 站内信文件预览
	 */
	public void previewFileWithDialog(final Activity activity, final FileItem2 file, final boolean isEditable,
									  final int mode, final int previewFrom, final DialogMessage dialogMessage) {
		PreviewSettingManager.getInstance().loadPreviewSettings(activity, new ActionCallback() {
			@Override
			public void onAction() {
				if (CloudUtils.isFileComplete(file.getFileHash(), file.getFileSize(), file.getFileName())) {
					// Dialog-message previews always pass fileDetail as false, and the message
					// itself reaches the intent only when previewFrom is 1.
					startPreviewActivity(activity, file, isEditable, mode, previewFrom, false, dialogMessage, null);
				} else {
					DownloadNetTransformHelper.getInstance().checkDownloadNetwork(activity, file.getFileSize(), new DownloadNetTransformHelper.NetworkCallback() {
						@Override
						public void onProceed() {
							startPreviewActivity(activity, file, isEditable, mode, previewFrom, false, dialogMessage, null);
						}

						@Override
						public void onSkip() {

						}
					});
				}
			}
		});
	}


	/**
	 * 跳转各个类型的预览Activity
	 */
	private void startPreviewActivity(Activity activity, FileItem2 file, boolean isEditable, int mode,
									  int previewFrom, boolean fileDetail, DialogMessage dialogMessage, Label favoritesItem) {
		// Checks run in order and the first match wins, so a file counted as a document never
		// reaches the video, music or text branches. Every launch uses request code 1204, so the
		// caller's onActivityResult sees the same code for all preview kinds.
		if (FileTypeUtils.isDocument(file.getFileName())) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			intent.putExtra("filedata", (Parcelable) file);
			intent.putExtra("file_read", isEditable);
			intent.putExtra("preview_type", previewFrom);
			intent.putExtra("preview_file_type", "doc");
			intent.putExtra("file_detail", fileDetail);
			// The dialog message is attached only when previewFrom is 1, and left out for any
			// other source even when it is non-null.
			if (previewFrom == 1) {
				intent.putExtra("dialog_message_data", (Parcelable) dialogMessage);
			}
			activity.startActivityForResult(intent, 1204);
		} else if (FileTypeUtils.isDesignFile(file.getFileName())) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			// Design files branch on mode. Mode 1 passes the local path with gallery_mode 1, mode
			// 2 passes no path with gallery_mode 0, and mode 3 passes the path with gallery_mode 5
			// plus the favorites label. Any other mode starts no activity and shows no toast.
			if (mode == 1) {
				intent.putExtra("localFilePath", file.getFullPath());
				intent.putExtra("gallery_mode", 1);
				intent.putExtra("mount_id", file.getMountId());
				intent.putExtra("filedata", (Parcelable) file);
				intent.putExtra("preview_type", previewFrom);
				intent.putExtra("preview_file_type", "image");
				intent.putExtra("file_detail", fileDetail);
				activity.startActivityForResult(intent, 1204);
			}
			else if (mode == 2) {
				intent.putExtra("gallery_mode", 0);
				intent.putExtra("filedata", (Parcelable) file);
				intent.putExtra("preview_type", previewFrom);
				intent.putExtra("file_detail", fileDetail);
				intent.putExtra("preview_file_type", "image");
				if (previewFrom == 1){
					intent.putExtra("dialog_message_data", (Parcelable) dialogMessage);
				}
				activity.startActivityForResult(intent, 1204);
			}
			else if (mode == 3){
				intent.putExtra("localFilePath", file.getFullPath());
				intent.putExtra("gallery_mode", 5);
				intent.putExtra("mount_id", file.getMountId());
				intent.putExtra("filedata", (Parcelable) file);
				intent.putExtra("preview_type", previewFrom);
				intent.putExtra("preview_file_type", "image");
				intent.putExtra("file_detail", fileDetail);
				intent.putExtra("favorites_item", (Parcelable) favoritesItem);
				activity.startActivityForResult(intent, 1204);
			}
		} else if (FileTypeUtils.isVideo(file.getFileName())) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			intent.putExtra("filedata", (Parcelable) file);
			intent.putExtra("file_read", isEditable);
			intent.putExtra("preview_type", previewFrom);
			intent.putExtra("preview_file_type", "video");
			intent.putExtra("file_detail", fileDetail);
			if (previewFrom == 1) {
				intent.putExtra("dialog_message_data", (Parcelable) dialogMessage);
			}
			activity.startActivityForResult(intent, 1204);
		} else if ("music".equals(FileTypeUtils.getFileType(file.getFileName(), 0))) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			intent.putExtra("filedata", (Parcelable) file);
			intent.putExtra("file_read", isEditable);
			intent.putExtra("preview_type", previewFrom);
			intent.putExtra("preview_file_type", "music");
			intent.putExtra("file_detail", fileDetail);
			if (previewFrom == 1) {
				intent.putExtra("dialog_message_data", (Parcelable) dialogMessage);
			}
			activity.startActivityForResult(intent, 1204);
		} else if (FileTypeUtils.isTextFile(file.getFileName())) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			intent.putExtra("filedata", (Parcelable) file);
			intent.putExtra("file_read", isEditable);
			intent.putExtra("preview_type", previewFrom);
			// Note files open as "gknote" with gknote_edit always true, whatever isEditable says.
			// Other text files open as "txt".
			if (FileTypeUtils.isGkNote(file.getFileName())) {
				intent.putExtra("preview_file_type", "gknote");
				intent.putExtra("gknote_edit", true);
			} else {
				intent.putExtra("preview_file_type", "txt");
			}
			intent.putExtra("file_detail", fileDetail);
			if (previewFrom == 1) {
				intent.putExtra("dialog_message_data", (Parcelable) dialogMessage);
			}
			activity.startActivityForResult(intent, 1204);
		} else if (fileDetail) {
			Intent intent = new Intent(activity, PreviewActivity.class);
			intent.putExtra("filedata", (Parcelable) file);
			intent.putExtra("file_read", isEditable);
			intent.putExtra("preview_type", previewFrom);
			intent.putExtra("preview_file_type", "other");
			intent.putExtra("file_detail", fileDetail);
			activity.startActivityForResult(intent, 1204);
		} else if (isEditable || FileTypeUtils.isDocument(file.getFileName())
				|| FileTypeUtils.isTextFile(file.getFileName())) {
			// 可编辑、文档、TXT 需要自动下载文件预览
			DownloadProgressDialog.getInstance().startDownload(activity, file, 0,
					AppConstants.TaskIds.get(previewFrom));
		} else {
			// Anything else that is neither from a detail view nor editable only shows the
			// unsupported-preview toast.
			ToastUtils.showToast(R.string.unsupported_to_preview);
		}
	}

	/**
	 * 文件缓存
	 */
	public void cacheFile(Context context, FileItem2 file) {
		// The database state is set to CACHING before the download is requested.
		FileDataBaseManager.getInstance().setFileStatus(file, DatabaseContract.FileState.CACHING);
		// Caching always uses the task id at index 0, unlike previews, which look it up by
		// previewFrom.
		downloadFile(context, file, AppConstants.TaskIds.get(0));
	}

	/**
	 * 单文件下载
	 */
	private void downloadFile(final Context context, final FileItem2 file, final int taskId) {
		// The download starts only inside the settings callback, after preview settings have
		// loaded.
		PreviewSettingManager.getInstance().loadPreviewSettings(context, new ActionCallback() {
			@Override
			public void onAction() {
				// The version id (hid) is taken from the description before fillLocalPath may
				// change the full path; only the server path is affected.
				String hid = file.getDescription();
				// This changes the passed item: an empty full path becomes the file name before it
				// serves as the download path.
				fillLocalPath(file);
				CloudUtils.startDownload(context, file.getMountId(), file.getFullPath(), file.getFileHash(),
						file.getFileSize(), 0, hid, taskId, null);
			}
		});

	}

	/**
	 * 多文件缓存
	 */
	public void cacheFiles(final Context context, final ArrayList<FileItem2> fileList, final PreviewCallback callback) {
		PreviewSettingManager.getInstance().loadPreviewSettings(context, new ActionCallback() {
			@Override
			public void onAction() {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// An empty list skips the account refresh and all downloads, but
						// onPostExecute still calls onReady.
						if (fileList.size() > 0) {
							// The account is refreshed at most once per batch, before any file is
							// cached.
							if (GKApplication.getInstance().isRefreshNeeded()) {
								GKApplication.getInstance().refreshAccount();
							}
							for (FileItem2 file : fileList) {
								// Each cacheFile call marks the file as caching and loads preview
								// settings again before its own download starts.
								cacheFile(context, file);
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);
						callback.onReady();
					}
				}.execute();
				// The caller receives the queued task through this callback, separately from the
				// later onReady.
				callback.onTaskStarted(task);
			}
		});

	}

	/**
	 * 确保下载路径不为null
	 */
	private void fillLocalPath(FileItem2 file) {
		// Null and empty both count as missing. For a path "" and name "report.pdf", the full path
		// becomes "report.pdf".
		if (TextUtils.isEmpty(file.getFullPath())) {
			file.setFullPath(file.getFileName()); // 文件无路径则置为文件名
		}
	}

	/**
	 * onTaskStarted hands over the batch AsyncTask once it is queued, and onReady fires on the
	 * main thread after the background loop ends.
	 */
	public interface PreviewCallback {

		void onReady();

		void onTaskStarted(AsyncTask task);

	}

}
