/*
 * Supplies a fixed number of single-camera page fragments to a pager, one per position, each
 * titled by its one-based number.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;

public class SingleIPCamPagerAdapter extends FragmentStatePagerAdapter {
	
	private int NUM_ITEMS;
	/**
	 * Fragments are cached by position, so getItem hands back the same fragment each time a
	 * position is asked for instead of creating another.
	 */
	private HashMap<Integer, SingleIPCamPageFragment> mDatabase = new HashMap<Integer, SingleIPCamPageFragment>(); 

	public SingleIPCamPagerAdapter(FragmentManager fm, int page) {
		super(fm);
		NUM_ITEMS = page;
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public Fragment getItem(int position) {
	    SingleIPCamPageFragment mCurrentFragment = mDatabase.get(position);
        if (mCurrentFragment == null) {
            mCurrentFragment = SingleIPCamPageFragment.create(position);
            mDatabase.put(position, mCurrentFragment);
        }
        return mCurrentFragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager that every item has changed, so a data-set change removes
		// and re-instantiates all pages.
		return POSITION_NONE;
	}

	@Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is titled "# 1".
        return "# " + (position + 1);
    }

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
	
}
