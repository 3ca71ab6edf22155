/*
 * Adds a floating section header to SectionListView: after the list draws its second visible
 * child, it draws the header of the first visible entry's section over the top of the list. The
 * header view comes from the adapter's getSectionView, is reused across frames and is measured
 * once to the list's width.
 */
package com.obnonor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FloatingSectionListView extends SectionListView {

    private View mSectionView;

    public FloatingSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FloatingSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingSectionListView(Context context) {
        super(context);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        final boolean re = super.drawChild(canvas, child, drawingTime);

        final SectionListAdapter adapter = getSectionAdapter();

        if (adapter != null) {
            List<Entry> data = adapter.getEntries();

            if (data.size() != 0) {

                // Hooking the draw of child 1 runs this once per frame and needs two visible rows,
                // so both the first and the next entry can be inspected.
                if (getChildCount() >= 2 && child == getChildAt(1)) {
                    int pos = getFirstVisiblePosition();

                    Entry first = data.get(pos);
                    Entry second = data.get(pos + 1);

                    int section = first.section;

                    mSectionView = adapter.getSectionView(section, mSectionView, this);

                    initSectionView();

                    // push the floating header up while the next section header scrolls in
                    if (!second.isSection) {
                        mSectionView.draw(canvas);
                    } else if (!first.isSection) {
                        // The shift equals the header's overlap with the incoming header row: a
                        // 40-pixel header over a child whose top is at 25 gives d = 15, so it is
                        // drawn 15 pixels higher. When both rows are headers, nothing is drawn.
                        int offset = 0;
                        int d = mSectionView.getHeight() - child.getTop();

                        if (d > 0) {
                            offset = -d;
                        }

                        canvas.translate(0, offset);
                        mSectionView.draw(canvas);
                        canvas.translate(0, -offset);
                    }
                }
            }
        }

        return re;
    }

    private void initSectionView() {
        // Width 0 means the view has not been laid out yet, so it is measured at exactly the
        // list's width with unconstrained height and placed at the top.
        if (mSectionView.getWidth() == 0) {
            ViewGroup.LayoutParams params = generateDefaultLayoutParams();
            int width = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mSectionView.setLayoutParams(params);
            mSectionView.measure(width, height);
            mSectionView.layout(0, 0, getWidth(), mSectionView.getMeasuredHeight());
        }
    }
}
