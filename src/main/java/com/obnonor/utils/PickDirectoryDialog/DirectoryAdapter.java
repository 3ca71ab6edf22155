/*
 * Feeds a list of File objects to a ListView, showing each entry's bare name in a row inflated
 * from the directory item layout.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.R;

import java.io.File;
import java.util.List;

public class DirectoryAdapter extends BaseAdapter {
	private List<File> mDirectoryList;
	private Context mContext;
	public DirectoryAdapter(Context context, List<File> list) {
		mContext = context;
		mDirectoryList = list;
	}

	public int getCount() {
		return mDirectoryList.size();
	}

	public File getItem(int position) {
		return mDirectoryList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, and labels it with
	 * getName(), so the relative ".." entry shows as "..".
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(mContext).inflate(R.layout.pick_directory_dialog_item, null);
		TextView text = (TextView) convertView.findViewById(R.id.directory_name);
		text.setText(mDirectoryList.get(position).getName());
		return convertView;
	}
}
