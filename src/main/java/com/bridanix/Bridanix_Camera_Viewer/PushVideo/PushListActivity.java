/*
 * Shows push-event records in two levels held in mLevel: a list of dates, and the events of one
 * chosen date or of the "recent" query. Each level is loaded by its own AsyncTask that calls
 * PushServer.getPush on a background thread, stores the array in the shared data field and, back
 * on the UI thread, hands it to the adapter, swaps the list's click listener and updates the
 * caption. The adapter builds date rows or event rows from mLevel alone, so the level and the
 * loaded data must change together. Back and home step from events to dates and from dates out of
 * the activity; an event click opens PushVideoActivity for an online node.
 */
package com.bridanix.Bridanix_Camera_Viewer.PushVideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeController;
import com.bridanix.Bridanix_Camera_Viewer.PushServer;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushListActivity extends SherlockFragmentActivity {
	/**
	 * Read with a default of true by both loaders to choose between the ipcam and dvr query APIs.
	 */
	public static final String EXTRA_TARGET_IS_IPCAM_OR_DVR = "IPCAM_OR_DVR";
	/**
	 * When true the activity opens directly on the recent events instead of the date list.
	 */
	public static final String FROM_PUSH = "FROM_PUSH";
	
	private Handler mHandler = new Handler();
	/**
	 * Shared by both loaders; non-null means a dialog is showing, and each loader nulls it after
	 * dismissing it or on cancel.
	 */
	private ProgressDialog mProgressDialog;
	private ListView mListView;
	private PushListAdapter mAdapter;
	private TextView mLogCaptionTextView;
	private LogDisplayMode mLevel;
	
	private String mDateSelected;
	/**
	 * Written in doInBackground of either loader and read in its onPostExecute.
	 */
	private JSONArray data;
	private Boolean inIpcam;
	
	private Boolean enterFromPush;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.push_list);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
		mLogCaptionTextView = (TextView) findViewById(R.id.push_list_caption);
		
		mListView = (ListView) findViewById(R.id.log_browser_list);
		mAdapter = new PushListAdapter();
		mListView.setAdapter(mAdapter);

		enterFromPush = getIntent().getBooleanExtra(FROM_PUSH, false);
		
		mLevel = LogDisplayMode.Date;
		
		if (enterFromPush){
			mLevel = LogDisplayMode.Log;
			// "recent" goes to the server unchanged, skipping the date reformatting in
			// LoadLogListAsyncForDate.
			mDateSelected = "recent";
		}
		
	}

	@Override
	protected void onResume() {
		// Runs on first start too, so onCreate only picks the level and every resume refetches
		// that level from the server.
		switch (mLevel){
		case Date:
		    new LoadDateListAsync().execute();
			break;
		case Log:
		    new LoadLogListAsyncForDate().execute(new String[] {mDateSelected});	
			break;
		default:
			break;
		
		}
		super.onResume();
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home at the date level closes the activity; at the event level it reloads the dates
			// and switches back; every item is reported handled.
			switch(mLevel){
			case Date:
				finish();
				return true;
			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				return true;
			default:
				return true;
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back mirrors the home button; at the Display level it does nothing but is still
			// consumed.
			switch(mLevel){
			case Date:
				finish();
				break;
			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				break;
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
			// At the date level every item is a date string, used as the key for the event query.
			mDateSelected = (String) mAdapter.getItem(position);
			new LoadLogListAsyncForDate().execute(new String[]{ mDateSelected });
			// Set after the task starts; the new rows appear only when its onPostExecute passes
			// the events to the adapter.
			mLevel = LogDisplayMode.Log;
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickBrowsePushVideo = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
			JSONObject item = (JSONObject) mAdapter.getItem(position);
			try {
				String pushNode = item.getString("mac");
				IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
				NodeController node = ipCamPool.getNodeByMac(pushNode);
				// Clicks on unknown or offline nodes are ignored; the event's whole JSON object
				// goes to PushVideoActivity as the "message" extra.
				if (node != null && node.getState().isOnline()){
					Intent intentToPushVideoActivity = new Intent(PushListActivity.this, PushVideoActivity.class);
			        intentToPushVideoActivity.putExtra("message", item.toString());
			        startActivity(intentToPushVideoActivity);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		}
	};
	
	private class PushListAdapter extends BaseAdapter {
		private JSONArray mData;
		
		public void setData(JSONArray data){
			mData = data;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData != null? mData.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when no data is loaded or the position cannot be read from the array.
			try {
				if (mData != null){
					return mData.get(position);
				}else{
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: every call inflates a fresh row, and the row type depends
			// on mLevel rather than on the item.
			View view = null;
			
			if (mLevel == LogDisplayMode.Date)
				view = generateDateItem(position);
			else if (mLevel == LogDisplayMode.Log)
				view = generateLogItem(position);
			else
				LogUtil.e("Undefined Mode: " + mLevel.toString());
			
			return view;
		}
		
		private View generateDateItem(int position){
			View row = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_date_item, null);
			TextView logContent = (TextView) row.findViewById(R.id.log_content);
			String mDate;
			try {
			    mDate = mData.getString(position);
			    logContent.setText(mDate);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return row;
		}
		
		private View generateLogItem(int position){
			LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
			View row = inflater.inflate(R.layout.push_item, null);
			TextView logTimeText = (TextView) row.findViewById(R.id.log_time);
			TextView logNodeText = (TextView) row.findViewById(R.id.log_node);
			TextView logChannelText = (TextView) row.findViewById(R.id.log_ch);
			TextView offText = (TextView) row.findViewById(R.id.log_offline);
			try {
				JSONObject push = mData.getJSONObject(position);
				String pushTime = push.getString("time");
				String pushNode = push.getString("mac");
				int pushCh = Integer.parseInt(push.getString("ch"));
				// ch is zero-based, so "0" is shown as "CH 1".
				String channelName = "CH " + (pushCh + 1);
				// Keeps only the text after the last space, so "x 12:30:05" shows "12:30:05"; a
				// time with no space stays whole.
				pushTime = pushTime.substring(pushTime.lastIndexOf(' ') + 1, pushTime.length());
				logTimeText.setText(pushTime);
				IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
				NodeController node = ipCamPool.getNodeByMac(pushNode);
				// For a known node its site name replaces the MAC and its site channel name
				// replaces "CH n"; offline nodes get the offline label.
				if (node != null){
					pushNode = node.getSite().getName();
					if (!node.getState().isOnline())
						offText.setVisibility(android.view.View.VISIBLE);
				}
				logNodeText.setText(pushNode);
				
				// A negative ch hides the channel label; INVISIBLE still keeps its space in the
				// row.
				if (pushCh >= 0){
					logChannelText.setVisibility(android.view.View.VISIBLE);
					if(node != null)
						channelName = node.getSite().getChannelName(pushCh);
					logChannelText.setText(channelName);
				}else{
					logChannelText.setVisibility(android.view.View.INVISIBLE);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return row;
		}
	}
	
	private enum LogDisplayMode{
		Date, 
		Log,
		Display
	}
	private class LoadDateListAsync extends
			AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// Reuses a dialog already showing from the other loader rather than stacking a second
			// one.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling while dates load leaves the activity.
								mProgressDialog = null;
								finish();
							}
						});
			}
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			inIpcam = getIntent().getBooleanExtra(EXTRA_TARGET_IS_IPCAM_OR_DVR, true);
			
			if (inIpcam)
			   data = PushServer.getPush(PushServer.GET_DATE_IPCAM_QUERY_API); // ipcam
			else
			   data = PushServer.getPush(PushServer.GET_DATE_DVR_QUERY_API); // dvr
			
			return data;
		}

		@Override
		protected void onPostExecute(final JSONArray list) {
		    
			// data is the same array that doInBackground returned as list.
			mAdapter.setData(data);
			mListView.setOnItemClickListener(onItemClickBrowseLogItem);
            // The caption is hidden when dates exist and shows the no-record message otherwise.
            if (mAdapter.getCount() > 0)
            	mLogCaptionTextView.setVisibility(View.GONE);
            else{
	        	mLogCaptionTextView.setText(R.string.msg_no_record);
	        	mLogCaptionTextView.setVisibility(View.VISIBLE);
            }
            if (enterFromPush){
            	// After a push entry the action bar drops its title and keeps the home and up
            	// icons.
            	getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
            }
            if (mProgressDialog != null) {
            	mProgressDialog.dismiss();
	            mProgressDialog = null;
            }
		    
			super.onPostExecute(list);
		}

	}
	
	private class LoadLogListAsyncForDate extends
				AsyncTask<String, Void, JSONArray> {

			@Override
			protected void onPreExecute() {
				
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
					mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling while events load returns to the date level; only
									// a push entry starts loading dates, otherwise the adapter
									// keeps whatever it showed before.
									cancel(true);
									mProgressDialog = null;
									
									if (enterFromPush){
										new LoadDateListAsync().execute();
									}
									mLevel = LogDisplayMode.Date;
								}
							});
				}
				super.onPreExecute();
			}

			@Override
			protected JSONArray doInBackground(String... params) {
				String date = params[0];
				if (!date.equals("recent")){
    				// A date of the form YYYY-MM-DD is cut to YYYYMMDD from characters 0-3, 5-6
    				// and 8-9, so any value other than "recent" needs at least 10 characters.
    				String yy = date.substring(0, 4);
    				String mm = date.substring(5, 7);
    				String dd = date.substring(8, 10);
    				date = yy + mm + dd;
				}
				inIpcam = getIntent().getBooleanExtra(EXTRA_TARGET_IS_IPCAM_OR_DVR, true);
				
				if (inIpcam)
				   data = PushServer.getPush(PushServer.GET_DAY_IPCAM_PUSH_QUERY_API, date); // ipcam
				else
				   data = PushServer.getPush(PushServer.GET_DAY_DVR_PUSH_QUERY_API, date); // dvr
				
				return data;
			}

			@Override
			protected void onPostExecute(final JSONArray list) {
				// Made non-cancelable so its cancel handler cannot run once results are in.
				if (mProgressDialog != null)
               	    mProgressDialog.setCancelable(false);
				
			    mAdapter.setData(data);
			    // Event rows get the listener that opens the video; the date listener is set again
			    // only by LoadDateListAsync.
			    mListView.setOnItemClickListener(onItemClickBrowsePushVideo);
			    
			    if (enterFromPush){
			    	ActionBar actionBar = getSupportActionBar();
			    	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			    	
			    	actionBar.setTitle(R.string.actionbar_back);
				   if (mAdapter.getCount() > 0){
					   JSONObject item = (JSONObject) mAdapter.getItem(0);
					   try {
						    String pushTime = item.getString("time");
						    // The text before the last space of the first event's time replaces
						    // "recent" in mDateSelected, so the caption names that day; it must
						    // fit the 10-character date form to be reloaded.
						    mDateSelected = pushTime.substring(0, pushTime.lastIndexOf(' '));
					   } catch (JSONException e) {
						    e.printStackTrace();
					   }
				   }else
				       // Only shown: mDateSelected stays the date that a resume loads again.
				       mLogCaptionTextView.setText(R.string.msg_no_record);	  
			    }
			    
				// After a push entry with no events, the no-record text set above stays in the
				// caption.
				if (!enterFromPush || mAdapter.getCount() > 0)
					mLogCaptionTextView.setText(mDateSelected);
				mLogCaptionTextView.setVisibility(View.VISIBLE);  
							
				if (mProgressDialog != null) {
		            mProgressDialog.dismiss();
		            mProgressDialog = null;
				}
			    super.onPostExecute(list);
			}	
	}
}
