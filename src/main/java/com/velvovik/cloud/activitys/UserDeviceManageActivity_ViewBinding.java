/*
 * Connects UserDeviceManageActivity's three annotated fields to the views with matching ids in a
 * given layout, and clears them again. Each lookup casts the view to the field's type and fails if
 * the view is missing or of another type. unbind nulls the fields and can run only once.
 */
package com.velvovik.cloud.activitys;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class UserDeviceManageActivity_ViewBinding implements Unbinder {
  private UserDeviceManageActivity mTarget;

  public UserDeviceManageActivity_ViewBinding(UserDeviceManageActivity target, View source) {
    this.mTarget = target;

    target.mProhibitDeviceBtn = Utils.findRequiredViewAsType(source, R.id.prohibit_new_device_btn, "field 'mProhibitDeviceBtn'", SwitchCompat.class);
    target.mDeviceList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mDeviceList'", ListView.class);
    target.mTV_empty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTV_empty'", TextView.class);
  }

  @Override
  public void unbind() {
    UserDeviceManageActivity target = this.mTarget;
    // mTarget is nulled right after this check, which is what makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.mTarget = null;

    target.mProhibitDeviceBtn = null;
    target.mDeviceList = null;
    target.mTV_empty = null;
  }
}
