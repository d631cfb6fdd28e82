/*
 * Connects UserPasswordModifyActivity's three password fields to the views with matching ids in a
 * given layout, failing if a view is missing or of the wrong type. unbind nulls the fields and
 * clears mTarget, so a second call throws IllegalStateException.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class UserPasswordModifyActivity_ViewBinding implements Unbinder {
  private UserPasswordModifyActivity mTarget;

  public UserPasswordModifyActivity_ViewBinding(UserPasswordModifyActivity target, View source) {
    this.mTarget = target;

    target.mOldPsw_et = Utils.findRequiredViewAsType(source, R.id.old_password_et, "field 'mOldPsw_et'", EditText.class);
    target.mNewPsw_et = Utils.findRequiredViewAsType(source, R.id.new_password_et, "field 'mNewPsw_et'", EditText.class);
    target.mConfirmPsw_et = Utils.findRequiredViewAsType(source, R.id.confirm_password_et, "field 'mConfirmPsw_et'", EditText.class);
  }

  @Override
  public void unbind() {
    UserPasswordModifyActivity target = this.mTarget;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later unbind hits the check above.
    this.mTarget = null;

    target.mOldPsw_et = null;
    target.mNewPsw_et = null;
    target.mConfirmPsw_et = null;
  }
}
