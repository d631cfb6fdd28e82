/*
 * Fills the six switch fields of a SystemSettingActivity from a view tree and clears them again on
 * unbind.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class SystemSettingActivity_ViewBinding implements Unbinder {
  private SystemSettingActivity target;

  /**
   * findRequiredViewAsType throws when an id is missing or of the wrong type, so the layout must
   * hold all six switches; the quoted field names only feed that error message.
   */
  public SystemSettingActivity_ViewBinding(SystemSettingActivity target, View source) {
    this.target = target;

    target.mSB_PushMsg = Utils.findRequiredViewAsType(source, R.id.system_setting_push_msg_sb, "field 'mSB_PushMsg'", SwitchCompat.class);
    target.mSB_Thumbnails = Utils.findRequiredViewAsType(source, R.id.system_setting_wifi_thumbnails_sb, "field 'mSB_Thumbnails'", SwitchCompat.class);
    target.mSB_OriginalPic = Utils.findRequiredViewAsType(source, R.id.system_setting_upload_pic_sb, "field 'mSB_OriginalPic'", SwitchCompat.class);
    target.mSB_MultilineFileName = Utils.findRequiredViewAsType(source, R.id.setting_multiline_filename_sb_btn, "field 'mSB_MultilineFileName'", SwitchCompat.class);
    target.mSB_FullScreenPreview = Utils.findRequiredViewAsType(source, R.id.setting_full_screen_preview_sb_btn, "field 'mSB_FullScreenPreview'", SwitchCompat.class);
    target.mSB_VerticalPreview = Utils.findRequiredViewAsType(source, R.id.setting_vertical_preview_sb_btn, "field 'mSB_VerticalPreview'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    SystemSettingActivity target = this.target;
    // target is nulled first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSB_PushMsg = null;
    target.mSB_Thumbnails = null;
    target.mSB_OriginalPic = null;
    target.mSB_MultilineFileName = null;
    target.mSB_FullScreenPreview = null;
    target.mSB_VerticalPreview = null;
  }
}
