/*
 * Provides a ListView whose adapter is organised as sections with child rows, flattened into one
 * position-indexed list. SectionListAdapter turns abstract per-section and per-child methods into
 * the flat Adapter methods by building a list of Entry records, each marking a row as a section
 * header or a child. The view keeps the section adapter given to setAdapter and uses the same
 * entries to turn a flat click position into a section or child click for an
 * OnSectionItemClickListener.
 */
package com.obnonor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SectionListView extends ListView {
    private SectionListAdapter mAdapter = null;
    private OnSectionItemClickListener mOnItemClick;
    
    public static abstract class SectionListAdapter extends BaseAdapter {

        private Class<?> mSectionViewClass;
        private Class<?> mChildViewClass;

        private final List<Entry> mEntries = new ArrayList<Entry>();
        /**
         * Set after the first rebuild; since only getCount rebuilds again, the other adapter
         * methods use the entries from the latest getCount call.
         */
        private boolean mValid = false;

        /**
         * Emits each section's header followed by its children: two sections with 2 and 1 children
         * give S0, (0,0), (0,1), S1, (1,0), five rows, with header entries carrying child position
         * -1.
         */
        private void update()
        {
            mEntries.clear();

            final int sectionCount = getSectionCount();
            for (int i = 0; i < sectionCount; i++) {
                mEntries.add(new Entry(i, -1, true));

                final int childCount = getChildCount(i);
                for (int j = 0; j < childCount; j++) {
                    mEntries.add(new Entry(i, j, false));
                }
            }

            mValid = true;
        }

        /**
         * Rebuilding on every count keeps the entries in step with the subclass data whenever the
         * ListView asks for its size.
         */
        public final int getCount()
        {
            update();

            return mEntries.size();
        }

        public final Object getItem(int position)
        {
            if (!mValid) {
                update();
            }

            Entry e = mEntries.get(position);
            return e.isSection
                    ? getSectionItem(e.section)
                    : getChildItem(e.section, e.position);
        }

        public final long getItemId(int position)
        {
            if (!mValid) {
                update();
            }

            Entry e = mEntries.get(position);
            return e.isSection
                    ? getSectionItemId(e.section)
                    : getChildItemId(e.section, e.position);
        }

        public final View getView(int position, View convertView, ViewGroup parent)
        {
            if (!mValid) {
                update();
            }

            View re;
            Entry e = mEntries.get(position);
            // A recycled view is passed on only if its class equals the class field for that row
            // kind; otherwise the subclass gets null.
            if (e.isSection) {
                re = convertView != null
                        && !convertView.getClass().equals(mSectionViewClass)
                        ? null : convertView;
                re = getSectionView(e.section, re, parent);
            } else {
                re = convertView != null
                        && !convertView.getClass().equals(mChildViewClass)
                        ? null : convertView;
                re = getChildView(e.section, e.position, re, parent);
            }
            return re;
        }

        /**
         * Delegates to isSectionEnabled or isChildEnabled depending on the entry type.
         *
         * @see android.widget.Adapter#isEnabled(int)
         */
        public boolean isEnabled(int position)
        {
            if (!mValid) {
                update();
            }

            Entry e = mEntries.get(position);
            return e.isSection
                    ? isSectionEnabled(e.section)
                    : isChildEnabled(e.section, e.position);
        }

        /**
         * Headers default to disabled, so the ListView treats them as non-clickable unless a
         * subclass overrides this.
         */
        public boolean isSectionEnabled(int sectionPosition)
        {
            return false;
        }

        public boolean isChildEnabled(int sectionPosition, int childPosition)
        {
            return true;
        }

        public abstract int getSectionCount();

        public abstract int getChildCount(int sectionPosition);

        public abstract Object getSectionItem(int sectionPosition);

        public abstract Object getChildItem(int sectionPosition, int childPosition);

        public abstract long getSectionItemId(int sectionPosition);

        public abstract long getChildItemId(int sectionPosition, int childPosition);

        public abstract View getSectionView(int sectionPosition, View convertView, ViewGroup parent);

        public abstract View getChildView(int sectionPosition, int childPosition, View convertView, ViewGroup parent);

        /**
         * Package-private so FloatingSectionListView can read the current flat rows; it returns
         * the live list, not a copy.
         */
        List<Entry> getEntries()
        {
            return mEntries;
        }
    }

    /**
     * One flat row: section index, child index within that section (-1 for a header) and whether
     * it is a header.
     */
    static class Entry {
        final int section;
        final int position;
        final boolean isSection;

        public Entry(int section, int position, boolean isSection)
        {
            super();
            this.section = section;
            this.position = position;
            this.isSection = isSection;
        }

    }

    public SectionListView(Context context)
    {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter)
    {
        super.setAdapter(adapter);

        // Only a SectionListAdapter is remembered; any other adapter is still set on the list but
        // leaves mAdapter unchanged.
        if (adapter instanceof SectionListAdapter) {
            mAdapter = (SectionListAdapter) adapter;
        }
    }

    public static interface OnSectionItemClickListener {
        void onSectionItemClick(AdapterView<?> parent, View view, int section, long id);

        void onChildItemClick(AdapterView<?> parent, View view, int section, int position, long id);
    }

    /**
     * Overloads ListView's listener setter: stores the section-aware listener and installs the
     * internal translator as the plain item click listener.
     */
    public void setOnItemClickListener(OnSectionItemClickListener listener)
    {
        mOnItemClick = listener;

        setOnItemClickListener(mOnItemClickListenerInternal);
    }

    private final OnItemClickListener mOnItemClickListenerInternal = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (SectionListView.this.mOnItemClick != null) {
                // The flat click position indexes the adapter's entries, and the id passed on
                // comes from the subclass's section or child id method.
                List<Entry> entries = SectionListView.this.mAdapter.getEntries();
                Entry e = entries.get(position);
                if (e.isSection) {
                    SectionListView.this.mOnItemClick.onSectionItemClick(parent, view, e.section,
                            mAdapter.getSectionItemId(e.section));
                } else {
                    SectionListView.this.mOnItemClick.onChildItemClick(
                            parent, view, e.section, e.position,
                            mAdapter.getChildItemId(e.section, e.position));
                }
            }
        }
    };

    protected SectionListAdapter getSectionAdapter()
    {
        return mAdapter;
    }
}
