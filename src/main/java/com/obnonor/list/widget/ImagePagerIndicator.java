package com.obnonor.list.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerIndicatorHelper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * A very basic {@link PagerIndicator} that uses images specified by the user to
 * draw the fixed portions of the indicator and the anchored image that is to
 * be drawn during scrolling.
 * <p/>
 * In cases where the user does not specify a fixed indicator image, users must
 * make sure that the background of the indicator is at least as wide as the 
 * number of indicators times the padding, as defined by {@link android.R.attr#drawablePadding}
 * and the width of the anchor indicator defined by the resource specified by 
 * {@link android.R.attr#drawableTop}.
 */
public class ImagePagerIndicator extends View implements ViewPagerIndicator {

    /**
     * Indices into this array are the ones read back from the TypedArray below, so reordering it
     * changes which attribute lands in which field.
     */
    private static final int[] ATTRS = new int[] {
            android.R.attr.drawableTop,
            android.R.attr.drawableBottom,
            android.R.attr.drawablePadding
    };
    
    private static final int PADDING_BETWEEN = 10;

    private PagerIndicatorHelper mHelper;
    
    private float mCurrentPosition;
    private Drawable mIndicator;
    private Drawable mIndicatorFixed;
    private int mIndicatorWidth;
    private int mIndicatorHeight;
    private int mIndicatorPadding;
    private int mLastKnownPageCount = 0;
    private final Rect mRect = new Rect();

    /**
     * Constructor
     * @param context The context
     */
    public ImagePagerIndicator(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     * @param context The context
     */
    public ImagePagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper is only created outside edit mode, so setViewPager would throw a
        // NullPointerException in the layout editor.
        if(!isInEditMode()) {
            mHelper = new PagerIndicatorHelper(this);
            mHelper.onCreateIndicatorView(this, context, attrs);
        } else {
            mCurrentPosition = 0;
            // Three fake pages give the editor preview something to lay out and draw, since onDraw
            // skips fewer than two pages.
            mLastKnownPageCount = 3;
        }

        float density = context.getResources().getDisplayMetrics().density;
        mIndicatorWidth = 0;
        // This density-scaled default is overwritten below by drawablePadding, which falls back to
        // 0, not to this value.
        mIndicatorPadding = (int)(PADDING_BETWEEN * density);

        // In the IDE layout editor, display some dummy indicators that look better
        // than the default indicators
        if(isInEditMode()) {
            // Dummy anchor indicator
            int width = (int)(20 * density);
            int height = (int)(4 * density);
            
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFFFF0000);
            
            BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bmp);
            bmpDrawable.setGravity(Gravity.LEFT | Gravity.TOP);
            setIndicator(bmpDrawable);

            // Dummy fixed indicator
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFFFFFFFF);
            bmpDrawable = new BitmapDrawable(getResources(), bmp);
            bmpDrawable.setGravity(Gravity.LEFT | Gravity.TOP);
            setFixedIndicator(bmpDrawable);
        }

        // These attributes are read after the editor dummies are set, so a drawable given in XML
        // replaces them; with none given, both drawables end up null.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mIndicator = a.getDrawable(0);
        mIndicatorFixed = a.getDrawable(1);
        mIndicatorPadding = a.getDimensionPixelSize(2, 0);
        a.recycle();
    }
    
    /**
     * Sets the drawable for the anchored indicator
     * @param resId the resource identifier for the drawable
     */
    public void setIndicator(int resId) {
        setIndicator(getResources().getDrawable(resId));
    }

    /**
     * Sets the drawable for the anchored indicator
     * @param drawable the drawable for the indicator
     */
    public void setIndicator(Drawable drawable) {
        mIndicator = drawable;
        requestLayout();
    }

    /**
     * Sets the drawable for the fixed anchor indicator
     * @param resId the resource identifier for the drawable
     */
    public void setFixedIndicator(int resId) {
        setFixedIndicator(getResources().getDrawable(resId));
    }

    /**
     * Sets the drawable for the fixed anchor indicator
     * @param drawable the drawable for the indicator
     */
    public void setFixedIndicator(Drawable drawable) {
        mIndicatorFixed =  drawable;
        requestLayout();
    }
    
    /**
     * Sets the ViewPager and modifies the OnPageChangeListener if needed.
     * @param viewPager the ViewPager that this indicator should indicate
     */
    @Override
    public void setViewPager(ViewPager viewPager) {
        mHelper.setViewPager(viewPager);
    }    

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!isInEditMode()) {
            mHelper.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(!isInEditMode()) {
            mHelper.onDetachedFromWindow(this);
        }
    }

    @Override
    public void indicateCurrentPage(int position, float positionOffset) {
        // Holds a fractional page index, e.g. page 2 scrolled 30% gives 2.3.
        mCurrentPosition = position + positionOffset;
        invalidate();
    }

    @Override
    public void notifyDataSetChanged(PagerAdapter adapter) {
        if(adapter != null) {
            mLastKnownPageCount = adapter.getCount();
        }
        // Page count feeds the measured width, so a layout pass is needed, not just a redraw.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are the larger of the two drawables, so both are drawn in the same cell
        // size and one slot fits either.
        if (mIndicator != null) {
            mIndicatorWidth = mIndicator.getIntrinsicWidth();
            mIndicatorHeight = mIndicator.getIntrinsicHeight();
        }
        if (mIndicatorFixed != null) {
            mIndicatorWidth = Math.max(mIndicatorFixed.getIntrinsicWidth(), mIndicatorWidth);
            mIndicatorHeight = Math.max(mIndicatorFixed.getIntrinsicHeight(), mIndicatorHeight);
        }

        int desiredWidth = 0;
        int desiredHeight = 0;

        if (mLastKnownPageCount > 0) {
            // With 4 pages, 20px images and 10px padding this asks for 4 * 30 = 120px.
            desiredWidth += mLastKnownPageCount * (mIndicatorWidth + mIndicatorPadding);
        }
        desiredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        desiredHeight = resolveSize(mIndicatorHeight, heightMeasureSpec);
        setMeasuredDimension(desiredWidth, desiredHeight);

        if (mIndicator != null) {
            // Only size is fixed here; onDraw moves these bounds per slot with offsetTo.
            mIndicator.setBounds(0, 0, mIndicatorWidth, mIndicatorHeight);
        }
        if (mIndicatorFixed != null) {
            mIndicatorFixed.setBounds(0, 0, mIndicatorWidth, mIndicatorHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Don't draw if there is only one page (or less)
        if (mLastKnownPageCount < 2) {
            return;
        }
        
        int unit = mIndicatorWidth + mIndicatorPadding;
        // Centres the row; padding follows every slot, including the last, so the row sits half a
        // padding left of true centre.
        float startX = (getWidth() - (mLastKnownPageCount * unit)) / 2F;

        int x = (int)startX;
        int y = 0;

        if (mIndicatorFixed != null) {
            for (int i = 0; i < mLastKnownPageCount; i++) {
                // The same drawable is reused for every slot, so its bounds are moved before each
                // draw.
                mIndicatorFixed.copyBounds(mRect);
                mRect.offsetTo(x, y);
                mIndicatorFixed.setBounds(mRect);
                mIndicatorFixed.draw(canvas);
                x += unit;
            }
        }

        if (mIndicator != null) {
            // The anchor slides between slots, e.g. position 2.3 with a 30px unit puts it 69px
            // from startX.
            x = (int)((mCurrentPosition * unit) + startX);

            float nearestPage = Math.round(mCurrentPosition);
            // Distance to the nearest page, 0 to 0.5, so the anchor fades to about half opacity
            // midway between pages.
            float alpha = Math.abs(mCurrentPosition - nearestPage);
            mIndicator.setAlpha((int)((1F - alpha) * 0xff));
            
            mIndicator.copyBounds(mRect);
            mRect.offsetTo(x, y);
            mIndicator.setBounds(mRect);
            mIndicator.draw(canvas);
        }
    }
}
