/*
 * Shows a dialog that fetches one still image from a DVR channel, previews it and writes it to
 * storage as a JPEG file. onCreate fills in a default folder and a generated file name. The first
 * time the window gains focus, LoadSnapshotAsync fetches the image off the UI thread and disables
 * the save, refresh and folder buttons until the image returns. The folder picker writes its
 * choice back into the path field, and the save listener reads that field together with the file
 * name field.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleDvrView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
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

public class DvrSnapshotDialog extends Dialog {

	private Context mContext;
	/**
	 * Holds the latest fetched image. It is null until the first fetch finishes, or after a fetch
	 * that returned null, and the save listener compresses whatever is held here.
	 */
	private Bitmap mSnapshot;

	private ImageView mSnapshotImage;
	private EditText mSnapshotFilename;
	private ImageButton mSnapshotRefresh;
	private ImageButton mSnapshotDiscard;
	private ImageButton mSnapshotSave;
	private TextView mSnapshotPath;
	private ImageButton mSnapshotPathSelect;

	private DvrController mDvr;
	private int mChannel;

	/**
	 * Makes onWindowFocusChanged start the fetch only on the first focus gain, so focus coming
	 * back after the folder picker closes does not fetch again.
	 */
	private boolean firstTime = true;
	
	public DvrSnapshotDialog(Context context, DvrController mDvrSelected, int channel){
		super(context);
		mContext = context;
		mDvr = mDvrSelected;
		mChannel = channel;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Remove the title bar */
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        // put layout
        this.setContentView(R.layout.snapshot_dialog);
        
        mSnapshotImage = (ImageView)findViewById(R.id.snapshot_dialog_snapshot);
        mSnapshotFilename = (EditText)findViewById(R.id.snapshot_dialog_filename);
        mSnapshotPath = (TextView)findViewById(R.id.snapshot_dialog_path);
        mSnapshotPathSelect = (ImageButton)findViewById(R.id.snapshot_dialog_path_select);
        mSnapshotSave = (ImageButton)findViewById(R.id.snapshot_dialog_save);
        mSnapshotRefresh = (ImageButton)findViewById(R.id.snapshot_dialog_refresh);
        mSnapshotDiscard = (ImageButton)findViewById(R.id.snapshot_dialog_discard);
        
        mSnapshotPathSelect.setOnClickListener(LookUpPath);
        
        String snapshotPath = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
        java.util.Date now = new Date(System.currentTimeMillis()); 
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The name is the site name, then "_CH", then the one-based channel, then a
        // yyyyMMdd_HHmmss stamp with no separator before it. Channel 0 of a site named Lobby gives
        // Lobby_CH1 followed directly by the stamp and .jpg.
        String outputFilename = mDvr.getSite().getName()+"_CH"+Integer.toString(mChannel+1)+sdf.format(now)+".jpg";
        
        mSnapshotPath.setText(snapshotPath);
        mSnapshotFilename.setText(outputFilename);
        
        mSnapshotSave.setOnClickListener(saveSnapshot);
        mSnapshotRefresh.setOnClickListener(refreshSnapshot);
        mSnapshotDiscard.setOnClickListener(leaveDialog);
         
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && firstTime){			
			firstTime = false;
			new LoadSnapshotAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private class LoadSnapshotAsync extends AsyncTask<Void, Void, Bitmap>{
		
		@Override
		protected void onPreExecute() {
			mSnapshotImage.setImageResource(R.drawable.loading);
			// Clears the save, refresh and folder listeners so no second fetch or save can start
			// while this one runs. Discard stays active.
			deactivateButtons();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs on a worker thread, and the controller's result, which may be null, is handed
			// to onPostExecute on the UI thread.
			return mDvr.updateAndGetSnapshot(mChannel);
		}
		
		@Override
		protected void onPostExecute(Bitmap snapshot){
			// Whatever the fetch returns is stored and shown as is; refresh and path come back in
			// either case, save only with a picture.
			mSnapshotImage.setImageBitmap(snapshot);
			mSnapshot = snapshot;
			activateButtons();
			super.onPostExecute(snapshot);
		}
			
	}
	
	private void activateButtons(){
		// Save is re-enabled only when an image came back, so after a null fetch only refresh,
		// folder and discard respond.
		mSnapshotSave.setOnClickListener(mSnapshot != null ? saveSnapshot : null);
		mSnapshotRefresh.setOnClickListener(refreshSnapshot);
		mSnapshotPathSelect.setOnClickListener(LookUpPath);
	}
	
	private void deactivateButtons(){
		mSnapshotSave.setOnClickListener(null);
		mSnapshotRefresh.setOnClickListener(null);
		mSnapshotPathSelect.setOnClickListener(null);
	}
	
	private View.OnClickListener saveSnapshot = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			String path = mSnapshotPath.getText().toString();
			String filename = mSnapshotFilename.getText().toString();
			// The folder and the name are joined with a slash, so folder dir and name a.jpg give
			// dir/a.jpg.
			String fullPath = path+"/"+filename;
			String message;
			
			try {
				// Throws FileNotFoundException when the file cannot be opened at that path, which
				// leads to the check-path message.
				FileOutputStream f = new FileOutputStream(fullPath);
				BufferedOutputStream bos = new BufferedOutputStream(f);
				// Encodes the image as JPEG at quality 80 into the buffered stream. Flush and
				// close then push the bytes to the file, and an IOException from either gives the
				// I/O error message.
				mSnapshot.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
				message = mContext.getString(R.string.snapshot_saved_in)+" "+fullPath;
				// The dialog is dismissed only on success. On either error it stays open, so the
				// folder or name can be changed and save pressed again.
				DvrSnapshotDialog.this.dismiss();
			} catch (FileNotFoundException e) {
				message = mContext.getString(R.string.snapshot_save_error)+", "+mContext.getString(R.string.please_check_path);
				e.printStackTrace();
			} catch (IOException e) {
				message = mContext.getString(R.string.snapshot_save_error)+", "+mContext.getString(R.string.io_error);
				e.printStackTrace();
			}
			
			// One toast is shown on every path, success or error.
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			
		}
		
	};
	
	private View.OnClickListener refreshSnapshot = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Buttons are cleared while a fetch runs, so a click here starts a fetch only when
			// none is in progress.
			new LoadSnapshotAsync().execute();
		}		
	};
	
	private View.OnClickListener leaveDialog = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			DvrSnapshotDialog.this.dismiss();
		}		
	};
	
	private View.OnClickListener LookUpPath = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the picker at the folder shown now, and the choice comes back through
			// ModifyCurrentPath.
			new PickDirectoryDialog(mContext, mSnapshotPath.getText().toString(), ModifyCurrentPath).show();
		}
	};
	
	private PickDirectoryCallback ModifyCurrentPath = new PickDirectoryCallback(){
		@Override
		public void onSelected(File pathSelected) {
			// Setting the text view is enough, because the save listener reads the folder from it.
			mSnapshotPath.setText(pathSelected.getAbsolutePath());
		}
	};
}
