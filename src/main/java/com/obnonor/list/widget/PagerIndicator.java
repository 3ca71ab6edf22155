package com.obnonor.list.widget;

/**
 * Interface defining the most basic role of a PagerIndicator. The user can
 * choose to implement an indicator that does not use a PagerTitleStrip like
 * implementation.
 * <p>
 * For a more advanced implementations, see {@link ViewPagerIndicator}.
 * 
 * @see ViewPagerIndicator
 */
public interface PagerIndicator {

    /**
     * Indicate the currently selected position to the indicator.
     * 
     * @param position     position index of the first page currently being
     *                     displayed. Page position+1 will be visible if 
     *                     positionOffset is nonzero.
     * @param positionOffset value from [0, 1) indicating the offset from the
     *                     page at position.
     */
    void indicateCurrentPage(int position, float positionOffset);
 
}
