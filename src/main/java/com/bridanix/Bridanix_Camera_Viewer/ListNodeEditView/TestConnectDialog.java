/*
 * Dialog that fetches one fresh snapshot from an IP camera and shows it, with a refresh button to
 * fetch again and a discard button to close. The first fetch starts when the window first gains
 * focus. Each fetch runs in an AsyncTask that calls the controller's updateAndGetSnapShot off the
 * UI thread and puts the result into the image view.
 */
package com.bridanix.Bridanix_Camera_Viewer.ListNodeEditView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.R;

public class TestConnectDialog extends Dialog {
	private Context mContext;
	private IPCamController mIPCam;

	private Bitmap mSnapshot;
	private ImageView mSnapshotImage;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	/**
	 * Guards the automatic first load, so later focus changes on this window do not start another
	 * fetch.
	 */
	private boolean firstTime = true;

	public TestConnectDialog(Context context, IPCamController ipcam) {
		super(context);
		mContext = context;
		mIPCam = ipcam;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.site_test_dialog);

		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);

		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && this.firstTime) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}

		super.onWindowFocusChanged(hasFocus);
	}


	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			// The refresh listener is removed while a fetch runs, so repeated taps cannot start
			// overlapping tasks; onPostExecute puts it back.
			mSnapshotRefresh.setOnClickListener(null);
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return mIPCam.updateAndGetSnapShot();
		}

		@Override
		protected void onPostExecute(Bitmap snapshot) {
			// A null result from the controller is passed straight to setImageBitmap, which leaves
			// the image view with no picture.
			mSnapshotImage.setImageBitmap(snapshot);
			mSnapshot = snapshot;
			mSnapshotRefresh.setOnClickListener(refreshSnapshot);
			super.onPostExecute(snapshot);
		}
	}

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new LoadSnapshotAsync().execute();
		}
	};
	private View.OnClickListener leaveDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TestConnectDialog.this.dismiss();
		}
	};

}
