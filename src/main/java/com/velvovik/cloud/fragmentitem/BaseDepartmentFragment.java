package com.velvovik.cloud.fragmentitem;

import android.support.v4.app.Fragment;

/**
 * Base of the pages shown in a pager: the main view's tabs, the permission tabs and the library
 * tabs. The host calls onPageVisible and onPageInvisible when the user switches pages, and refresh
 * when a page must reload what it shows. A page made current loads its data (the contacts tab
 * loads no other way); the other hooks do nothing here, and pages override the ones they need.
 */
public abstract class BaseDepartmentFragment extends Fragment {

    /**
     * Whether the page's data is on screen. Pages set it once their first load is shown and clear
     * it to load again; each page uses one of these names for the flag.
     */
    protected boolean dataLoaded;
    protected boolean isLoaded;
    protected boolean loaded;

    /**
     * Loads the page's data; pages that load on their own schedule override it.
     */
    public void loadData() {
    }

    /**
     * Reloads what the page shows.
     */
    public void refresh() {
    }

    /**
     * Called when the page becomes the current page of its pager.
     */
    public void onPageVisible() {
        loadData();
    }

    /**
     * Called when another page of the pager becomes the current one.
     */
    public void onPageInvisible() {
    }
}
