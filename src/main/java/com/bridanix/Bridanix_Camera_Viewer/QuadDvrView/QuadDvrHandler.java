package com.bridanix.Bridanix_Camera_Viewer.QuadDvrView;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.ListDvrView.ListDvrView;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeThumbView;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleDvrView.SingleDvrView;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.LogUtil;

/**
 * Handler used for sending events between main thread and node update threads
 * 
 * 
 */
public class QuadDvrHandler extends IPCamHandler {

	// Quad specific message types
	public static final int UPDATE_IMAGE_VIEW = 0x0101;
	public static final int UPDATE_PAGE_INFO = 0x0201;
	public static final int INITIATE_THREAD = 0x0301;
	public static final int REFRESH_THREAD = 0x0302;
	public static final int DESTROY_THREAD = 0x0303;
	public static final int SET_VIEW_SELECTED = 0x0501;

	public static final int NEXT_PAGE = 0x0402;
	public static final int PREVIOUS_PAGE = 0x0401;

	public static final int MSG_GO_LISTVIEW = 0x0701;
	public static final int MSG_GO_MATRIXVIEW = 0x0703;
	public static final int MSG_GO_SINGLEVIEW = 0x0704;

	private static final String TAG = "QuadDvrHandler";

	// variables containing the UI elements.
	private NodeThumbView[] mDvrView;
	private TextView[] mChannelText;
	private TextView mDvrText;
	private TextView mPageInfoText;
	private DvrController mDvr;

	private Integer mCurrentPage;
	private Integer mTotalPage;

	private QuadNodeUpdateThread mDvrThread;

	public QuadDvrHandler(Context c, NodeThumbView[] view, TextView[] channel, TextView text, TextView pageText) {
		super(c);

		mDvrView = view;
		mChannelText = channel;
		mDvrText = text;
		mPageInfoText = pageText;

		int dvr_pos = mIPCamApplication.getDvrSelected();
		// If value isn't set, default to zero position node
		if (dvr_pos == -1) {
			dvr_pos = 0;
			// Storing the default makes later reads of the selected DVR agree with this handler's
			// mDvr.
			mIPCamApplication.setDvrSelected(0);
		}

		mDvr = mIPCamApplication.getIPCamPool().getDvr(dvr_pos);

	}

	@Override
	public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
		case INITIATE_THREAD:
		// The node list updated message rebuilds the page the same way as INITIATE_THREAD.
		case MSG_IPCAM_SNAPSHOT_REFRESH: // node list updated
			startViewUpdateThreads();
			break;

		case REFRESH_THREAD:
			refreshViewUpdateThreads();
			break;

		case DESTROY_THREAD:
			stopViewUpdateThreads();
			break;

		case PREVIOUS_PAGE:
			Log.v(TAG, "PREVIOUS_PAGE");
			// Going back a page moves the selected channel back by 4, for example from 5 to 1. The
			// guard keeps it from going below 0.
			Integer newChannelSelected = mIPCamApplication.getChannelSelected() - 4;
			if (newChannelSelected >= 0) {
				mIPCamApplication.setChannelSelected(newChannelSelected);
				this.sendEmptyMessage(QuadDvrHandler.REFRESH_THREAD);
			}
			break;

		case NEXT_PAGE:
			Log.v(TAG, "NEXT_PAGE");
			newChannelSelected = mIPCamApplication.getChannelSelected() + 4;

			// Only advance if the first channel of the next page exists. With 9 channels, channel
			// 4 can move to 8, but 8 cannot move to 12.
			if (newChannelSelected < mDvr.getState().getVideoNumber()) {
				mIPCamApplication.setChannelSelected(newChannelSelected);
				this.sendEmptyMessage(QuadDvrHandler.REFRESH_THREAD);
			}
			break;
		case MSG_GO_LISTVIEW:
			Intent intentToList = new Intent(this.mContext, ListDvrView.class);
			this.mContext.startActivity(intentToList);
			break;
		case MSG_GO_SINGLEVIEW:
			int viewClicked = msg.arg1;

			// Start SingleDvrView Intent.
			if (mDvr.getState().isOnline()) {
				// The channel is stored only when the DVR is online, so an offline DVR leaves the
				// selection unchanged.
				mIPCamApplication.setChannelSelected(viewClicked);
				Intent intentToSingleDvrView = new Intent(this.mContext, SingleDvrView.class);
				this.mContext.startActivity(intentToSingleDvrView);
			} else {
				Toast.makeText(this.mContext, "Dvr " + mDvr.getSite().getName() + " Not Online", Toast.LENGTH_LONG)
						.show();

			}
			break;

