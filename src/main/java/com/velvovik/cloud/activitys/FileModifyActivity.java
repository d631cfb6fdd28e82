/*
 * Shows a confirmation screen for one locally modified file and lets the user upload it to the
 * current mount or discard the change. onCreate reads the file's name, path, size and modification
 * time from the launching intent's URI and puts them into the views. Upload calls
 * CloudClient.checkFileExist, which reports back through onResult; when that response allows
 * overwriting, startUpload runs a FileModifyTask with overwrite on. Discard clears the session's
 * modified flag and closes the screen.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.cloud.data.FileListResult;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.File;

public class FileModifyActivity extends Activity implements OnClickListener, BaseHttpEngine.ResponseCallback {
	/**
	 * Set from the "filemodify_uri" intent extra; the name, path, size and date fields are all
	 * derived from it.
	 */
	Uri fileUri;
	private String fileName;
	private long lastModified;
	private String fileSize;
	private String filePath;

	private LinearLayout uploadLayout;
	private LinearLayout discardLayout;

	private TextView nameText;
	private TextView sizeText;
	private TextView dateText;

	private ImageView picView;
	/**
	 * Holds the running FileModifyTask started by startUpload.
	 */
	public AsyncTask fileTask;
	private AsyncTask pendingTask;
	int mountId;
	String mountPath;

	/**
	 * Set to true when an overwrite upload starts and back to false on discard.
	 */
	boolean uploaded = false;

	/**
	 * Must run before initViews, which reads the fields filled here; a missing "filemodify_uri"
	 * extra makes fileUri null and the next calls throw.
	 */
	public void loadFileInfo() {

		mountId = VelvovikConfig.getMountId(this);

		mountPath = VelvovikConfig.getFullPath(this);

		fileUri = getIntent().getParcelableExtra("filemodify_uri");

		fileName = fileUri.getLastPathSegment();

		filePath = fileUri.getPath();

		File sourceFile = new File(filePath);

		lastModified = sourceFile.lastModified();

		// Size is stored already formatted for display, so the raw byte count is not kept.
		fileSize = TextFormatter.formatFileSize(this, sourceFile.length());
	}

	@Override
	public void onResult(int requestCode, Object result, int status) {

		// Dismissed first so the progress dialog closes on every outcome, including network
		// failure.
		ToastUtils.dismissDialog(this);

		if (status == 1) {

			ToastUtils.showToast(R.string.tip_net_is_not_available);

		} else if (requestCode == 124) {

			ToastUtils.dismissDialog(this);

			if (result != null) {

				FileListResult response = (FileListResult) result;

				if (response.getCode() == 200) {

					// Only status 2 is acted on; any other status with code 200 leaves the screen
					// unchanged.
					if (response.getSortType() == 2) {

						// When overwriting is not allowed only a message is shown; otherwise the
						// upload is restarted with overwrite on, using the rights from the
						// response.
						if (!response.getPermissions().getFileWrite()) {

							ToastUtils.showMessage(getString(R.string.upload));

						} else {

							uploaded = true;
							startUpload(true, response.getPermissions());

						}
					}

				} else {
					ToastUtils.showToast(response.getErrorMsg());
				}

			} else {
				ToastUtils.showToast(R.string.tip_connect_server_failed);
			}
		}

	}

	public void startUpload(boolean is_overwrite, Permissions permissions) {

		fileTask = new FileModifyTask(this, is_overwrite, permissions).execute();
	}

	public void initViews() {

		Display display = getWindowManager().getDefaultDisplay();

		LayoutParams p = getWindow().getAttributes();

		// Stretches the window to the full display width.
		p.width = display.getWidth();

		getWindow().setAttributes(p);

		uploadLayout = (LinearLayout) findViewById(R.id.file_modify_upload_ll);

		discardLayout = (LinearLayout) findViewById(R.id.file_modify_discard_ll);

		nameText = (TextView) findViewById(R.id.file_moidfy_name);

		sizeText = (TextView) findViewById(R.id.file_modify_size);

		dateText = (TextView) findViewById(R.id.file_modify_dateline);

		picView = (ImageView) findViewById(R.id.file_modify_pic);

		nameText.setText(fileName);

		// File.lastModified gives milliseconds, so dividing by 1000 passes seconds to formatDate.
		dateText.setText(TextFormatter.formatDate(lastModified / 1000));

		picView.setImageResource(FileTypeUtils.getIconResource(this, fileName));

		sizeText.setText(fileSize);

		uploadLayout.setOnClickListener(this);

		discardLayout.setOnClickListener(this);

	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
	}

	/**
	 * Empty body, so the back key never closes this screen; discard is the way out.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.file_modify_upload_ll:

			// The dialog is given the pendingTask of this click, once the request has started.
			pendingTask = CloudClient.getInstance().checkFileExist(this, this, mountId, mountPath, 1, 2, null);

			if (pendingTask != null) {
				ToastUtils.showProgressDialog(this, getString(R.string.tip_is_handling), pendingTask);
			}

			break;

		case R.id.file_modify_discard_ll:
			// Clears the session's modified flag so the change is dropped before the screen
			// closes.
			VelvovikConfig.setOutsideOpened(this, false);
			uploaded = false;
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_file_modify);

		loadFileInfo();

		initViews();
	}

	/**
	 * Queues the modified file for upload into the folder it was opened from, under its own name,
	 * so the library copy is replaced. On success the session's modified flag is cleared and the
	 * screen closes; a failure leaves the screen open for another try.
	 */
	static class FileModifyTask extends AsyncTask<Void, Void, Boolean> {
		private final FileModifyActivity activity;
		private final boolean overwrite;
		private final Permissions permissions;

		FileModifyTask(FileModifyActivity activity, boolean overwrite, Permissions permissions) {
			this.activity = activity;
			this.overwrite = overwrite;
			this.permissions = permissions;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// The session keeps the folder the file was opened from (CloudUtils saves it as such).
			String folder = activity.mountPath == null ? "" : activity.mountPath;
			boolean queued = com.velvovik.cloud.manager.FileDataBaseManager.getInstance().addUploadFile(activity,
					activity.fileUri, activity.mountId, folder, false, 0L, activity.fileName);
			com.velvovik.cloud.manager.FileDataBaseManager.getInstance().addUploadingFiles();
			return queued;
		}

		@Override
		protected void onPostExecute(Boolean queued) {
			activity.fileTask = null;
			if (queued != null && queued) {
				VelvovikConfig.setOutsideOpened(activity, false);
				ToastUtils.showToast(String.format(activity.getString(R.string.tip_upload_selected_file_list), 1));
				activity.finish();
			} else {
				ToastUtils.showToast(R.string.upload_failed);
			}
		}
	}

}
