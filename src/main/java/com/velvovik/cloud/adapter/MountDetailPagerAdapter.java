/*
 * Builds a two-page pager for one mounted library: a member page and a department page. Each page
 * is set up with the library's enterprise id and mount id, and the titles array sets both the
 * labels and the page count.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.fragmentitem.DepartmentFragment;
import com.velvovik.cloud.fragmentitem.MemberFragment;

public class MountDetailPagerAdapter extends FragmentPagerAdapter {
    private String[] titles;
    private LibraryMember mount;

    public MountDetailPagerAdapter(FragmentManager fm, String[] titles, LibraryMember mount) {
        super(fm);
        this.titles = titles;
        this.mount = mount;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment fragment = null;
        switch (index) {
            case 0:
                // The third argument to setLibrary is always 0 for this pager.
                fragment = new MemberFragment();
                ((MemberFragment) fragment).setLibrary(mount.getEntId(), mount.getMountId(), 0);
                break;
            case 1:
                fragment = new DepartmentFragment();
                ((DepartmentFragment) fragment).setEntAndMount(mount.getEntId(), mount.getMountId());
                break;
            // Only reached when titles has more than two entries; that page gets a bare Fragment.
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
    public int getCount() {
        return titles.length;
    }
}
