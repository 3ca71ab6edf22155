/*
 * Supplies one QuadIPCamPageFragment per page of a camera-grid pager, with a page count that
 * refreshFragment can change at runtime.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashMap;

public class QuadIPCamPagerAdapter extends FragmentStatePagerAdapter {
	private int NUM_ITEMS;
	/**
	 * Caches fragments by position, so getItem returns the same instance for a page it has already
	 * made.
	 */
	private HashMap<Integer, QuadIPCamPageFragment> mDatabase = new HashMap<>();

	public QuadIPCamPagerAdapter(FragmentManager fm, int page) {
		super(fm);
		NUM_ITEMS = page;
	}

	// Returns total number of pages
	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	// Returns the fragment to display for that page
	@Override
	public Fragment getItem(int position) {
		QuadIPCamPageFragment fragment = mDatabase.get(position);
		if (fragment == null) {
			fragment = QuadIPCamPageFragment.create(position);
			mDatabase.put(position, fragment);
		}
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
		// refreshFragment's new count reaches all pages.
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are 1-based: position 0 shows "# 1".
		return "# " + (position + 1);
	}

	public void refreshFragment(int page) {
		NUM_ITEMS = page;
		notifyDataSetChanged();
	}
}
