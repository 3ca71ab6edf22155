/*
 * Collects DVR log search settings (a start and end time, an event type and, in all-channel mode,
 * a channel) and opens LogBrowserDvr with them as intent extras. Tapping either time label opens a
 * date picker and then a time picker; the shared chooseStartTime flag tells onTimeSet which bound
 * to update. The range starts as the last 24 hours, and it is checked when the search button is
 * pressed, before the launch. Channel names come from an intent extra, with an "all" entry put in
 * front, or otherwise from a resource array.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class LogBrowserDvrSetting extends SherlockFragmentActivity implements View.OnClickListener{
	/**
	 * Formats the start and end labels to the minute in the default zone.
	 */
	final private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private LinearLayout mChannelLayout;
	private TextView mStartTime, mEndTime;
	private Spinner mSearchType, mSearchChannel;
	private Calendar mCalendar;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	/**
	 * Set by onClick before the pickers open and read in onTimeSet when the time is chosen.
	 */
	private boolean chooseStartTime = false;
	/**
	 * Range bounds in epoch seconds, sent unchanged as the LogBrowserDvr time extras.
	 */
	private  int startTime , endTime ;
	/**
	 * Spinner position read when the search starts; 0 is the "all" entry.
	 */
	private int searchType = 0;
	/**
	 * Zero-based channel, or -1 for all; first taken from the intent in onCreate.
	 */
	private int searchCH = 0;
	private String[] mChannelArray;
	private ArrayAdapter mChannelAdapter;
	private ArrayAdapter<String> mTypeAdapter;
    
	public static final String CHANNEL_NAMES = "getChannelNames";

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    // DVR log search by time and type
    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {

            // mCalendar was just replaced by NewCalendar, so the time picker opens at the current
            // hour and minute.
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            timePickerDialog = TimePickerDialog.newInstance(onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar
                    .get(Calendar.MINUTE), false);
            timePickerDialog.show(getSupportFragmentManager(), "time picker");
        }
    };
    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            // Seconds are zeroed so the bound falls on a whole minute; the leftover milliseconds
            // are dropped by the division by 1000.
            mCalendar.set(Calendar.SECOND, 0);
            int playbackTime = (int) (mCalendar.getTimeInMillis()/1000);
			// Whichever bound is being chosen, the picked time is also stored as the application's
			// playback time.
			IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);
            if (chooseStartTime){
            	startTime = (int) (mCalendar.getTimeInMillis()/1000);
            	mStartTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
            }
            else {
            	endTime = (int) (mCalendar.getTimeInMillis()/1000);
            	mEndTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
            }

        }
    };
    private AdapterView.OnItemSelectedListener OnChannelSelected = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Position 0 is the "all" entry, so it gives -1; position 1 gives channel 0, which
			// LogBrowserDvr compares with event channel 1.
			searchCH = position - 1;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    	
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_browser_dvr_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
        // The -1 default means no channel was passed; it decides below whether the channel row is
        // shown.
        searchCH = getIntent().getIntExtra(LogBrowserDvr.LOG_EVENT_CH,-1);
        mChannelArray = getIntent().getStringArrayExtra(CHANNEL_NAMES);
        mChannelLayout = (LinearLayout) findViewById(R.id.log_dvr_channel_layout);
        mStartTime = (TextView) findViewById(R.id.log_dvr_search_starttime);
        mEndTime = (TextView) findViewById(R.id.log_dvr_search_endtime);
        mSearchType = (Spinner) findViewById(R.id.log_dvr_search_type);
        mSearchChannel = (Spinner) findViewById(R.id.log_dvr_search_channel);
        mLogSearch = (ImageButton) findViewById(R.id.log_dvr_search);
        
        mStartTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mLogSearch.setOnClickListener(this);
        
        //for NVR & DVR display
        if(searchCH == -1){//NVR
        	mChannelLayout.setVisibility(View.VISIBLE);
        }else{
        	mChannelLayout.setVisibility(View.GONE);
        }
        
        String[] typeArray = getResources().getStringArray(R.array.log_type);
        mTypeAdapter = new ArrayAdapter<String>(this,R.layout.interval_spinner_item,typeArray);
        mSearchType.setAdapter(mTypeAdapter);
        
        if(mChannelArray != null) {
        	// Holds one more slot than the given names, with "all" at index 0, so each spinner
        	// position is one more than its channel index.
        	String[] channelArray = new String[mChannelArray.length+1];
        	channelArray[0] = getString(R.string.log_browser_dvr_channel_all);
        	for(int i=0; i<mChannelArray.length; i++) {
        		channelArray[i+1] = mChannelArray[i];
        	}
        	mChannelAdapter = new ArrayAdapter<String>(this, R.layout.interval_spinner_item, channelArray);
        } else {
        	// Used when the intent carries no channel names.
        	mChannelAdapter = ArrayAdapter.createFromResource(this, 
        			R.array.log_search_channels, R.layout.interval_spinner_item);
        }
        
        mSearchChannel.setAdapter(mChannelAdapter);
        // Entry 0 fires the listener at the spinner's first layout, setting searchCH to -1 (all).
        // With a channel in the intent the channel layout is gone, the spinner is never laid out
        // and that channel is kept.
        mSearchChannel.setSelection(0);
        mSearchChannel.setOnItemSelectedListener(OnChannelSelected);
        
        mCalendar = Calendar.getInstance();
        int mTime = (int) (mCalendar.getTimeInMillis()/1000);
        
        // The default range is the last 24 hours (86400 s) in real epoch seconds, as the pickers
        // give; LogBrowserDvr shifts both the same way.
        startTime = mTime-86400;
        endTime = mTime;
        
        // Seconds are multiplied by a long 1000 so the millisecond value cannot overflow int.
        mStartTime.setText(DATE_FORMAT.format(startTime*1000l));
        mEndTime.setText(DATE_FORMAT.format(endTime*1000l));

	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {	        
	        case android.R.id.home:
			    finish();
			    break;
        }
        return true;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.log_dvr_search_starttime:
            // The flag must be set before the pickers open, because onTimeSet reads it later.
            chooseStartTime = true;
            NewCalendar();
            break;
        case R.id.log_dvr_search_endtime:
            chooseStartTime = false;
            NewCalendar();
            break;
        case R.id.log_dvr_search:
        	// verify search starttime, endtime is right
        	if(!checkTimeRange())
        		break;
        	
        	// The type is read from the spinner only at search time.
        	searchType = mSearchType.getSelectedItemPosition();

            Intent intentToLogBrowser = new Intent(LogBrowserDvrSetting.this, LogBrowserDvr.class);
            intentToLogBrowser.putExtra(LogBrowserDvr.LOG_START_TIME, startTime);
            intentToLogBrowser.putExtra(LogBrowserDvr.LOG_END_TIME, endTime);
            intentToLogBrowser.putExtra(LogBrowserDvr.LOG_EVENT_TYPE, searchType);
            // searchCH is -1 for all channels or the zero-based channel index.
            intentToLogBrowser.putExtra(LogBrowserDvr.LOG_EVENT_CH, searchCH);
            startActivity(intentToLogBrowser);
            break;

        }
    }
    private void NewCalendar() {
        // A fresh Calendar each time makes the picker start on today, not on the last picked
        // value.
        mCalendar = Calendar.getInstance();
        datePickerDialog = DatePickerDialog.newInstance(onDateSet, mCalendar.get(Calendar.YEAR), mCalendar
                .get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        // Limits the years the date picker offers.
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.show(getSupportFragmentManager(), "datepicker");
    }
    private boolean checkTimeRange(){
    	// Equal bounds are accepted; only a start after the end is refused, with a dialog whose OK
    	// button just closes it.
    	if(startTime > endTime){
   		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 		builder.setTitle(getString(R.string.err_search_time_range));
	 		String ok = getString(R.string.dialog_ok);
	 		builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
	 		           @Override
	 		           public void onClick(DialogInterface dialog, int id) {
	 		           }
	 		       });
	 		builder.create().show();
	 		return false;
	 		}
    	return true;
    }
    /**
     * Assigned in onCreate and handled in onClick under the search case.
     */
    private ImageButton mLogSearch;
}
