/*
 * Lets the user pick members or groups for a file passed in the intent, using two pager tabs. The
 * title, search hint and search target all follow the current tab. Selecting a page retitles the
 * screen, refreshes that page's fragment and rebuilds the menu, so the search view shows the right
 * hint. Typed queries go to the current fragment if it can search. Opening search hides the tab
 * strip and locks horizontal swiping.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.FilePagerAdapter;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.fragmentitem.BaseDepartmentFragment;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.interfaces.SearchCapable;
import com.viewpagerindicator.TabPageTextIndicator;

public class PermissionSelectActivity extends ToolbarActivity implements ViewPager.OnPageChangeListener,SearchView.OnQueryTextListener {

    private CustomViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The spinner request and the theme come before super.onCreate, so they apply when the
        // window and views are built.
        requestProgressSpinner();
        setTheme(R.style.StyledIndicators);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_member_select);

        setupPager();
    }

    private void setupPager() {
        // The file passed by the caller goes straight to the adapter, which builds the tab
        // fragments from it.
        FileItem2 fileItem2 = getIntent().getParcelableExtra("filedata");

        String[] titles = getResources().getStringArray(R.array.member_page_tab_items);
        FilePagerAdapter adapter = new FilePagerAdapter(getSupportFragmentManager(), titles,fileItem2);

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps pages up to two away from the current one alive, so switching tabs does not
        // recreate fragments.
        viewPager.setOffscreenPageLimit(2);

        TabPageTextIndicator indicatorText = (TabPageTextIndicator) findViewById(R.id.indicator_top_text);
        indicatorText.setViewPager(viewPager);
        // The page listener is set through the indicator, which is tied to the pager.
        indicatorText.setOnPageChangeListener(this);

        // Runs after viewPager is assigned, so the title matches the initial tab.
        refreshTitle();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int i) {
        refreshTitle();

        if (viewPager == null) {
            return;
        }

        Fragment fragment = getCurrentFragment(viewPager.getCurrentItem());

        if (fragment != null) {
            ((BaseDepartmentFragment) fragment).refresh();
            // Re-runs onCreateOptionsMenu so the search hint matches the new tab.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_permission_member_select, menu);

        // Tab 0 gets the members hint; every other index gets the groups hint.
        int res = getCurrentTabIndex() == 0 ? R.string.yk_library_search_members_hint : R.string.yk_library_search_groups_hint;
        setupSearchView(menu.findItem(R.id.btn_permission_member_select_search), menu, getString(res), this, null);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Indexes other than 0 and 1 leave the title unchanged.
     */
    private void setTitleForTab(int index) {

        if (index == 0) {
            setTitle (R.string.file_member_select_title);
        } else if (index == 1) {
            setTitle (R.string.file_group_select_title);
        }
    }

    private void refreshTitle() {

        if (viewPager != null) {
            setTitleForTab(viewPager.getCurrentItem ());
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    private int getCurrentTabIndex() {
        int currentTabIndex = 0;
        if (viewPager != null) {
            currentTabIndex = viewPager.getCurrentItem();
        }

        return currentTabIndex;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Searches on every keystroke; fragments that are not SearchCapable ignore queries.
        Fragment fragment = getCurrentFragment(viewPager.getCurrentItem());
        if (fragment != null && fragment instanceof SearchCapable) {
            ((SearchCapable) fragment).search(newText);
        }

        return false;
    }

    @Override
    protected void onSearchToggled(boolean visible) {
        // When visible is true, the tab strip is hidden and swiping is off, so search stays on
        // one tab. When false, both come back and the current fragment's search is reset.
        findViewById(R.id.indicator_top_text).setVisibility(visible ? View.GONE : View.VISIBLE);
        viewPager.setHorizontalScrollEnable(!visible);
        if (!visible) {
            Fragment fragment = getCurrentFragment(viewPager.getCurrentItem());
            if (fragment != null&&fragment instanceof SearchCapable) {
                ((SearchCapable) fragment).resetSearch();
            }

        }
    }
}
