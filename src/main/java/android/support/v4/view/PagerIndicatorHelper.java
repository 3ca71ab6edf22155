package android.support.v4.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

import com.obnonor.list.widget.ViewPagerIndicator;

/**
 * A helper for a {@link ViewPagerIndicator}. This class encapsulates the work of listening for
 * swipe events and coordinating the necessary redraw requests.
 *
 * In some cases it is necessary to create an indicator for a ViewPager that is in a
 * different layout resource. You can declare which ViewPager an indicator should track using
 * {@link android.R.attr#labelFor}. The AttributeSet of the indicator view may be passed to
 * {@link #onCreateIndicatorView(View, Context, AttributeSet)}. If the labelFor attribute is
 * present, this Helper looks up that ViewPager in the root view on attachment to its window.
 * If labelFor is not present the Helper will use its view's parent if that is a ViewPager.
 **/
public class PagerIndicatorHelper {
	@SuppressLint("InlinedApi")
	private static final int[] ATTRS = new int[] {
		android.R.attr.labelFor};
	private final PageListener mPageListener;
	private ViewPagerIndicator mIndicator;
	private ViewPager mViewPager;
	private int mViewPagerId = 0;

	/**
	 * A {@link android.support.v4.view.ViewPager.Decor} that also indicates it can
	 * be auto-added as a decoration when inflated within a ViewPager.
	 */
	public interface PagerDecor extends ViewPager.Decor {
	}

	/**
	 * Create a new helper. By default the helper does not have an indicator;
	 * you must specify one using {@link #setPageIndicator(ViewPagerIndicator)}.
	 */
	public PagerIndicatorHelper() {
		mPageListener = new PageListener();
	}

	/**
	 * Create a new helper associated with the specified indicator.
	 */
	public PagerIndicatorHelper(ViewPagerIndicator pageIndicator) {
		mIndicator = pageIndicator;
		mPageListener = new PageListener();
	}

	/**
	 * Sets the page indicator that this helper works with.
	 */
	public void setPageIndicator(ViewPagerIndicator pageIndicator) {
		mIndicator = pageIndicator;
	}

	/**
	 * Reads the labelFor attribute from the given context and attributes. Developers building their
	 * own indicators may want to call this to handle the labelFor attribute.
	 */
	@SuppressWarnings("resource")
	public void onCreateIndicatorView(View view, Context context, AttributeSet attrs) {
		// Only index 0 exists because ATTRS holds just labelFor; a missing attribute yields 0,
		// which leaves the parent-ViewPager fallback in effect.
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mViewPagerId = a.getResourceId(0, 0);
		a.recycle();
	}

	/**
	 * Set the ViewPager associated with this PagerIndicatorHelper.
	 */
	public void setViewPager(ViewPager viewPager) {
		// Detach from the previous pager first so it stops calling into this helper's listener
		// after a switch.
		if (mViewPager != null) {
			mViewPager.setInternalPageChangeListener(null);
			mViewPager.setOnAdapterChangeListener(null);
			if (mViewPager.getAdapter() != null) mViewPager.getAdapter().unregisterDataSetObserver(mPageListener);
		}

		mViewPager = viewPager;
		if (mViewPager != null) {
			viewPager.setInternalPageChangeListener(mPageListener);
			viewPager.setOnAdapterChangeListener(mPageListener);
			final PagerAdapter adapter = viewPager.getAdapter();
			// Passing null as the old adapter registers the observer on the current adapter and
			// sends the indicator an initial data-set update.
			mPageListener.onAdapterChanged(null, adapter);

			if (mIndicator != null) {
				// Offset 0 puts the indicator exactly on the current page instead of partway
				// through a swipe.
				mIndicator.indicateCurrentPage(mViewPager.getCurrentItem(), 0);

			}
		}
	}

	/**
	 * Do not call this method directly. Call this method whenever the View you are associated
	 * with is attached to its window. If you are constructing a helper for use with a custom
	 * indicator you should call this in your override of {@link View#onAttachedToWindow()}.
	 */
	public void onAttachedToWindow(View view) {
		// A positive id means labelFor was set, and the pager is then looked up from the root
		// view, so it may sit in another layout; a failed lookup passes null and leaves the helper
		// unattached.
		if (mViewPagerId > 0) {
			View rootView = view.getRootView();
			ViewPager pager = (ViewPager) rootView.findViewById(mViewPagerId);
			setViewPager(pager);
		} else if (view.getParent() instanceof ViewPager) {
			setViewPager((ViewPager) view.getParent());
		}
	}

	/**
	 * Do not call this method directly. Call whenever the View you
	 * are associated with is detached from its window. If you are using a custom indicator
	 * you should call this in your override of {@link View#onDetachedFromWindow()}.
	 */
	public void onDetachedFromWindow(View view) {
		if (mViewPager != null) {
			setViewPager(null);
		}
	}

	/**
	 * Receives page-scroll, adapter-swap and adapter data-set callbacks and forwards each one to
	 * the indicator when it is set.
	 */
	private class PageListener extends DataSetObserver implements ViewPager.OnPageChangeListener, ViewPager.OnAdapterChangeListener {
		private int mState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mIndicator != null) mIndicator.indicateCurrentPage(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {

			// While a swipe is in progress onPageScrolled already drives the indicator, so a jump
			// to offset 0 is made only when scrolling is idle.
			if (mIndicator != null && mState == ViewPager.SCROLL_STATE_IDLE) mIndicator.indicateCurrentPage(position, 0);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mState = state;
		}

		@Override
		public void onAdapterChanged(PagerAdapter oldAdapter, PagerAdapter newAdapter) {
			if (oldAdapter != null) oldAdapter.unregisterDataSetObserver(this);
			if (newAdapter != null) newAdapter.registerDataSetObserver(this);
			// Runs even when newAdapter is null, so the indicator is told that the adapter is
			// gone.
			if (mIndicator != null) mIndicator.notifyDataSetChanged(newAdapter);
		}

		@Override
		public void onChanged() {
			if (mIndicator != null) {
				// Reads mViewPager, which is only valid while the helper is attached, because the
				// observer is unregistered when the pager is cleared.
				mIndicator.notifyDataSetChanged(mViewPager.getAdapter());
				mIndicator.indicateCurrentPage(mViewPager.getCurrentItem(), 0);
			}
		}
	}
}
