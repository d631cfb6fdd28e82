/*
 * Connects each @BindView field of ContactLibraryMemberSelectActivity to its view in the given
 * source view, then clears those same fields in unbind. The constructor has to run before the
 * activity touches any bound field.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class ContactLibraryMemberSelectActivity_ViewBinding implements Unbinder {
  private ContactLibraryMemberSelectActivity target;

  public ContactLibraryMemberSelectActivity_ViewBinding(ContactLibraryMemberSelectActivity target,
      View source) {
    this.target = target;

    // The "required" lookup fails for a missing id or wrong view type, and the quoted field name
    // identifies which binding it was.
    target.mLv_Members = Utils.findRequiredViewAsType(source, R.id.list, "field 'mLv_Members'", ListView.class);
    target.mTv_normalEmpty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
    target.mTv_searchEmpty = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
    target.mTv_searchEmptyTip = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
    target.mNetworkEmptyView = Utils.findRequiredView(source, R.id.yk_internet_empty_view_rl, "field 'mNetworkEmptyView'");
    target.mLl_normalView = Utils.findRequiredView(source, R.id.yk_contact_library_member_select_normal_ll, "field 'mLl_normalView'");
    target.mLl_searchView = Utils.findRequiredView(source, R.id.yk_contact_library_member_select_search_ll, "field 'mLl_searchView'");
    target.mLv_search = Utils.findRequiredViewAsType(source, R.id.yk_contact_library_member_select_search_lv, "field 'mLv_search'", ListView.class);
    target.mLl_containerView = Utils.findRequiredViewAsType(source, R.id.select_container_ll, "field 'mLl_containerView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ContactLibraryMemberSelectActivity target = this.target;
    // A second unbind is rejected, because target is set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer holds the
    // activity.
    this.target = null;

    target.mLv_Members = null;
    target.mTv_normalEmpty = null;
    target.mTv_searchEmpty = null;
    target.mTv_searchEmptyTip = null;
    target.mNetworkEmptyView = null;
    target.mLl_normalView = null;
    target.mLl_searchView = null;
    target.mLv_search = null;
    target.mLl_containerView = null;
  }
}
