/*
 * Stand-in for IconPagerAdapter of ViewPagerIndicator (com.viewpagerindicator): a pager adapter
 * that also gives each page's tab icon.
 * Written for this project from its callers; only the members the app uses.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {

    /** Drawable resource of the tab icon of the page at index. */
    int getIconResId(int index);

    int getCount();
}
