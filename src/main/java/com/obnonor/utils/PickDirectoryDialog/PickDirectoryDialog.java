/*
 * Shows a title-less dialog for browsing the file system one directory at a time and reports the
 * chosen directory through a callback. Gaining window focus, tapping a subdirectory or tapping the
 * ".." row each starts a GetDirectoryAsync task, which lists the subdirectories of
 * mCurrentDirectory off the UI thread and then swaps in a new adapter. While a task runs, a
 * loading image covers the list and the select button has no listener. The select button hands
 * mCurrentDirectory to the callback and closes the dialog; discard only closes it.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridanix.Bridanix_Camera_Viewer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickDirectoryDialog extends Dialog {
	private static final String TAG = "PickDirectoryDialog";
	private Context mContext;
	private ListView mDirectoryListView;
	private TextView mDirectoryShow;
	private ImageButton mButtonSelected, mButtonDiscard;
	private ImageView mDirectoryImageView;
	private List<File> mSubDirectories = new ArrayList<File>();
	private PickDirectoryCallback onSelectedCallback;
	/**
	 * The directory shown or about to be loaded; item clicks change it before starting a task, and
	 * each task takes a copy of the reference when it starts.
	 */
	private File mCurrentDirectory;
	private AdapterView.OnItemClickListener goDirectory = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File itemSelected = mSubDirectories.get(position);
			// The name test comes first because the ".." row is a relative File, so going up uses
			// the current directory's parent instead; a tapped entry that is no longer a directory
			// is ignored.
			if (itemSelected.getName().equals("..")) {
				if (mCurrentDirectory.getParentFile() != null) {
					mCurrentDirectory = mCurrentDirectory.getParentFile();
					new GetDirectoryAsync().execute();
				}
			} else if (itemSelected.isDirectory()) {
				mCurrentDirectory = itemSelected;
				new GetDirectoryAsync().execute();
			}
		}
	};

	private View.OnClickListener reportPathSelected = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			onSelectedCallback.onSelected(mCurrentDirectory);
			dismiss();
		}
	};

	private View.OnClickListener onDiscard = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	public PickDirectoryDialog(Context context, String initialPath, PickDirectoryCallback onSelected) {
		super(context);
		mContext = context;
		mCurrentDirectory = new File(initialPath);
		onSelectedCallback = onSelected;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_directory_dialog);
		mDirectoryShow = (TextView) findViewById(R.id.dialog_directory_current);
		mDirectoryListView = (ListView) findViewById(R.id.dialog_directory_list);
		mDirectoryListView.setOnItemClickListener(goDirectory);
		mDirectoryImageView = (ImageView) findViewById(R.id.dialog_directory_list_not_ready);
		mButtonSelected = (ImageButton) findViewById(R.id.dialog_directory_save);
		mButtonSelected.setOnClickListener(reportPathSelected);
		mButtonDiscard = (ImageButton) findViewById(R.id.dialog_directory_discard);
		mButtonDiscard.setOnClickListener(onDiscard);
		mDirectoryImageView.setBackgroundResource(R.drawable.loading);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reloads on every focus gain, so the first listing appears once the dialog is shown and
		// the list is refreshed whenever the dialog regains focus.
		if (hasFocus)
			new GetDirectoryAsync().execute();
		super.onWindowFocusChanged(hasFocus);
	}

	private class GetDirectoryAsync extends AsyncTask<Void, Void, Void> {
		private File mCurrentPath;
		private List<File> mDirectories;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Taken on the UI thread so the background listing and the path label in onPostExecute
			// use the same directory.
			mCurrentPath = mCurrentDirectory;
			// With no listener, taps on the select button do nothing until onPostExecute restores
			// it.
			mButtonSelected.setOnClickListener(null);
			mDirectoryListView.setVisibility(View.INVISIBLE);
			mDirectoryImageView.setVisibility(View.VISIBLE);
			// Each task fills a list of its own on the worker thread; the shown list and its
			// adapter are replaced only when the task ends.
			mDirectories = new ArrayList<File>();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (mCurrentPath.isDirectory()) {
				if (mCurrentPath.getParentFile() != null) {
					// The ".." row is added only when a parent exists; if the path is not a
					// directory, the list stays empty but the path is still shown.
					mDirectories.add(new File(".."));
				}
				File[] fs = mCurrentPath.listFiles();
				// listFiles() returns null for unreadable directories
				if (fs != null) {
					for (File f : fs) {
						if (f.isDirectory()) {
							mDirectories.add(f);
						}
					}
				}
				return null;
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			mDirectoryShow.setText(mCurrentPath.getAbsolutePath());
			mSubDirectories = mDirectories;
			mDirectoryListView.setAdapter(new DirectoryAdapter(mContext, mSubDirectories));
			mButtonSelected.setOnClickListener(reportPathSelected);
			mDirectoryListView.setVisibility(View.VISIBLE);
			mDirectoryImageView.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}

	}

}
