/*
 * Lets list adapters pause an ImageLoader while their list is dragged or flung, and resume it once
 * scrolling stops. A subclass calls bindScrollListener, which stores the loader and installs the
 * shared scroll listener, replacing any listener already on the list.
 */
package com.velvovik.cloud.adapter;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.image.NetworkUtils;

public abstract class ScrollLoadAdapter extends BaseAdapter {

    private ImageLoader imageLoader;

    protected void bindScrollListener(AbsListView listView, ImageLoader loader) {
        imageLoader = loader;
        listView.setOnScrollListener(scrollListener);
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle always resumes loading. Touch scrolling and flinging pause it only when
            // NetworkUtils.shouldPauseOnScroll agrees; otherwise loading goes on during scrolling.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    imageLoader.setPaused(false);
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    if (NetworkUtils.shouldPauseOnScroll()) {
                        imageLoader.setPaused(true);
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    };
}
