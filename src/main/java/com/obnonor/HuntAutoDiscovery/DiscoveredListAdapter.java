/*
 * List adapter that shows each DiscoveredNode as a row holding its name, and its ip and port
 * joined by a colon, read straight from the list it was built with. HuntAutoDiscovery builds a new
 * adapter around a fresh copy of its discovered list at each refresh, and nothing here changes
 * that list.
 */
package com.obnonor.HuntAutoDiscovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.R;

import java.util.ArrayList;

class DiscoveredListAdapter extends BaseAdapter{

    private Context mContext;
	private ArrayList<DiscoveredNode> mDiscoveredList = null;
	
	public DiscoveredListAdapter(Context mCon, ArrayList<DiscoveredNode> list) {
		mContext = mCon;
		mDiscoveredList = list;
	}
	
	public int getCount() {
		return mDiscoveredList.size();
	}

	public Object getItem(int position) {
		return mDiscoveredList.get(position);
	}

	/**
	 * Every row reports id 0, so HuntAutoDiscovery's click handler goes by position.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.listview_item_discovered, null);
		TextView name = (TextView)view.findViewById(R.id.NodeName);
		TextView info = (TextView)view.findViewById(R.id.NodeInfo);
		name.setText(mDiscoveredList.get(position).getName());
		info.setText(mDiscoveredList.get(position).getIp()+":"+mDiscoveredList.get(position).getPort());
		return view;
	}
}
