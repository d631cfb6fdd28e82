/*
 * Sets the nine bound view fields of a MemberFragment by looking up their ids in the given root
 * view, and sets them to null again on unbind.
 */
package com.velvovik.cloud.fragmentitem;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class MemberFragment_ViewBinding implements Unbinder {
  private MemberFragment target;

  /**
   * Each lookup is required, so a layout that lacks one of these ids fails at once with the field
   * name in the message, and the typed lookups also check the view class.
   */
  public MemberFragment_ViewBinding(MemberFragment target, View source) {
    this.target = target;

    target.mTv_normalEmpty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
    target.mLv_Members = Utils.findRequiredViewAsType(source, R.id.yk_library_member_normal_lv, "field 'mLv_Members'", ListView.class);
    target.mTv_searchEmpty = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
    target.mTv_searchEmptyTip = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
    target.mLl_normalView = Utils.findRequiredView(source, R.id.yk_library_member_normal_ll, "field 'mLl_normalView'");
    target.mLl_searchView = Utils.findRequiredView(source, R.id.yk_library_member_search_ll, "field 'mLl_searchView'");
    target.mLv_search = Utils.findRequiredViewAsType(source, R.id.yk_library_member_search_lv, "field 'mLv_search'", ListView.class);
    target.mNormalEmptyView = Utils.findRequiredView(source, R.id.yk_library_member_normal_empty_view_rl, "field 'mNormalEmptyView'");
    target.mSearchEmptyView = Utils.findRequiredView(source, R.id.yk_common_empty_view_rl, "field 'mSearchEmptyView'");
  }

  @Override
  public void unbind() {
    MemberFragment target = this.target;
    // Unbinding works once; the target is cleared next, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, the fragment's view fields read null.
    target.mTv_normalEmpty = null;
    target.mLv_Members = null;
    target.mTv_searchEmpty = null;
    target.mTv_searchEmptyTip = null;
    target.mLl_normalView = null;
    target.mLl_searchView = null;
    target.mLv_search = null;
    target.mNormalEmptyView = null;
    target.mSearchEmptyView = null;
  }
}
