/*
 * Groups a list of DVR event records into date sections for a SectionListView, keyed on the UTC
 * date part of each record's time string. Entries with the same date must be adjacent in the list,
 * because only a change from the previous date opens a new section. generateSectionList fills
 * mSections with dates and mDataIndex with per-section entry counts. getChildView and getChildItem
 * turn a (section, child) pair back into a flat list index by summing the counts of the earlier
 * sections. Rows show the time, the type text and a channel label taken from the selected DVR's
 * site names.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.widget.SectionListView;

import java.util.ArrayList;

public class DvrLogAdapter extends SectionListView.SectionListAdapter {
    
    private ArrayList<String> mSections = new ArrayList<String>();
    /**
     * Despite its name, this holds the number of entries in each section, in the same order as
     * mSections.
     */
    private ArrayList<Integer> mDataIndex = new ArrayList<Integer>();
    private ArrayList<DvrEventLog> mLogList;
    /**
     * Read once at construction; mDvr supplies channel names in getChildView.
     */
    private Integer mDvrSn = IPCamApplication.getInstance().getDvrSelected();
    private DvrController mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
    
    public DvrLogAdapter(ArrayList<DvrEventLog> loglist) {
        mLogList = loglist;
        generateSectionList();
    }
    
    /**
     * For dates A,A,B,B,B: the count reaches 2 at the first B, so 2 is stored for A and the count
     * resets to 0. It then climbs to 2 by the end, and the final step stores 3 for B.
     */
    private void generateSectionList() {
        String date = null;
        Integer dataCount = -1;
        for (int i = 0; i < mLogList.size(); i++) {
            dataCount++;
            DvrEventLog eventlog = mLogList.get(i);
            // The first 10 characters are the yyyy-MM-dd part. A date that reappears after a
            // different one opens a second section for it.
            String temp = eventlog.getTimeString().substring(0, 10);
            
            if (!temp.equals(date)) {
                mSections.add(temp);
                date = temp;
                
                // Exclude the case when i == 0
                if (i > 0) {
                    mDataIndex.add(dataCount);
                    dataCount = 0;
                }
                
            }
            
        }
        // The +1 counts the section's first item, whose increment happened before the reset to 0.
        // An empty list stores a single 0, while mSections stays empty.
        mDataIndex.add(dataCount + 1);
    }
    
    
    private int translateDataIndex(int section) {
        return mDataIndex.get(section);
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    public View getSectionView(int position, View convertView, ViewGroup parent) {
        String header = mSections.get(position);

        // A new view is inflated on each call; convertView is never reused.
        View view = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.pick_directory_dialog_item, null);
        TextView tv = (TextView)view.findViewById(R.id.directory_name);
        tv.setText(header);

        return view;
	}

    @Override
    public long getSectionItemId(int position) {
        return 0;
    }

    @Override
    public Object getSectionItem(int position) {
        return null;
    }


    @Override
    public int getChildCount(int sectionPosition) {
        return mDataIndex.get(sectionPosition);
    }

    @Override
    public View getChildView(int sectionPosition, int childPosition, View convertView, ViewGroup parent) {

        int pos = 0;
        // Adds up earlier section sizes. For counts [2,3], section 1 child 0 maps to list index 2.
        for (int i = 0; i < sectionPosition; i++) {
            pos += getChildCount(i);
        }
        pos += childPosition;
        
        DvrEventLog eventlog = mLogList.get(pos);
        
        View view = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_log_item, null);
        
        TextView log_time_tv = (TextView) view.findViewById(R.id.log_time);
        TextView log_type_tv = (TextView) view.findViewById(R.id.log_type);
        TextView log_ext_tv = (TextView) view.findViewById(R.id.log_ext);
        // Characters from index 11 on are the HH:mm:ss part.
        String time = eventlog.getTimeString().substring(11);
        log_time_tv.setText(time);
        String type = eventlog.getTypeString();
        log_type_tv.setText(type);
        int ch = eventlog.getChannel();
        if (ch != 0) {
            // Record channels are 1-based and site names are 0-based. A null name falls back to
            // "CH n".
            String name = mDvr.getSite().getChannelName(ch-1);
            if (name == null) {
                name = eventlog.getChannelString();
            }
            log_ext_tv.setText(name);
        } else {
            // INVISIBLE rather than GONE keeps the row layout the same width.
            log_ext_tv.setVisibility(View.INVISIBLE);
        }
        
        return view;
	}

    @Override
    public long getChildItemId(int sectionPosition, int childPosition) {
        return 0;
    }

    @Override
    public DvrEventLog getChildItem(int sectionPosition, int childPosition) {
        int pos = 0;
        for (int i = 0; i < sectionPosition; i++) {
            // Uses the same offset summing as getChildView, so the item matches the row that was
            // shown.
            pos += mDataIndex.get(i);
        }
        pos += childPosition;
        return mLogList.get(pos);
    }

}
