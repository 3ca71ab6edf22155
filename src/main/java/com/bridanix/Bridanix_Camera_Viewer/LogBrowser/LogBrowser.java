/*
 * Walks a camera's playback records on three levels: a list of dates, the entries of one date, and
 * the display of one entry. mLevel records the current level. onResume reloads the list for that
 * level, and both the action-bar home button and the back key step one level up, finishing the
 * activity only at the date level. Lists and images are fetched from the camera controller in
 * AsyncTasks or a thread, then applied to views on the main thread. Each list load installs its
 * own item-click listener, so a tap is resolved against the list just loaded. Image sequences play
 * frame by frame and stop when the shared isRun flag is cleared.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.PushVideo.PushVideoActivity;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.ffmpeg.FfmpegMediaPlayer;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Browses the playback logs of the selected IP camera: dates, then the
 * entries of a date, then the chosen image, video or image sequence.
 */
public class LogBrowser extends SherlockFragmentActivity {
	private IPCamController mIPCam;
	/**
	 * Serial of the camera chosen elsewhere in the app, used to look the controller up in the
	 * application's pool.
	 */
	private Integer mIPCamSn;
    private ListView mLogListView;
    private LogAdapter mLogAdapter;
    /**
     * mDateSelected must have at least eight characters, because the entry-list load cuts it into
     * four, two and two characters.
     */
    private String mDateSelected, mLogSelected;
    private ImageView mLogImageView;
    private SeekBar mLogImageSeekBar;
    private TextView mLogCaptionTextView;
	private LinearLayout mLogInfoArea;
    /**
     * Both lists are assigned on a background thread. Click handlers index them in reverse, so
     * position 0 maps to the last element.
     */
    private ArrayList<String> mDateList;
    private ArrayList<String> mLogList;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views safely from the playback thread.
	 */
	private Handler mHandler = new Handler();
    private boolean isRun = false;
    private LogDisplayMode mLevel;
    /**
     * Set when an entry list loads, and reused by the playback thread constructors to build their
     * caption.
     */
    private String year;
    private String month;
    private String date;
    private FfmpegMediaPlayer mPlayer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only views and state are prepared here; the first list load happens in onResume, which
		// follows onCreate.
		setContentView(R.layout.log_browser);
        ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		
        mIPCamSn = IPCamApplication.getInstance().getIPCamSelected();
		mIPCam = IPCamApplication.getInstance().getIPCamPool().getIPCam(mIPCamSn);
		mLogCaptionTextView = (TextView) findViewById(R.id.log_browser_caption);
		mLogListView = (ListView) findViewById(R.id.log_dialog_list);
		mLogInfoArea = (LinearLayout) findViewById(R.id.log_browser_info);
		mLogImageView = (ImageView) findViewById(R.id.log_browser_image);
		mLogImageSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);
		mLogAdapter = new LogAdapter();
		mLogListView.setAdapter(mLogAdapter);
        mLevel = LogDisplayMode.Date;
    }
	@Override
	protected void onResume() {
		// Display reloads nothing. A sequence stopped by onPause leaves its last frame shown, with
		// seek and tap controls enabled.
		switch(mLevel){
		case Date:
			new LoadDateListAsync().execute();
			break;
		case Log:
			new LoadLogListAsyncForDate().execute(mDateSelected);
			break;
		case Display:
			break;
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
        // Clearing the flag ends any playback loop at its next check.
        isRun = false;
        if(mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; every item reports handled.
		super.onOptionsItemSelected(item);
		
		switch(item.getItemId()) {
		default:
			break;
        case android.R.id.home:
        	if(mPlayer != null) {
    			mPlayer.release();
    			mPlayer = null;
    		}
        	switch(mLevel){
    		case Date:
    			finish();
    			break;
    		case Log:
    			new LoadDateListAsync().execute();
    	    	mLevel = LogDisplayMode.Date;
    			break;
    		case Display:
    			// Sequence controls are detached and hidden before the list returns, so a stale
    			// tap or seek cannot start another load over the list.
    			mLogImageView.setOnClickListener(null);
        		mLogImageSeekBar.setVisibility(View.GONE);
        		mLogImageSeekBar.setEnabled(false);
        		mLogImageSeekBar.setOnSeekBarChangeListener(null);
    			new LoadLogListAsyncForDate().execute(mDateSelected);
    	    	mLevel = LogDisplayMode.Log;
    			break;
    		}
        	return true;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back is consumed and moves up one level; only at the date level does it finish the
		// activity.
		if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
        	if(mPlayer != null) {
    			mPlayer.release();
    			mPlayer = null;
    		}
        	switch(mLevel){
    		case Date:
    			finish();
    			break;
    		case Log:
    			new LoadDateListAsync().execute();
    	    	mLevel = LogDisplayMode.Date;
    			break;
    		case Display:
    			mLogImageView.setOnClickListener(null);
        		mLogImageSeekBar.setVisibility(View.GONE);
        		mLogImageSeekBar.setEnabled(false);
        		mLogImageSeekBar.setOnSeekBarChangeListener(null);
    			new LoadLogListAsyncForDate().execute(mDateSelected);
    	    	mLevel = LogDisplayMode.Log;
    			break;
    		}	
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
    private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Reverse mapping: with five dates, position 0 picks index 4 and position 1 picks
        	// index 3.
        	mDateSelected = mDateList.get(mDateList.size()-1-position);
        	new LoadLogListAsyncForDate().execute(mDateSelected);
        	// The level changes after execute. onPreExecute has already run synchronously on this
        	// thread by then.
        	mLevel = LogDisplayMode.Log;
        }
    };
    
    /**
     * Loads the date list: getPlayBack is called with null instead of a date.
     */
    private class LoadDateListAsync extends AsyncTask<Void, Void, ArrayList<String>>{

    	@Override
    	protected void onPreExecute() {
    		mLogListView.setVisibility(View.VISIBLE);
			mLogInfoArea.setVisibility(View.INVISIBLE);
    		// The adapter switches mode before data arrives, so the old list is redrawn in date
    		// mode until onPostExecute replaces it.
    		mLogAdapter.setDateMode();
    		mLogAdapter.notifyDataSetChanged();
    		mLogCaptionTextView.setText(mIPCam.getSite().getName());
    		mLogCaptionTextView.setVisibility(View.GONE);
    		super.onPreExecute();
    	}
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			mDateList = mIPCam.getPlayBack(null);
			return mDateList;
		}
    	@Override
    	protected void onPostExecute(ArrayList<String> list) {
    		// The field and the parameter are the same list returned from doInBackground.
    		mLogAdapter.setList(mDateList);
    		mLogAdapter.notifyDataSetChanged();
            // The date listener is attached only once mDateList is filled, since the handler
            // indexes it.
            mLogListView.setOnItemClickListener(onItemClickBrowseLogItem);
    		super.onPostExecute(list);
    	}
    }
    
    private AdapterView.OnItemClickListener onItemClickShowLogImage = new AdapterView.OnItemClickListener() {
    	
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	mLogSelected = mLogList.get(mLogList.size()-1-position);
            LogUtil.v(mLogSelected);
            // Type is the text after the last dot. For "a/120530.jpg" it is "jpg". For
            // "x.d/12oclock" it is longer than three, so the part after the slash, "12oclock", is
            // cut to characters 2 to 7, giving "oclock". That cut needs at least eight characters
            // after the slash.
            String type = mLogSelected.substring(mLogSelected.lastIndexOf('.')+1, mLogSelected.length());
            if(type.length() > 3) {
            	type = type.substring(type.lastIndexOf('/')+1, type.length());
            	type = type.substring(2, 8);
            }
	    	
            LogUtil.v(type);
            if(type.equalsIgnoreCase("jpg")){
		        new LoadLogImageAsync().execute(mLogSelected);
		        mLevel = LogDisplayMode.Display;
            }
            else if(type.equalsIgnoreCase("avi")){
            	// The controller turns the entry into a stream URL, which is handed to
            	// PushVideoActivity with the site name and a display time.
            	String url = mIPCam.getAvi(mLogSelected);
		        LogUtil.e(url);
		        // The last path segment is read as hhmmss. For "120530.avi" the extra becomes the
		        // date plus " 12:05:30". It needs at least six characters.
		        String time = mLogSelected.substring(mLogSelected.lastIndexOf('/')+1,mLogSelected.length());
		        String hr = time.substring(0, 2);
		        String min = time.substring(2, 4);
		        String sec = time.substring(4, 6);
		        
		        Intent intentAviViewer = new Intent(LogBrowser.this, PushVideoActivity.class);
		        intentAviViewer.putExtra("uri", url);
		        intentAviViewer.putExtra("nodeName", mIPCam.getSite().getName());
		        intentAviViewer.putExtra("videoTime", mDateSelected+" "+hr+":"+min+":"+sec);
	            startActivity(intentAviViewer);
            }
            else if(type.equalsIgnoreCase("oclock")){
            	String log = mLogSelected.substring(mLogSelected.lastIndexOf('/')+1, mLogSelected.length());
                LogUtil.v("Motion JPEG "+log);
		        new PlayLogImageThread(log).start();
		        mLevel = LogDisplayMode.Display;
            }
	        else{
	        	String log = mLogSelected.substring(mLogSelected.lastIndexOf('/')+1, mLogSelected.length());
                LogUtil.v("Motion JPEG "+log);
		        new PlayLogImageThread(log).start();
		        mLevel = LogDisplayMode.Display;
	        }
        }
    };
    
    /**
     * Loads the entries of the date passed to execute and shows the date as a caption.
     */
    private class LoadLogListAsyncForDate extends AsyncTask<String, Void, ArrayList<String>>{

    	@Override
    	protected void onPreExecute() {
	        // Showing the list stops any running sequence playback.
	        isRun = false;
    		mLogListView.setVisibility(View.VISIBLE);
			mLogInfoArea.setVisibility(View.INVISIBLE);
    	    mLogAdapter.setListMode();
    		mLogAdapter.notifyDataSetChanged();
    		// With mDateSelected laid out as four year, two month and two day characters, the
    		// caption joins them with hyphens.
    		year = mDateSelected.substring(0, 4);
            month = mDateSelected.substring(4, 6);
            date = mDateSelected.substring(6,8);
            mLogCaptionTextView.setText(year+"-"+month+"-"+date);
    		mLogCaptionTextView.setVisibility(View.VISIBLE);
    		super.onPreExecute();
    	}
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String dateString = params[0];
			mLogList = mIPCam.getPlayBack(dateString);
			return mLogList;
		}
    	@Override
    	protected void onPostExecute(ArrayList<String> list) {
    		mLogAdapter.setList(mLogList);
    		mLogAdapter.notifyDataSetChanged();
            mLogListView.setOnItemClickListener(onItemClickShowLogImage);
    		super.onPostExecute(list);
    	}
    }
    
    /**
     * Fetches and shows one image. It is used for a jpg entry and for a seek-bar jump within a
     * sequence.
     */
    private class LoadLogImageAsync extends AsyncTask<String, Void, Bitmap>{

    	@Override
    	protected void onPreExecute() {
    		mLogListView.setVisibility(View.INVISIBLE);
    		mLogInfoArea.setVisibility(View.VISIBLE);
    		mLogImageView.setImageResource(R.drawable.loading);
    		// The caption is filled but immediately hidden.
    		mLogCaptionTextView.setText(mIPCam.getSite().getName()+" / "+mDateSelected+" / "+mLogSelected);
    		mLogCaptionTextView.setVisibility(View.GONE);
    		super.onPreExecute();
    	}
		@Override
		protected Bitmap doInBackground(String... params) {
			String log = params[0];
			return mIPCam.getPlayBackImage(log);
		}
    	@Override
    	protected void onPostExecute(Bitmap bitmap) {
    		mLogImageView.setImageBitmap(bitmap);
    		super.onPostExecute(bitmap);
    	}
	}
    
	/**
	 * Plays an image sequence. The constructor runs on the caller's thread and sets up views; run
	 * fetches frames and posts each one to the main thread.
	 */
	private class PlayLogImageThread extends Thread {
		private ArrayList<String> logImageList;
		private Bitmap logImage;
		/**
		 * Reads logImage and imageSn when it runs, not when posted, so it shows whatever frame and
		 * index the thread holds at that moment.
		 */
		private Runnable postLogImage = new Runnable() {
			public void run() {
				mLogImageView.setImageBitmap(logImage);
				mLogImageSeekBar.setProgress(imageSn);
			}
		};
		private Runnable setupSeekBar = new Runnable(){
			public void run(){
				// Posted for every frame. With ten images the range is 0 to 9, matching list
				// indices, so progress can be used directly as an index.
				mLogImageSeekBar.setMax(logImageList.size()-1);
			}
		};
		/**
		 * Posted once the loop ends, whether the sequence finished or isRun was cleared. After
		 * that a tap restarts playback, and releasing the seek bar loads that single frame.
		 */
		private Runnable enableClicks = new Runnable(){
			public void run(){
	    		mLogImageView.setOnClickListener(restartMotionJpegPlayer);
	    		mLogImageSeekBar.setVisibility(View.VISIBLE);
	    		mLogImageSeekBar.setEnabled(true);
	    		mLogImageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						mLogImageView.setOnClickListener(null);
						// The tap listener is removed while the load starts, then restored.
						new LoadLogImageAsync().execute(logImageList.get(bar.getProgress()));
						mLogImageView.setOnClickListener(restartMotionJpegPlayer);
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {}
				});
			}
		};
		
		private View.OnClickListener restartMotionJpegPlayer = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Starts a new thread from the seek bar's position; it re-fetches the name list
				 // for the same path.
				 new PlayLogImageThread(mPath, mLogImageSeekBar.getProgress()).start();
			}
		};
		
		private String mPath;
		private int imageSn;
		public PlayLogImageThread(String path) {
			isRun = true;
			mPath = path;
			imageSn = 0;
			mLogCaptionTextView.setText(year+"-"+month+"-"+date+" Schedule Snapshot : "+path);
			mLogCaptionTextView.setVisibility(View.VISIBLE);
    		mLogListView.setVisibility(View.INVISIBLE);
			mLogInfoArea.setVisibility(View.VISIBLE);
    		mLogImageView.setImageResource(R.drawable.loading);
    		mLogImageSeekBar.setVisibility(View.GONE);
    		mLogImageSeekBar.setEnabled(false);
		}
		/**
		 * Same as the other constructor, but playback begins at the given index instead of 0.
		 */
		public PlayLogImageThread(String path, int start) {
			isRun = true;
			mPath = path;
			imageSn = start;
			mLogCaptionTextView.setText(year+"-"+month+"-"+date+" Schedule Snapshot : "+path);
			mLogCaptionTextView.setVisibility(View.VISIBLE);
    		mLogListView.setVisibility(View.INVISIBLE);
			mLogInfoArea.setVisibility(View.VISIBLE);
    		mLogImageView.setImageResource(R.drawable.loading);
    		mLogImageSeekBar.setVisibility(View.GONE);
    		mLogImageSeekBar.setEnabled(false);
		}
		@Override
		public void run() {
			// The frame names are fetched once per thread, for the selected date and this path.
			logImageList = mIPCam.getPlayBackMotionImage(mDateSelected, mPath);
			// isRun is shared by every playback thread. Each constructor sets it true, and onPause
			// and the entry-list load clear it. The loop ends after the last image, and then the
			// seek bar and click handlers are enabled.
			while(isRun && imageSn < logImageList.size()) {
				if (imageSn < logImageList.size()){
					logImage = mIPCam.getPlayBackImage(logImageList.get(imageSn));
					LogUtil.v(logImageList.get(imageSn));
					mHandler.post(setupSeekBar);
					mHandler.post(postLogImage);
				}
				imageSn++;
			}
			// Whatever ends the loop, controls are enabled on the main thread.
			mHandler.post(enableClicks);
			super.run();
		}
	}
	
	/**
	 * Date shows the date list, Log shows one date's entries, and Display shows an image or
	 * sequence.
	 */
	private enum LogDisplayMode{
		Date, Log, Display,
	}
}
