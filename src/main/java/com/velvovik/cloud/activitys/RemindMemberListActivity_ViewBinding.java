/*
 * Binds each view field of RemindMemberListActivity to the view with the matching id under a
 * source view, and clears them all again on unbind. The constructor looks up every id through
 * Utils.findRequiredView or findRequiredViewAsType. Either lookup fails when the view is missing
 * or has the wrong type, and names the field in its message. After construction, unbind may be
 * called once; it drops the target reference first.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class RemindMemberListActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity only until unbind. Null afterwards marks the bindings as cleared.
   */
  private RemindMemberListActivity target;

  public RemindMemberListActivity_ViewBinding(RemindMemberListActivity target, View source) {
    this.target = target;

    target.mLv_Members = Utils.findRequiredViewAsType(source, R.id.list, "field 'mLv_Members'", ListView.class);
    target.mTv_normalEmpty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
    target.mTv_searchEmpty = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
    target.mTv_searchEmptyTip = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
    // Uses plain findRequiredView because the field is declared as View, so no narrower type is
    // checked.
    target.mLl_normalView = Utils.findRequiredView(source, R.id.yk_member_remind_normal_ll, "field 'mLl_normalView'");
    target.mLl_searchView = Utils.findRequiredView(source, R.id.yk_member_remind_search_ll, "field 'mLl_searchView'");
    target.mLv_search = Utils.findRequiredViewAsType(source, R.id.yk_member_remind_search_lv, "field 'mLv_search'", ListView.class);
    target.mLl_containerView = Utils.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_containerView'", LinearLayout.class);
    target.mLl_checkAllItem = Utils.findRequiredViewAsType(source, R.id.remind_all_member_ll, "field 'mLl_checkAllItem'", LinearLayout.class);
    target.mNetworkEmptyView = Utils.findRequiredView(source, R.id.yk_internet_empty_view_rl, "field 'mNetworkEmptyView'");
  }

  @Override
  public void unbind() {
    RemindMemberListActivity target = this.target;
    // A second unbind call throws here rather than nulling fields that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on, any activity code that reads these fields will see null.
    target.mLv_Members = null;
    target.mTv_normalEmpty = null;
    target.mTv_searchEmpty = null;
    target.mTv_searchEmptyTip = null;
    target.mLl_normalView = null;
    target.mLl_searchView = null;
    target.mLv_search = null;
    target.mLl_containerView = null;
    target.mLl_checkAllItem = null;
    target.mNetworkEmptyView = null;
  }
}
