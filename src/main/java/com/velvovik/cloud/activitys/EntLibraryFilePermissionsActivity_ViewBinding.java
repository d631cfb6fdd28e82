/*
 * Binds the views of EntLibraryFilePermissionsActivity. The constructor looks up fifteen views in
 * the given source view by resource id and stores each one directly in the matching activity
 * field. unbind later sets those same fields back to null. The only state kept is the activity
 * reference, so binding must happen before any field is used, and unbind may run only once.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

import io.github.rockerhieu.emojicon.EmojiconEditText;

public class EntLibraryFilePermissionsActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; when it is null the bindings have already been
   * released, which is how a second unbind call is detected.
   */
  private EntLibraryFilePermissionsActivity target;

  public EntLibraryFilePermissionsActivity_ViewBinding(
      EntLibraryFilePermissionsActivity target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing from source or the view is not of the requested
    // type; the quoted field text is used only in that error message.
    target.mFilePic_iv = Utils.findRequiredViewAsType(source, R.id.file_item_pic, "field 'mFilePic_iv'", ImageView.class);
    target.mFileName_tv = Utils.findRequiredViewAsType(source, R.id.file_item_name, "field 'mFileName_tv'", TextView.class);
    target.mFileSize_tv = Utils.findRequiredViewAsType(source, R.id.file_item_size, "field 'mFileSize_tv'", TextView.class);
    // Rows and containers like this one are bound as plain View, so they are only checked for
    // existence, with no type cast.
    target.mUpload_ll = Utils.findRequiredView(source, R.id.upload_permission_ll, "field 'mUpload_ll'");
    target.mPreviewSwitchButton = Utils.findRequiredViewAsType(source, R.id.btn_preview_permission, "field 'mPreviewSwitchButton'", SwitchCompat.class);
    target.mDownloadSwitchButton = Utils.findRequiredViewAsType(source, R.id.btn_download_permission, "field 'mDownloadSwitchButton'", SwitchCompat.class);
    target.mUploadSwitchButton = Utils.findRequiredViewAsType(source, R.id.btn_upload_permission, "field 'mUploadSwitchButton'", SwitchCompat.class);
    target.mPostscript_et = Utils.findRequiredViewAsType(source, R.id.yk_send_file_postscript_et, "field 'mPostscript_et'", EmojiconEditText.class);
    target.mPostscriptNumber_tv = Utils.findRequiredViewAsType(source, R.id.yk_send_file_postscript_number_tv, "field 'mPostscriptNumber_tv'", TextView.class);
    target.mFilePostscrip_ll = Utils.findRequiredView(source, R.id.yk_send_file_postscript_ll, "field 'mFilePostscrip_ll'");
    target.mTv_expiredDaysHint = Utils.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_days_hint_tv, "field 'mTv_expiredDaysHint'", TextView.class);
    target.mRl_expiredDays = Utils.findRequiredView(source, R.id.yk_file_permissions_expired_days_rl, "field 'mRl_expiredDays'");
    target.mTv_expiredDateHint = Utils.findRequiredViewAsType(source, R.id.yk_file_permissions_expired_date_hint_tv, "field 'mTv_expiredDateHint'", TextView.class);
    target.mRl_expiredDate = Utils.findRequiredView(source, R.id.yk_file_permissions_expired_date_rl, "field 'mRl_expiredDate'");
    target.mLl_expiredSetting = Utils.findRequiredView(source, R.id.yk_file_permissions_expired_setting_ll, "field 'mLl_expiredSetting'");
  }

  @Override
  public void unbind() {
    EntLibraryFilePermissionsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so a repeated unbind throws.
    // Afterwards every view field of the activity is null and must not be touched.
    this.target = null;

    target.mFilePic_iv = null;
    target.mFileName_tv = null;
    target.mFileSize_tv = null;
    target.mUpload_ll = null;
    target.mPreviewSwitchButton = null;
    target.mDownloadSwitchButton = null;
    target.mUploadSwitchButton = null;
    target.mPostscript_et = null;
    target.mPostscriptNumber_tv = null;
    target.mFilePostscrip_ll = null;
    target.mTv_expiredDaysHint = null;
    target.mRl_expiredDays = null;
    target.mTv_expiredDateHint = null;
    target.mRl_expiredDate = null;
    target.mLl_expiredSetting = null;
  }
}
