/*
 * Backs the main tabbed screen: a view pager whose four positions map to the dialog, library,
 * contact list and setting fragments. Through IconPagerAdapter, an icon pager indicator reads a
 * title and an icon resource for each position. The titles and iconIds arrays are read by the same
 * index, and titles alone sets the page count.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    /**
     * Indexed in step with iconIds; its length is the page count.
     */
    private String[] titles;
    /**
     * Read by the indicator through getIconResId, so it needs at least as many entries as titles.
     */
    private int[] iconIds;

    public MainPagerAdapter(FragmentManager fm, String[] titles, int[] iconIds) {
        super(fm);
        this.titles = titles;
        this.iconIds = iconIds;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment;

        switch (index) {
            case 0:
                fragment = new DialogFragment();
                break;
            case 1:
                fragment = new LibraryFragment();
                break;
            case 2:
                fragment = new ContactListFragment();
                break;
            case 3:
                fragment = new SettingFragment();
                break;
            // Reached only when titles has more than four entries; that page gets a bare Fragment.
            default:
                fragment = new Fragment();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getIconResId(int i) {
        return iconIds[i];
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
