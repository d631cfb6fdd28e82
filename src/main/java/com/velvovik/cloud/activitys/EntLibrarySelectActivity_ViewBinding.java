/*
 * Binds the seven views that EntLibrarySelectActivity declares with BindView. The constructor
 * copies each view found in source into the matching activity field, and unbind sets them all back
 * to null. Because the target reference is dropped on the first unbind, a second call throws.
 */
package com.velvovik.cloud.activitys;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class EntLibrarySelectActivity_ViewBinding implements Unbinder {
  private EntLibrarySelectActivity target;

  public EntLibrarySelectActivity_ViewBinding(EntLibrarySelectActivity target, View source) {
    this.target = target;

    // The view under this id must be a PinnedHeaderListView, or the lookup throws.
    target.mLv_library = Utils.findRequiredViewAsType(source, R.id.yk_ent_library_select_list, "field 'mLv_library'", PinnedHeaderListView.class);
    target.mTv_normalEmpty = Utils.findRequiredViewAsType(source, R.id.empty, "field 'mTv_normalEmpty'", TextView.class);
    target.mLv_search = Utils.findRequiredViewAsType(source, R.id.yk_ent_library_file_select_search_lv, "field 'mLv_search'", ListView.class);
    target.mTv_searchEmpty = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_text_tv, "field 'mTv_searchEmpty'", TextView.class);
    target.mTv_searchEmptyTip = Utils.findRequiredViewAsType(source, R.id.yk_common_empty_view_tip_tv, "field 'mTv_searchEmptyTip'", TextView.class);
    // The two panels are bound as plain View because the activity only switches their visibility.
    target.mLl_normalView = Utils.findRequiredView(source, R.id.yk_ent_library_select_normal_ll, "field 'mLl_normalView'");
    target.mLl_searchView = Utils.findRequiredView(source, R.id.yk_ent_library_file_select_search_ll, "field 'mLl_searchView'");
  }

  @Override
  public void unbind() {
    EntLibrarySelectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLv_library = null;
    target.mTv_normalEmpty = null;
    target.mLv_search = null;
    target.mTv_searchEmpty = null;
    target.mTv_searchEmptyTip = null;
    target.mLl_normalView = null;
    target.mLl_searchView = null;
  }
}
