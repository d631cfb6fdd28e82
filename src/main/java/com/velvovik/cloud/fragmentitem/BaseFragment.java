package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;

/**
 * Base of the contact and message pages. A page loads its data lazily: lazyLoad runs once the
 * page is both created and shown to the user, which for a pager page is when it is selected and
 * for a plain fragment is when its activity is created. isDataLoaded is set by the page once its
 * data is shown, and reload clears it so the next lazyLoad reads the data again.
 */
public abstract class BaseFragment extends BaseDepartmentFragment {

    /**
     * Set by the page once its data is on screen; lazyLoad implementations skip the load while it
     * is true.
     */
    protected boolean isDataLoaded;

    /**
     * True between onActivityCreated and onDestroyView, so lazyLoad is not run on a page whose
     * views do not exist yet.
     */
    private boolean viewReady;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewReady = true;
        if (getUserVisibleHint()) {
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewReady) {
            lazyLoad();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    /**
     * Loads the page's data when it is not loaded yet.
     */
    public void lazyLoad() {
    }

    /**
     * Forgets the loaded data and loads it again.
     */
    public void reload() {
        isDataLoaded = false;
        lazyLoad();
    }

    @Override
    public void refresh() {
        reload();
    }
}
