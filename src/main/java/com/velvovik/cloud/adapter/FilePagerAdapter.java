/*
 * Builds a two-page pager for one file item: a permission member page and a department page. Every
 * page gets the same file item in its arguments, and the titles array sets both the page labels
 * and the page count.
 */
package com.velvovik.cloud.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.fragmentitem.DepartmentFragment2;
import com.velvovik.cloud.fragmentitem.PermissionMemberFragment;

public class FilePagerAdapter extends FragmentPagerAdapter {
	private String[] titles;
	private FileItem2 fileData;

	public FilePagerAdapter(FragmentManager fm, String[] titles, FileItem2 fileData) {
		super(fm);
		this.titles = titles;
		this.fileData = fileData;
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		switch (index) {
		case 0:
			fragment = new PermissionMemberFragment();
			break;
		case 1:
			fragment = new DepartmentFragment2();
			break;
		default:
			fragment = new Fragment();
			break;
		}
		// Arguments are set on every fragment, including the bare fallback, so each page gets the
		// file item under the key "filedata" before it is attached.
		Bundle args = new Bundle();
		args.putParcelable("filedata", fileData);
		fragment.setArguments(args);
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
