/*
 * Supplies a view pager with three tab fragments: a file list, a company contact list and a member
 * contact list. getItem builds each fragment when the pager asks for it and hands it the check
 * mode and enterprise id given to the constructor. Page titles and the page count both come from
 * the titles array, so it should hold one title per tab in that order.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.ContactCompanyFragment;
import com.velvovik.cloud.fragmentitem.ContactMemberFragment;
import com.velvovik.cloud.fragmentitem.FileListFragment;

/**
 * Tabs for files, companies and members. All three get the same check mode and enterprise id.
 */
public class DetailPagerAdapter extends FragmentPagerAdapter {
	private String[] titles;
	private int checkMode = 0;
	private int entId;

	public DetailPagerAdapter(FragmentManager fm, String[] titles, int checkMode, int entId) {
		super(fm);
		this.titles = titles;
		this.checkMode = checkMode;
		this.entId = entId;
	}

	@Override
	public Fragment getItem(int index) {
		// Each case builds a new fragment and calls its setter right away, before the pager
		// attaches it, so the mode and id are in place when the fragment starts.
		Fragment fragment = null;
		switch (index) {
		case 0:
			fragment = new FileListFragment();
			((FileListFragment) fragment).setSelectType(checkMode, entId);
			break;
		case 1:
			fragment = new ContactCompanyFragment();
			((ContactCompanyFragment) fragment).setMode(checkMode, entId);
			break;
		case 2:
			fragment = new ContactMemberFragment();
			((ContactMemberFragment) fragment).setMode(checkMode, entId);
			break;
		// When titles has more than three entries, positions past 2 get a bare Fragment with no
		// content.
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
