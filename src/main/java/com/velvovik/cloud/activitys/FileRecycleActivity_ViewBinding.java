/*
 * Looks up the activity's list view and swipe-refresh layout in the inflated layout by id and
 * assigns them to its fields, failing when either is missing or of another type. Unbinding nulls
 * both fields and the target, so a second unbind throws.
 */
package com.velvovik.cloud.activitys;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;

public class FileRecycleActivity_ViewBinding implements Unbinder {
  private FileRecycleActivity target;

  public FileRecycleActivity_ViewBinding(FileRecycleActivity target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lib_recycle_lv, "field 'mListView'", ListView.class);
    target.mSwipeRefresh = Utils.findRequiredViewAsType(source, R.id.lib_recycle_refresh_ll, "field 'mSwipeRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    FileRecycleActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mSwipeRefresh = null;
  }
}
