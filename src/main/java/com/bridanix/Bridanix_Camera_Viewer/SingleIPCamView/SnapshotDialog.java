/*
 * Dialog that fetches a still image from one IP camera, shows it, and saves it as a JPEG to a
 * chosen folder. onCreate wires the views and suggests a folder and a timestamped file name. The
 * first time the window gains focus, a LoadSnapshotAsync fetches the picture off the UI thread.
 * While a load runs, save, refresh and folder picking are unhooked, and afterwards save is
 * rehooked only if a bitmap came back. Saving writes the file, dismisses the dialog on success,
 * and shows a toast with the outcome either way.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryCallback;
import com.obnonor.utils.PickDirectoryDialog.PickDirectoryDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class SnapshotDialog extends Dialog {

	/**
	 * Cleared on the first focus gain so the automatic load runs only once per dialog instance.
	 */
	private boolean firstTime = true;

	private IPCamController mIPCam;
	private Context mContext;

	private Bitmap mSnapshot;

	private ImageView mSnapshotImage;
	private EditText mSnapshotFilename;
	private TextView mSnapshotPath;
	
	private ImageButton mSnapshotSave;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	
	private ImageButton mSnapshotPathSelect;

	private View.OnClickListener saveSnapshot = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String path = mSnapshotPath.getText().toString();
			String filename = mSnapshotFilename.getText().toString();
			// Folder and name are joined with a slash, so folder "a" and name "b.jpg" give
			// "a/b.jpg". The name is used as typed, with no extension added.
			String fullPath = path + "/" + filename;
			String message = "";

			try {
				// FileOutputStream throws FileNotFoundException when the folder is missing or the
				// file cannot be opened, which leads to the please-check-path message.
				FileOutputStream fileOutputStream = new FileOutputStream(fullPath);
				BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

				// The save button is only hooked up again once a load has finished with a picture,
				// so mSnapshot has been set here.
				mSnapshot.compress(CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();

				message = mContext.getString(R.string.snapshot_saved_in) + " " + fullPath;
				// The dialog closes only after a successful write; on either exception it stays
				// open so the path or name can be changed.
				SnapshotDialog.this.dismiss();

			} catch (FileNotFoundException e) {
				message = mContext.getString(R.string.snapshot_save_error) + ", " + mContext.getString(R.string.please_check_path);
				e.printStackTrace();
			} catch (IOException e) {
				message = mContext.getString(R.string.snapshot_save_error) + ", " + mContext.getString(R.string.io_error);
				e.printStackTrace();
			}

			// Shown for both outcomes, with the saved path or the error reason.
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	};

	private View.OnClickListener refreshSnapshot = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each tap starts a new load. onPreExecute unhooks this listener, so no second tap
			// registers until the load ends.
			new LoadSnapshotAsync().execute();
		}
	};

	private View.OnClickListener leaveDialog = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			SnapshotDialog.this.dismiss();
		}
	};

	public SnapshotDialog(Context context, IPCamController ipcam) {
		super(context);
		this.mContext = context;
		this.mIPCam = ipcam;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snapshot_dialog);

		mSnapshotImage = (ImageView) findViewById(R.id.snapshot_dialog_snapshot);

		mSnapshotFilename = (EditText) findViewById(R.id.snapshot_dialog_filename);
		mSnapshotPath = (TextView) findViewById(R.id.snapshot_dialog_path);
		mSnapshotPathSelect = (ImageButton) findViewById(R.id.snapshot_dialog_path_select);
		
		mSnapshotSave = (ImageButton) findViewById(R.id.snapshot_dialog_save);
		mSnapshotRefresh = (ImageButton) findViewById(R.id.snapshot_dialog_refresh);
		mSnapshotDiscard = (ImageButton) findViewById(R.id.snapshot_dialog_discard);

		mSnapshotPathSelect.setOnClickListener(LookUpPath);
		
		String snapshotPath = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
		Date current = new Date(System.currentTimeMillis());
	    // The suggested name is the site name, an underscore, a 15-character yyyyMMdd_HHmmss local
	    // timestamp, then .jpg.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    String outputFilename = mIPCam.getSite().getName()+"_"+sdf.format(current)+".jpg";
	    
		mSnapshotPath.setText(snapshotPath);
		mSnapshotFilename.setText(outputFilename);

		mSnapshotSave.setOnClickListener(saveSnapshot);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotDiscard.setOnClickListener(leaveDialog);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Loading waits for the first focus gain instead of starting in onCreate, and firstTime
		// keeps later focus changes from starting it again.
		if (hasFocus && firstTime) {
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	private void activateButtons() {
		// The discard button is never unhooked here or in deactivateButtons, so the dialog can be
		// closed even during a load.
		mSnapshotSave.setOnClickListener(mSnapshot != null ? saveSnapshot : null);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
	}

	private void deactivateButtons() {
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
	}
	
	private View.OnClickListener LookUpPath = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker starts at the folder currently shown, and ModifyCurrentPath writes the
			// choice back as an absolute path.
			PickDirectoryDialog mPickDirectoryDialog = new PickDirectoryDialog(mContext, mSnapshotPath.getText().toString(), ModifyCurrentPath);
			
			mPickDirectoryDialog.show();
		}
	};
	
	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback(){

		@Override
		public void onSelected(File pathSelected) {
			mSnapshotPath.setText(pathSelected.getAbsolutePath());
		}
		
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread and touch views, while doInBackground
	 * only talks to the camera.
	 */
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			deactivateButtons();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap snapshot;
			// H.264 cameras and video servers go through updateAndGetSnapShotFunction; any other
			// camera goes through getSnapshot.
			if (mIPCam.getState().isH264() || mIPCam.getSite().isVideoServer()) {
				snapshot = mIPCam.updateAndGetSnapShotFunction();
			}
			else {
				snapshot = mIPCam.getSnapshot();
			}
			return snapshot;
		}

		@Override
		protected void onPostExecute(Bitmap snapshot) {
			// Refresh and path become active again even if the snapshot came back null; save only
			// with a picture.
			mSnapshotImage.setImageBitmap(snapshot);
			mSnapshot = snapshot;
			activateButtons();
			super.onPostExecute(snapshot);
		}
	}

}
