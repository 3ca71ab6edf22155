/*
 * Shows a DVR's event log as a sectioned list, filtered by the time range, event type and channel
 * given in the launching intent, and lets the user start playback at a listed event or at a date
 * and time picked by hand. onCreate reads and shifts the filter values, takes the DVR and channel
 * from the application singleton and starts LoadDvrLogThread. That thread fetches the events,
 * filters them into mSelectList with filterList, and then asks the handler to rebuild the list
 * adapter on the handler's thread. Playback is handed over by storing times and a channel on the
 * application object before DvrPlaybackView starts.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.widget.FloatingSectionListView;
import com.obnonor.widget.SectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvr extends SherlockFragmentActivity{
	
	/**
	 * Used only to format timestamps for log output; the static block below sets it to the
	 * device's default zone.
	 */
	final private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * mEventList holds the full result of the latest fetch and is replaced on each load;
	 * mSelectList is the filtered subset that the adapter shows.
	 */
	private ArrayList<DvrEventLog> mEventList;
    private ArrayList<DvrEventLog> mSelectList;
	private Integer mDvrSn, mDvrChannel; 
	/**
	 * Filter values from the intent: time bounds in seconds, a type spinner position where 0 means
	 * all, and a zero-based channel where -1 means all.
	 */
	private int startTime, endTime, searchType, searchCH;
	private DvrController mDvr;
    
	private Calendar mCalendar;
	private FloatingSectionListView mLogListView;
	private DvrLogAdapter mAdapter;
    private LogBrowserDvrHandler mHandler;
    private StopableThread mBackgroundThread;
    /**
     * mCurrentHardDisk is set to 0 in onCreate and passed as the disk argument to both event fetch
     * calls.
     */
    private Integer mCurrentHardDisk, mPlaybackTime;
    private String mSendRequestTime;		//CGI Send Time 
    private String mFinishReceiveTime;		//LIST Receive every Data Finish Time
    private String mFinishFilterTime;		//Filter Finish Time
    private String mFinishPrintTime;		//Listview Print out Finish Time
    private Context mContext;
    
    private ImageButton mTimeSearchImageButton, mRefreshImageButton;
    
    public static final String LOG_START_TIME = "logStartTime";
    public static final String LOG_END_TIME = "logEndTime";
    public static final String LOG_EVENT_TYPE = "logEventType";
    public static final String LOG_EVENT_CH = "logEventChannel";

    static {
        SDF.setTimeZone(TimeZone.getDefault());
    }

    // Time search
    private View.OnClickListener onClickTimeSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A fresh Calendar makes the date picker open on today; onDateSet and onTimeSet then
			// fill in this same instance, so it must exist before they run.
			mCalendar = Calendar.getInstance();
            new DatePickerDialog(LogBrowserDvr.this, onDateSet, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
            		mCalendar.get(Calendar.DAY_OF_MONTH)).show() ;
		}
	};
	private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			new TimePickerDialog(LogBrowserDvr.this, onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY),
					mCalendar.get(Calendar.MINUTE), false).show();
		}
	};
	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // The fields were just set and not yet recomputed, so changing the zone makes the
            // picked wall-clock time count as UTC; picking 10:00 gives the seconds of 10:00 UTC,
            // the same shifted scale as the filter bounds in onCreate.
            mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            
			int playbackTime = (int) (mCalendar.getTimeInMillis()/1000);
			// The start time goes to DvrPlaybackView through the application singleton, not
			// through intent extras.
			IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);
			// open DvrPlaybackView
			Intent intentToPlaybackView = new Intent(LogBrowserDvr.this, DvrPlaybackView.class);
			startActivity(intentToPlaybackView);
		}
	};
	
	/**
	 * Adds onListRefresh; onLoadStart and onLoadComplete, which the load thread and this class
	 * call, come from HuntHandler.
	 */
	private class LogBrowserDvrHandler extends HuntHandler{

		public LogBrowserDvrHandler(Context context) {
			super(context);
		}

		
		/**
		 * Called from the load thread; post moves the adapter rebuild onto the handler's thread,
		 * where the list view may be touched, and builds a new adapter over the current
		 * mSelectList.
		 */
		public void onListRefresh() {
            post(new Runnable() {
                @Override
                public void run() {
                    mAdapter = new DvrLogAdapter(mSelectList);
                    mLogListView.setAdapter(mAdapter);   
                    //Time
                    Date date3 = new Date(System.currentTimeMillis());
                	mFinishPrintTime = SDF.format(date3);
                	Log.e("LogBrowser", "LogBrowser:mFinishPrintTime: " + mFinishPrintTime);
                    // Load completion is signalled only after the new adapter is attached.
                    mHandler.onLoadComplete();                     
                }
            });
        }
	}
	
    /**
     * One load pass: signal start, fetch, filter, then post the refresh. filterList must finish
     * before onListRefresh, because the posted code reads mSelectList.
     */
    private class LoadDvrLogThread extends StopableThread {
        @Override
        public void run() {
            mHandler.onLoadStart();
            
            //Time
            Date date = new Date(System.currentTimeMillis());
        	mSendRequestTime = SDF.format(date);
        	Log.e("LogBrowser", "LogBrowser:mSendRequestTime: " + mSendRequestTime);

            // The N1 call is tried first; a null result means that call is not available, and the
            // older getEvent call is used with the same channel and disk.
            mEventList = mDvr.getEvent_N1(mDvrChannel, mCurrentHardDisk);
            if(mEventList == null){
            	mEventList = mDvr.getEvent(mDvrChannel, mCurrentHardDisk);
		        Log.e("ScrollBar Test", "Not N1 CGI !!! = " + DvrController.Event_N1_CGI);
            }
            //Time
            Date date1 = new Date(System.currentTimeMillis());
        	mFinishReceiveTime = SDF.format(date1);
        	Log.e("LogBrowser", "LogBrowser:mFinishReceiveTime: " + mFinishReceiveTime);
        	filterList();
            //Time
            Date date2 = new Date(System.currentTimeMillis());
        	mFinishFilterTime = SDF.format(date2);
        	Log.e("LogBrowser", "LogBrowser:mFinishFilterTime: " + mFinishFilterTime);
            mHandler.onListRefresh();
            super.run();
        }

    };
    /**
     * Keeps, in their original order, only the events that pass the time, type and channel tests.
     */
    private void filterList(){
        // start from an empty list so a refresh does not repeat earlier results
        mSelectList = new ArrayList<DvrEventLog>();
        for (int i=0; i < mEventList.size();i++){
        	if (logInTime(mEventList.get(i)) && logSelectedType(mEventList.get(i)) && logSelectedCH(mEventList.get(i))){
        		mSelectList.add(mEventList.get(i));
        	}
        }
    }
    private boolean logInTime(DvrEventLog e){
		int time = e.getTimeInSeconds();
    	// Both ends are inclusive: with start 100 and end 200, events at 100 and 200 pass and 201
    	// does not.
    	if(startTime <= time && time <= endTime){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    private boolean logSelectedType(DvrEventLog e){
    	if(searchType == 0){//ALL
    		return true;
    	}
    	else if((searchType-1) == e.getType().ordinal()){//Selected event type
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    private boolean logSelectedCH(DvrEventLog e){
    	if(searchCH == -1){//ALL
    		return true;
    	}
    	else if((searchCH+1) == e.getChannel()){//Select searchCH
    		return true;
    	}
        return false;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_browser_dvr);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
        
        mContext = this;
        
        mCalendar = Calendar.getInstance();
        // The current time in whole seconds, used as the default end of the range.
        int mTime = (int) (mCalendar.getTimeInMillis()/1000);
        Log.d("LogBrowserDvr-now",SDF.format(mTime*1000l));
        
        // Defaults when an extra is missing: start 0, end now, type 0 (all), channel -1 (all).
        startTime = getIntent().getIntExtra(LOG_START_TIME, 0);
        endTime = getIntent().getIntExtra(LOG_END_TIME, mTime);
        searchType = getIntent().getIntExtra(LOG_EVENT_TYPE, 0);
        searchCH   = getIntent().getIntExtra(LOG_EVENT_CH,-1);
        Log.d("LogBrowserDvr-start",SDF.format(startTime*1000l));
        Log.d("LogBrowserDvr-end",SDF.format(endTime*1000l));
        Log.d("LogBrowserDvr-type",Integer.toString(searchType));
        
        //time zone
        TimeZone tzFL = TimeZone.getDefault();
        Log.e("LogBrowser","RawOffset:: " + tzFL.getRawOffset());
        // Shifts the UTC-based second counts by the zone's offset at those times, daylight saving
        // included, so they line up with the event times, e.g. UTC+1 adds 3600 s.
        startTime = (int)(startTime + tzFL.getOffset(startTime*1000L)/1000L);
        endTime = (int)(endTime + tzFL.getOffset(endTime*1000L)/1000L);
        
        // An empty list is set before the first load finishes.
        mSelectList = new ArrayList<DvrEventLog>();
        
        mLogListView = (FloatingSectionListView)findViewById(R.id.log_dialog_list);
        mLogListView.setOnItemClickListener(new SectionListView.OnSectionItemClickListener(){

			@Override
			public void onSectionItemClick(AdapterView<?> adapterView, View view,
					int sectionNumber, long id) {
			}

			@Override
			public void onChildItemClick(AdapterView<?> adapterView, View view,
					int sectionNumber, int childNumber, long id) {
				
				// mAdapter is the one attached by the latest onListRefresh; the section and child
				// positions index into it.
				DvrEventLog e=mAdapter.getChildItem(sectionNumber, childNumber);
				
				// Only motion, alarm and digital-input events open playback.
				if(e.getType() == DvrEventLog.DvrEventType.MOTION ||
				e.getType() == DvrEventLog.DvrEventType.ALARM    || e.getType() == DvrEventLog.DvrEventType.DIGITAL_INPUT) {  //start play
					// set global variable
					IPCamApplication.getInstance().setDvrPlaybackTime(e.getTimeInSeconds());
					// The event's time length is stored as the playback end value.
					IPCamApplication.getInstance().setDvrPlaybackEndTime(e.getEventTimeLength());
					int channel = e.getChannel();
					// Channel 0 leaves the selected channel unchanged; otherwise the one-based
					// event channel becomes a zero-based selection, so channel 3 selects 2.
					if (channel != 0){
						IPCamApplication.getInstance().setChannelSelected(e.getChannel()-1);
					}
					// start DvrPlaybackView activity
					Intent intentToPlayback = new Intent(LogBrowserDvr.this, DvrPlaybackView.class);
					// PlayBackType 1 is sent only on this event path; the time-picker path starts
					// DvrPlaybackView without it.
					intentToPlayback.putExtra("PlayBackType", 1);
					startActivity(intentToPlayback);
				}
				
				// These types have no footage, so a warning is shown instead. Types in neither
				// group do nothing when tapped.
				if (e.getType() == DvrEventLog.DvrEventType.POWER_UP ||
						e.getType() == DvrEventLog.DvrEventType.POWER_DOWN || e.getType() == DvrEventLog.DvrEventType.VIDEO_LOSS
						|| e.getType() == DvrEventLog.DvrEventType.START_REC || e.getType() == DvrEventLog.DvrEventType.STOP_REC) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.title_warning);
						builder.setMessage(R.string.warning_Event_No_Image);
						
						builder.setNegativeButton(R.string.dialog_ok, null);
						builder.create().show() ;
				}
			}
        	
        });
        
        // The DVR and channel come from application-wide selections; mDvrChannel is passed to both
        // fetch calls.
        mDvrSn = IPCamApplication.getInstance().getDvrSelected();
        mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
        mDvrChannel = IPCamApplication.getInstance().getChannelSelected();
        
        mHandler = new LogBrowserDvrHandler(this);
        mCurrentHardDisk = 0;
        // The first load starts as soon as the screen is created.
        mBackgroundThread = new LoadDvrLogThread();
        mBackgroundThread.start();

        mTimeSearchImageButton = (ImageButton)findViewById(R.id.btn_search);	        
        mRefreshImageButton = (ImageButton)findViewById(R.id.btn_refresh);
				
	    mRefreshImageButton.setOnClickListener(new View.OnClickListener() {
	                
	        @Override
	        public void onClick(View v) {
	        	// A new load starts only when none is running, so two threads never write the
	        	// shared lists at once.
	        	if (mBackgroundThread == null || !mBackgroundThread.isAlive()) {
	                mBackgroundThread = new LoadDvrLogThread();
	                mBackgroundThread.start();
	            }
	        }
	    });
	    mTimeSearchImageButton.setOnClickListener(onClickTimeSearch);
    
	}      

    @Override
    protected void onDestroy() {
        if (mBackgroundThread != null) {
            // Asks the load thread to stop before the activity goes away.
            mBackgroundThread.stopThread();
        }

        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true; only the home button has an action, which is to close this
        // screen.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
	        case android.R.id.home:
			    finish();
			    break;
        }
        return true;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
