/*
 * Supplies a fixed four-page pager for the home screen, building a new fragment for each position
 * when the pager requests it; no page titles are given.
 */
package com.velvovik.cloud.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.fragmentitem.ActivityLogFragment;
import com.velvovik.cloud.fragmentitem.LeaderFirstFragment;
import com.velvovik.cloud.fragmentitem.LeaderFourthFragment;
import com.velvovik.cloud.fragmentitem.LeaderSecondFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {
	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		switch (index) {
		case 0:
			fragment = new LeaderFirstFragment();
			break;
		case 1:
			fragment = new LeaderSecondFragment();
			break;
		case 2:
			fragment = new ActivityLogFragment();
			break;
		case 3:
			fragment = new LeaderFourthFragment();
			break;
		default:
			fragment = new Fragment();
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Fixed at four to match cases 0 to 3 in getItem; positions outside that range would only
		// get a bare Fragment.
		return 4;
	}
}
