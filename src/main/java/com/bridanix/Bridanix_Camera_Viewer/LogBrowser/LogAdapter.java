/*
 * Adapts a list of strings to log browser rows in one of two modes. Date rows show entries that
 * begin with a yyyyMMdd stamp, and List rows show details parsed from a file path. Switching mode
 * drops the list, so until setList supplies one the adapter reports a single loading row. Rows are
 * drawn in reverse order, so the last list entry appears at the top, and each call inflates a new
 * row rather than reusing convertView.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

public class LogAdapter extends BaseAdapter {
	private enum LogMode {
		Date, List;
	}

	/**
	 * Null means the data is still loading; each mode switch sets it back to null.
	 */
	private ArrayList<String> mLogList;

	private LogMode mMode;

	public void setDateMode() {
		mLogList = null;
		mMode = LogMode.Date;
	}

	public void setListMode() {
		mLogList = null;
		mMode = LogMode.List;
	}

	public void setList(ArrayList<String> list) {
		mLogList = list;
	}

	@Override
	public int getCount() {
		// A null list yields one row, the loading item; an empty list yields no rows.
		return mLogList == null ? 1 : mLogList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		if (mLogList == null) {
			row = generateLoadingItem();
		} else if (mMode == LogMode.Date) {
			// Position 0 maps to the last entry, so a list of 3 shows indexes 2, 1, 0.
			row = generateDateItem(mLogList.size() - 1 - position);
		} else if (mMode == LogMode.List) {
			row = generateLogItem(mLogList.size() - 1 - position);
		} else {
			LogUtil.e("Undefined Mode: " + mMode.toString());
		}
		return row;
	}

	private View generateLoadingItem() {
		LayoutInflater inflater = LayoutInflater.from(IPCamApplication
				.getInstance());
		return inflater.inflate(R.layout.list_loading_item, null);
	}

	/**
	 * Takes the first four characters as the year, the next two as the month and the next two as
	 * the day, joined with hyphens; a string shorter than 8 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private View generateDateItem(int position) {
		String content = mLogList.get(position);
		String year = content.substring(0, 4);
		String month = content.substring(4, 6);
		String date = content.substring(6, 8);

		LayoutInflater inflater = LayoutInflater.from(IPCamApplication
				.getInstance());
		View row = inflater.inflate(R.layout.log_browser_date_item, null);

		TextView logContent = (TextView) row.findViewById(R.id.log_content);
		logContent.setText(year + "-" + month + "-" + date);

		return row;
	}

	private View generateLogItem(int position) {
		LayoutInflater inflater = LayoutInflater.from(IPCamApplication
				.getInstance());
		View row = inflater.inflate(R.layout.log_browser_log_item, null);

		TextView logTimeText = (TextView) row.findViewById(R.id.log_time);
		TextView logTypeText = (TextView) row.findViewById(R.id.log_type);
		TextView logExtText = (TextView) row.findViewById(R.id.log_ext);

		// Retrieve file name
		String content = mLogList.get(position);
		// Drops any directory part; with no '/' lastIndexOf gives -1 and the whole string is kept.
		content = content.substring(content.lastIndexOf('/') + 1,
				content.length());

		// Retrieve other information
		String type = null;
		String ext = null;
		// Characters 2 to 7 tell the two name formats apart.
		String isSchedule = content.substring(2, 8);
		// For a name with "oclock" at index 2, the type is that word's own 'c' at index 6, which
		// maps to log_type_s. The extension label is the AVI one, and the whole name is shown as
		// the time.
		if (isSchedule.equals("oclock")) {
			type = content.substring(6, 7);
			ext = content.substring(2, 8);
			logTimeText.setText(content);
		} else {
			// Otherwise the name is read as hhmmss, a type letter and an extension: "101530n.avi"
			// gives 10:15:30, type n and ext avi.
			String hour = content.substring(0, 2);
			String minute = content.substring(2, 4);
			String second = content.substring(4, 6);
			type = content.substring(6, 7);
			ext = content.substring(content.lastIndexOf('.') + 1,
					content.length());
			logTimeText.setText(hour + ":" + minute + ":" + second);
		}

		String typeString = null;
		// Letters compare without case; any other letter is logged and leaves the type text null.
		if (type.equalsIgnoreCase("c")) {
			typeString = IPCamApplication.getInstance().getString(
					R.string.log_type_s);
		} else if (type.equalsIgnoreCase("n")) {
			typeString = IPCamApplication.getInstance().getString(
					R.string.log_type_n);
		} else if (type.equalsIgnoreCase("f")) {
			typeString = IPCamApplication.getInstance().getString(
					R.string.log_type_f);
		} else if (type.equalsIgnoreCase("a")) {
			typeString = IPCamApplication.getInstance().getString(
					R.string.log_type_a);
		} else {
			LogUtil.e("Undefined Log Type: " + type);
		}

		logTypeText.setText(typeString);
		String extString = null;
		// The extension match is case-sensitive; anything other than jpg, avi or oclock gets the
		// log_ext_none label.
		if (ext.equals("jpg")) {
			extString = IPCamApplication.getInstance().getString(
					R.string.log_ext_jpg);
		} else if (ext.equals("avi")) {
			extString = IPCamApplication.getInstance().getString(
					R.string.log_ext_avi);
		} else if (ext.equals("oclock")) {
			extString = IPCamApplication.getInstance().getString(
					R.string.log_ext_avi);
		} else {
			extString = IPCamApplication.getInstance().getString(
					R.string.log_ext_none);
		}
		logExtText.setText(extString);

		return row;
	}
}