		case MSG_DVR_DATA_REFRESH: { // DVR image updated
			int snId = msg.arg1;
			int dvr_pos = mIPCamPool.getDvrSnById(snId);

			// Image updates for other DVRs are ignored; only the selected DVR's page is rebuilt.
			if (dvr_pos == mIPCamApplication.getDvrSelected()) {
				refreshViewUpdateThreads();
			}
			break;
		}
		case SET_VIEW_SELECTED:
			this.mIPCamApplication.setDvrSelected(msg.arg1);
			break;
		}
		// Every message, handled here or not, is also passed on to the parent handler.
		super.handleMessage(msg);
	}

	/**
	 * Initiates and starts the view update threads as well as set the top
	 * textviews.
	 */
	private void startViewUpdateThreads() {
		// A running update thread is stopped first, so a repeated start (node list updated) leaves
		// only one.
		stopViewUpdateThreads();

		// Retrieve the channel selected and the number of channels of the DVR
		int channel = mIPCamApplication.getChannelSelected();
		int totalChannel = mDvr.getState().getVideoNumber();

		mDvr.renewConnection();

		// Compute the page layout, 4 channels per page
		mCurrentPage = (int) Math.floor((channel / 4.0f) + 1);
		mTotalPage = (int) Math.ceil(totalChannel / 4.0f);
		int offset = (mCurrentPage - 1) * 4;

		// Change top textview
		LogUtil.d("startViewUpdateThreads " + mCurrentPage + " " + mTotalPage);
		mDvrText.setText(mDvr.getSite().getName());
		mPageInfoText.setText("Page " + Integer.toString(mCurrentPage) + "/" + mTotalPage.toString());

		// Try to set 4 textviews
		for (int j = 0; j < 4; j++) {
			// Slots past the last channel are blanked instead of started, so a partial last page
			// shows empty tiles.
			if ((j + offset) < totalChannel) {
				// Start NodeThumbView drawing thread
				StringBuilder message = new StringBuilder(mContext.getString(R.string.dvr_view_channel));
				message.append(" ").append(Integer.toString(j + offset + 1));
				mChannelText[j].setText(message.toString());
				mDvrView[j].setDvr(mDvr, j + offset);
				// The view id is the channel index plus 0x1200, so each started slot carries its
				// channel.
				mDvrView[j].setId(j + offset + 0x1200);
				mDvrView[j].start();
			} else {
				// Set with empty string since not enough cameras will be on the
				// page
				// If this results in empty page, then user should go back a page
				// and stay within bounds
				mChannelText[j].setText("");
				// An id of -1 marks a slot with no channel on this page.
				mDvrView[j].setId(-1);
				mDvrView[j].reset();
			}
		}

		// Start Quad Update Thread
		mDvrThread = new QuadNodeUpdateThread();
		mDvrThread.start();

	}

	/**
	 * Stops the Node Update Thread and clears the top textviews.
	 */
	private void stopViewUpdateThreads() {
		// Stop Thread that updates the quad view
		removeMessages(QuadDvrHandler.UPDATE_IMAGE_VIEW);

		mDvrText.setText("");
		mPageInfoText.setText("");

		if (mDvrThread != null) {
			mDvrThread.stopThread();
			mDvrThread = null;
		}
	}

	/**
	 * Stops the current update thread, then starts a new one with the current
	 * page.
	 */
	private void refreshViewUpdateThreads() {
		// Stop comes before start, so the old update thread never runs next to the new one.
		stopViewUpdateThreads();
		startViewUpdateThreads();
	}

	private class QuadNodeUpdateThread extends StopableThread {
		private boolean[] valid;

		public QuadNodeUpdateThread() {
			// One flag per split-mode slot, each indexing mDvrView by slot number.
			valid = new boolean[mDvr.getDvrSplitMode()];
		}

		public void run() {

			// Calculate the starting node number based on the current page #
			int offset = (mCurrentPage - 1) * 4;

			// This is a "sanity check" loop to make sure we only have threads
			// working with edge-cases number of cameras
			for (Integer i = 0; i < mDvr.getDvrSplitMode(); i++) {
				// Mark views whose channel lies outside the DVR's channels as
				// invalid so they are never updated
				int index = i + offset;
				// Slots whose channel lies past the DVR's video count start invalid and are never
				// updated.
				if (index >= 0 && index < mDvr.getState().getVideoNumber()) {
					valid[i] = true;
				} else {
					valid[i] = false;
				}
			}

			// While Main Thread is running
			while (threadRunning) {
				// This results in a double break, iff ALL views are invalid
				boolean threadContinue = false;
				for (Integer i = 0; i < mDvr.getDvrSplitMode(); i++) {
					if (!threadRunning) {
						break;
					}

					// Update each valid view; a failed update invalidates it
					if (valid[i]) {
						if (mDvrView[i] != null) {
							// A false result from update drops that slot until the thread is
							// restarted.
							valid[i] = mDvrView[i].update();

						} else {
							valid[i] = false;
						}
					}

					// Keep running as long as at least one view is still valid
					if (valid[i]) {
						threadContinue = true;
					}
				}
				if (!threadContinue) {
					break;
				}
			}
			super.run();
		}
	}

}
