/*
 * Shows the signed-in account's name, mail, avatar and app version, and lets the user change the
 * avatar, check for updates, open settings or log out. Changing the avatar is a chain of activity
 * results: a camera result (request 1) or a picked image (request 3) leads to startCrop, which
 * launches a crop app with request 2. The request 2 result is a bitmap that is PNG-encoded and
 * handed to AccountManager for upload. The fields cropUri and cropFromCamera carry state between
 * these steps, and the upload task is kept so that onDestroy can cancel it.
 */
package com.velvovik.cloud;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.views.LoadingAvatarView;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.DialogBuilder;
import com.velvovik.library.data.AccountInfoData;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Image the crop app reads. Request 3 sets it from the picked image, but request 1 does not
	 * set it, so it must already point at the camera's output; request 2 deletes the file at its
	 * path when cropFromCamera is set.
	 */
	Uri cropUri;
	/**
	 * True only when cropUri is the camera's temporary file; set by requests 1 and 3 and read by
	 * request 2 to decide on deleting that file.
	 */
	private boolean cropFromCamera;
	LoadingAvatarView avatarView;
	/**
	 * Last upload started; kept so that onDestroy can cancel it.
	 */
	private AsyncTask uploadTask;
	private TextView nameView;
	private TextView mailView;
	private TextView versionView;

	/**
	 * The items come from an array resource, and AvatarSourceListener handles the user's choice.
	 */
	public void showAvatarChooser(){
		DialogBuilder dlg = DialogBuilder.create(this);
		dlg.setTitle(getString(R.string.upload_avatar_change_avatar));
		dlg.setItems(R.array.upload_avatar_select_images);
		dlg.setOnItemClickListener(new AvatarSourceListener(this));
		dlg.build().show();
	}

	private void initViews(){
		avatarView = (LoadingAvatarView) findViewById(R.id.user_head_iv);
		nameView = (TextView) findViewById(R.id.user_name_tv);
		mailView = (TextView) findViewById(R.id.user_mail_tv);
		versionView = (TextView) findViewById(R.id.setting_version_tv);
		f().a(new ColorDrawable(getResources().getColor(R.color.user_center_user_info_bg)));
		setTitle(getString(R.string.title_user_center));
		// With no account info the name, mail and avatar keep their layout defaults, but the
		// version text and the click listeners are still set.
		AccountInfoData accountInfo = AccountManager.getInstance().getAccountInfo();
		if (accountInfo != null) {
			nameView.setText(accountInfo.getMemberName());
			mailView.setText(accountInfo.getEmail());
			avatarView.setAvatarUrl(accountInfo.getPhotourl());
		}
		versionView.setText(NetUtils.getVersionName(this));
		avatarView.setOnClickListener(this);
		findViewById(R.id.setting_sys_setting_ll).setOnClickListener(this);
		findViewById(R.id.setting_check_newvesion_ll).setOnClickListener(this);
		findViewById(R.id.setting_logout_btn).setOnClickListener(this);
		findViewById(R.id.user_center_title_bar_home).setOnClickListener(this);

	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes: 1 is the camera result, 3 is a picked image and 2 is the crop app's
		// result started by startCrop. Results other than RESULT_OK are ignored.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				cropFromCamera = true;
				startCrop();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// The bitmap is read from the "data" extra because startCrop asks for
					// "return-data".
					Bitmap photo = extras.getParcelable("data");
					if (photo != null) {
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 100 has no effect on the output.
						photo.compress(Bitmap.CompressFormat.PNG, 100, output);
						ByteArrayInputStream bitmap_bni = new ByteArrayInputStream(output.toByteArray());
						uploadTask = AccountManager.getInstance().uploadAvatar(new AvatarUploadListener(this, photo), this, bitmap_bni);
					}
				}

				// Runs even when no bitmap came back; only the camera's temporary file is
				// removed, never an image the user picked.
				if (cropFromCamera) {
					File tempFile = new File(cropUri.getPath());
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}

			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				cropUri = data.getData();
				cropFromCamera = false;
				startCrop();
			}
			break;
		}

	}

	private void startCrop(){
		List<CropAppInfo> list = new ArrayList<CropAppInfo>();
		List<ResolveInfo> apps;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		apps = getPackageManager().queryIntentActivities(intent, 0);
		int size = apps.size();
		if (size == 0) {
			ToastUtils.showToast(R.string.upload_avartar_cant_find_any_crop_app);
		} else {
			// The data Uri is set only after the query, so apps are matched by MIME type alone.
			// The extras ask for a 200 x 200 square image returned as a bitmap.
			intent.setData(cropUri);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			if (size == 1) {
				// The intent is copied so that setting the component leaves the shared template
				// unchanged; each list item below also gets its own copy.
				Intent i = new Intent(intent);
				ResolveInfo res = apps.get(0);
				i.setComponent(
						new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				startActivityForResult(i, 2);
			} else {
				for (ResolveInfo res : apps) {
					final CropAppInfo item = new CropAppInfo(this);
					item.label = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					item.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					item.intent = new Intent(intent);
					item.intent.setComponent(
							new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					list.add(item);
				}

				CropAppAdapter adapter = new CropAppAdapter(this, this, list);

				DialogBuilder builder = DialogBuilder.create(this);
				builder.setTitle(getString(R.string.upload_avartar_select_crop_tools));
				builder.setAdapter(adapter);
				builder.setOnItemClickListener(new CropAppSelectListener(this, list));
				builder.build().show();
			}
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_layout);
		initViews();
		// Until something else sets a result, the caller receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}


	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the upload's thread if it is still running when the screen
		// goes away.
		if (uploadTask != null) {
			uploadTask.cancel(true);
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_head_iv:
			showAvatarChooser();
			break;
		case R.id.user_center_title_bar_home:
			finish();
			break;
		case R.id.setting_logout_btn:
			ToastUtils.logout(UserCenterActivity.this);
			break;
		case R.id.setting_check_newvesion_ll:
			// Update data already held by the application is shown at once; otherwise a toast
			// appears while UpdateCheckTask fetches it.
			if (GKApplication.getInstance().getUpdateData() != null) {
				NetUtils.showUpdateDialog(UserCenterActivity.this, GKApplication.getInstance().getUpdateData());
			} else {
				ToastUtils.showToast(R.string.checking);
				new UpdateCheckTask(this).execute();
			}

			break;
		case R.id.setting_sys_setting_ll:
			NetUtils.startActivity(UserCenterActivity.this, SettingActivity.class);
			break;
		default:
			break;
		}

	}

}
