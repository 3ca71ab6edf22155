package com.obnonor.list.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Interface that defines the behaviors of a PagerIndicator that could listen
 * to the ViewPager.
 */
public interface ViewPagerIndicator extends PagerIndicator {
  
    /**
     * Notify the indicator that the dataset in the adapter has been changed
     * @param adapter the adapter container
     */
    void notifyDataSetChanged(PagerAdapter adapter);

    /**
     * Set the ViewPager that this indicator should listen to.
     * @param viewPager the viewPager to listen
     */
    void setViewPager(ViewPager viewPager);    

}
