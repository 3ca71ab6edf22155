/*
 * Fills a list with one row per DvrController, showing the site name, ip:port and a status icon
 * and text taken from the controller's state. The constructor takes one object that is both the
 * Context and the ItemButtons screen. Each row's edit and delete buttons get a click listener that
 * calls back into that screen with the row position. The buttons are shown only in edit state, and
 * refreshList swaps the list and that flag and asks the view to redraw.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListDvrView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.util.ArrayList;

public class ListDvrAdapter extends BaseAdapter
{

	/** The list screen whose edit and delete methods the rows' buttons call. */
	public interface ItemButtons
	{
		void itemEdit(int position);
		void checkItemDelete(int position);
	}

	private ArrayList<DvrController> mDvrList;
	private Context mContext;
	private ItemButtons mListView;
	private boolean mEditState;

	/**
	 * The intersection bound makes the caller pass one object that is both a Context and an
	 * ItemButtons, so it can fill both fields.
	 */
	public <T extends Context & ItemButtons> ListDvrAdapter(T context, ArrayList<DvrController> list, boolean edit_state) 
	{
		mContext = context;
		mListView = context;
		mDvrList = list;
		mEditState = edit_state;
	}
	
	@Override
	public int getCount() 
	{
		return mDvrList.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mDvrList.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so a row's id changes whenever rows before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final DvrController ctrler = mDvrList.get(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new row is inflated on every call; the view passed in is overwritten, not reused.
		view = inflater.inflate(R.layout.listview_item_ipcam, null);
		
		ImageView imageView = (ImageView) view.findViewById(R.id.IPCamImageView);
		TextView ipcamName = (TextView) view.findViewById(R.id.IPCamName);
		TextView infoView = (TextView) view.findViewById(R.id.IPCamInfo);
		TextView statusView = (TextView) view.findViewById(R.id.IPCamStatus);
		ImageButton edit_button = (ImageButton)view.findViewById(R.id.IPCamEdit);
		ImageButton delete_button = (ImageButton)view.findViewById(R.id.IPCamDelete);
		
		ipcamName.setText(ctrler.getSite().getName());
		infoView.setText(ctrler.getSite().getIp()+":"+ctrler.getSite().getPort());
		// States are tested in this order and the first match wins, so a controller that is both
		// online and loading shows as online; bad account and bad position share the error icon
		// and differ only in text; anything else shows offline.
		if (ctrler.getState().isOnline())
		{
			imageView.setImageResource(R.drawable.list_ipcam_online);
			statusView.setText(R.string.ipcam_status_online);
		}
		else if (ctrler.getState().isLoading())
		{
			imageView.setImageResource(R.drawable.list_ipcam_loading);
			statusView.setText(R.string.ipcam_status_loading);
		}
		else if (ctrler.getState().isBadAccount())
		{
			imageView.setImageResource(R.drawable.list_ipcam_error);
			statusView.setText(R.string.ipcam_status_bad_account);
		}
		else if (ctrler.getState().isBadPosition())
		{
			imageView.setImageResource(R.drawable.list_ipcam_error);
			statusView.setText(R.string.dvr_status_bad_position);
		}
		else 
		{
			imageView.setImageResource(R.drawable.list_ipcam_offline);
			statusView.setText(R.string.ipcam_status_offline);
		}
		if (mEditState)
		{
			edit_button.setVisibility(View.VISIBLE);
			delete_button.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE takes the buttons out of the layout, not only out of sight.
			edit_button.setVisibility(View.GONE);
			delete_button.setVisibility(View.GONE);
		}
		// Both buttons share one listener class with the position fixed at bind time; onClick
		// picks the action by the clicked view's id.
		edit_button.setOnClickListener(new ItemButton_Click(mListView, position));
		delete_button.setOnClickListener(new ItemButton_Click(mListView, position));
		
		return view;
	}

	public void refreshList(ArrayList<DvrController> list, boolean edit_state) 
	{
		// The caller's list is kept by reference, so later changes to it show on the next redraw.
		mDvrList=list;
		mEditState = edit_state;
		notifyDataSetChanged();
	}

	class ItemButton_Click implements View.OnClickListener
	{
		private ItemButtons listDvrView;
		private int position;
		ItemButton_Click(ItemButtons context, int position)
		{
			listDvrView = context;
			this.position = position;
		}
		@Override
		public void onClick(View v)
		{
			// A view whose id is neither button's id does nothing.
			switch (v.getId()) 
			{
				case R.id.IPCamEdit:
				{
					listDvrView.itemEdit(position);
					break;
				}
				case R.id.IPCamDelete:
				{
					listDvrView.checkItemDelete(position);
					break;
				}
			}
		}
	}
}
