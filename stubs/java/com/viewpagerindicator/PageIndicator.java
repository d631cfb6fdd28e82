/*
 * Stand-in for PageIndicator of ViewPagerIndicator (com.viewpagerindicator): a view that shows and
 * switches the pages of a ViewPager.
 * Written for this project from its callers; only the members the app uses.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    /** Listener told of the pager's page changes through the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /** Rebuilds the indicator after the pager's adapter changed. */
    void notifyDataSetChanged();
}
