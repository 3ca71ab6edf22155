/*
 * Binds a list of IP camera controllers to ListView rows, one row per camera showing its name,
 * address, a status image and status text. The owning ListIPCamView passes the list and an edit
 * flag to the constructor, and later to refreshList, which swaps both and asks the list to redraw.
 * In edit mode each row shows edit and delete buttons, and their clicks call back into
 * ListIPCamView with the row position.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListIPCamView;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.util.ArrayList;

public class ListIPCamAdapter extends BaseAdapter {
	private ListIPCamView mContext;
	private ArrayList<IPCamController> mIPCamList;
	/**
	 * When true, getView shows each row's edit and delete buttons; when false they are set to GONE
	 * so they take no space in the row.
	 */
	private boolean mEditState;

	public ListIPCamAdapter(ListIPCamView context,
			ArrayList<IPCamController> list, boolean editState) {
		mContext = context;
		mIPCamList = list;
		mEditState = editState;
	}

	@Override
	public int getCount() {
		return mIPCamList.size();
	}

	@Override
	public Object getItem(int position) {
		return mIPCamList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever the order or contents
		// of the list change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IPCamController currentCam = mIPCamList.get(position);
		// A new row is inflated on every call rather than recycling convertView, so each row gets
		// new views and new listeners.
		View row = LayoutInflater.from(mContext).inflate(
				R.layout.listview_item_ipcam, null);

		ImageView camImage = (ImageView) row
				.findViewById(R.id.IPCamImageView);
		TextView camName = (TextView) row.findViewById(R.id.IPCamName);
		TextView camInfo = (TextView) row.findViewById(R.id.IPCamInfo);
		TextView camStatus = (TextView) row.findViewById(R.id.IPCamStatus);
		ImageButton camEdit = (ImageButton) row.findViewById(R.id.IPCamEdit);
		ImageButton camDelete = (ImageButton) row
				.findViewById(R.id.IPCamDelete);

		camName.setText(currentCam.getSite().getName());
		camInfo.setText(currentCam.getSite().getIp() + ":"
				+ currentCam.getSite().getPort());

		// The state checks run in this order and the first match wins: online (the held snapshot,
		// or the online icon when there is none), then loading, bad account, bad position, and
		// otherwise offline.
		if (currentCam.getState().isOnline()) {
			Bitmap mSnapshot = currentCam.getSnapshot();

			if (mSnapshot != null) {
				camImage.setImageBitmap(mSnapshot);
			} else {
				camImage.setImageResource(R.drawable.list_ipcam_online);
			}

			camStatus.setText(R.string.ipcam_status_online);
		} else if (currentCam.getState().isLoading()) {
			camImage.setImageResource(R.drawable.list_ipcam_loading);
			camStatus.setText(R.string.ipcam_status_loading);
		} else if (currentCam.getState().isBadAccount()) {
			camImage.setImageResource(R.drawable.list_ipcam_error);
			camStatus.setText(R.string.ipcam_status_bad_account);
		} else if (currentCam.getState().isBadPosition()) {
			camImage.setImageResource(R.drawable.list_ipcam_error);
			camStatus.setText(R.string.ipcam_status_bad_position);
		} else {
			camImage.setImageResource(R.drawable.list_ipcam_offline);
			camStatus.setText(R.string.ipcam_status_offline);
		}

		if (mEditState) {
			camEdit.setVisibility(View.VISIBLE);
			camDelete.setVisibility(View.VISIBLE);
		} else {
			camEdit.setVisibility(View.GONE);
			camDelete.setVisibility(View.GONE);
		}

		// Both buttons use the same listener class, which tells them apart by view id; the
		// position it holds is the row index at the time the row was bound.
		camEdit.setOnClickListener(new ItemButton_Click(mContext, position));
		camDelete.setOnClickListener(new ItemButton_Click(mContext, position));

		return row;
	}

	public void refreshList(ArrayList<IPCamController> list, boolean editState) {
		mIPCamList = list;
		mEditState = editState;
		// The new list reference replaces the old one, so later changes made to that list show up
		// on the next redraw.
		notifyDataSetChanged();
	}

	class ItemButton_Click implements View.OnClickListener {
		private ListIPCamView listIPCamView;
		private int position;

		ItemButton_Click(ListIPCamView context, int pos) {
			listIPCamView = context;
			position = pos;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.IPCamEdit:
				listIPCamView.itemEdit(position);
				break;
			case R.id.IPCamDelete:
				listIPCamView.checkItemDelete(position);
				break;
			}
		}
	}
}
