/*
 * Connects UserSecurityActivity's switch, two rows and text view to the views with matching ids in
 * a given layout. Each lookup fails if the view is missing or not of the field's type. unbind
 * nulls all four fields and clears mTarget, so it works once and a second call throws
 * IllegalStateException.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class UserSecurityActivity_ViewBinding implements Unbinder {
  private UserSecurityActivity mTarget;

  public UserSecurityActivity_ViewBinding(UserSecurityActivity target, View source) {
    this.mTarget = target;

    target.mScreenPswBtn = Utils.findRequiredViewAsType(source, R.id.screen_password_btn, "field 'mScreenPswBtn'", SwitchCompat.class);
    target.mChangeScreenPsw_rl = Utils.findRequiredViewAsType(source, R.id.screen_password_change_rl, "field 'mChangeScreenPsw_rl'", RelativeLayout.class);
    target.mDeviceManage_rl = Utils.findRequiredViewAsType(source, R.id.device_manage_rl, "field 'mDeviceManage_rl'", RelativeLayout.class);
    target.mScreenLock_tv = Utils.findRequiredViewAsType(source, R.id.screen_password_change_tv, "field 'mScreenLock_tv'", TextView.class);
  }

  @Override
  public void unbind() {
    UserSecurityActivity target = this.mTarget;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later unbind hits the check above.
    this.mTarget = null;

    target.mScreenPswBtn = null;
    target.mChangeScreenPsw_rl = null;
    target.mDeviceManage_rl = null;
    target.mScreenLock_tv = null;
  }
}
