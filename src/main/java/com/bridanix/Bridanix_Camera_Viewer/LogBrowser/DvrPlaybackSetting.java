/*
 * Screen where the user picks a channel and a start time for DVR playback, then opens
 * DvrPlaybackView. The "logEventChannel" extra chooses the mode: -1 shows a channel spinner, and
 * any other value hides it and uses that channel. The start time defaults to 24 hours before now.
 * Tapping it opens a date picker, then a time picker, and only the time step updates startTime. On
 * play, the start time is shifted into local wall-clock seconds and stored, with the channel, in
 * IPCamApplication before the playback activity starts with PlayBackType 0.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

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

public class DvrPlaybackSetting extends SherlockFragmentActivity implements View.OnClickListener {
	
    /**
     * Static and shared by every instance; the default time zone is captured once, at class load.
     */
    private static final SimpleDateFormat DATE_FORMAT =
    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);                // log的日期時間, e.g. 2012-04-25 14:00
    
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }
    
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private LinearLayout	mChannelLayout;
	private TextView mStartTime;
	private Spinner mSearchChannel;
    private ImageButton mPlayback;
    
    private String[] mChannelArray;
    private ArrayAdapter mChannelAdapter;
    private Calendar mCalendar;
    
    /**
     * Either the channel passed in the intent, or the spinner's zero-based position.
     */
    private int searchCH;
    /**
     * Start time in epoch seconds, kept as an int and widened with 1000L wherever it becomes
     * milliseconds.
     */
    private int startTime;

	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_playback_search);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        
        // 要查詢的頻道
        Intent intentFromLogbrowser = getIntent();
        // -1 is both the value for a missing extra and the all-events marker.
        searchCH = intentFromLogbrowser.getIntExtra("logEventChannel", -1);
        
        // Log 的類型 (Motion, Alarm, etc.)
        getResources().getStringArray(R.array.log_type);
        String[] channelNames = intentFromLogbrowser.getStringArrayExtra("getChannelNames");
        
        mChannelArray = channelNames;
        
        mChannelLayout = (LinearLayout) findViewById(R.id.dvr_playback_search_channel_layout);
        mStartTime = (TextView) findViewById(R.id.dvr_playback_search_starttime);
        mSearchChannel = (Spinner) findViewById(R.id.dvr_playback_search_channel);
        mPlayback = (ImageButton) findViewById(R.id.dvr_playback_play);
        
        mStartTime.setOnClickListener(this);
        mPlayback.setOnClickListener(this);
        
        if (searchCH == -1) { // in All events
            
            mChannelLayout.setVisibility(View.VISIBLE);
            searchCH = 0;
            
        } else { // in Channel
            
            mChannelLayout.setVisibility(View.GONE);
            
        }
        
        
        // Without the "getChannelNames" extra, the spinner falls back to the R.array.channels
        // resource.
        if (mChannelArray != null) {
            mChannelAdapter =new ArrayAdapter<String>(this, R.layout.interval_spinner_item, mChannelArray);
        } else {
            mChannelAdapter =ArrayAdapter.createFromResource(this, R.array.channels, R.layout.interval_spinner_item);
        }
                
        mSearchChannel.setAdapter(mChannelAdapter);
        mSearchChannel.setSelection(0);
        mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

        // Get Startime
        mCalendar = Calendar.getInstance();
        
        // Default start time: one day ago
        startTime = (int) (mCalendar.getTimeInMillis()/1000) - 60*60*24;
        // Multiplying by 1000L keeps the millisecond value from overflowing an int.
        mStartTime.setText(DATE_FORMAT.format(startTime*1000L));
        
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Always reports the item as handled; only the home button does anything here.
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        return true;
    }
    
	public void onClick(View view) {
        switch (view.getId()) {
        case R.id.dvr_playback_search_starttime:
            NewCalendar();
            break;
        case R.id.dvr_playback_play:
            // Offset of the default time zone at the start time
            TimeZone timeZoneFL = TimeZone.getDefault();
            // The offset includes daylight saving. E.g. UTC+8 gives 28800 seconds added to the
            // epoch start time, so the value passed on is the local wall-clock time expressed as
            // if it were UTC.
            int timeOffset = timeZoneFL.getOffset(startTime*1000L)/1000;
            
            // For example, startTime 1700000000 in UTC+8 stores 1700028800.
            IPCamApplication.getInstance().setDvrPlaybackTime(startTime+timeOffset);
            IPCamApplication.getInstance().setChannelSelected(searchCH);
            
            Intent intentToPlayback = new Intent(DvrPlaybackSetting.this, DvrPlaybackView.class);
            // Along with the values set on IPCamApplication above, this extra is the only data
            // passed to DvrPlaybackView.
            intentToPlayback.putExtra("PlayBackType", 0);
            startActivity(intentToPlayback);
            break;
        default:
            break;
        }
	}
	
	private AdapterView.OnItemSelectedListener OnChannelSelected = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		    // The spinner position is stored directly as the channel value.
		    searchCH = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private void NewCalendar() {
        // Each opening starts from the current date and time, not from the last choice.
        mCalendar = Calendar.getInstance();
        datePickerDialog = DatePickerDialog.newInstance(
                onDateSet,
                mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        // The picker allows years 1985 to 2028 only.
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.show(getSupportFragmentManager(), "datepicker");
    }
	
    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePicker, int year, int month, int day) {
            mCalendar.set(Calendar.YEAR, year);
            // The month uses the same zero-based Calendar numbering the picker was given.
            mCalendar.set(Calendar.MONTH,month);
            mCalendar.set(Calendar.DAY_OF_MONTH,day);
            // The time step is opened only after a date is set. If the user cancels it, mCalendar
            // keeps the new date but startTime and the label stay unchanged.
            timePickerDialog = TimePickerDialog.newInstance(
                    onTimeSet,
                    mCalendar.get(Calendar.HOUR_OF_DAY),
                    mCalendar.get(Calendar.MINUTE),
                    false);
            timePickerDialog.show(getSupportFragmentManager(), "time picker");
        }
    };
    
    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
            mCalendar.set(Calendar.MINUTE,minute);
            // Seconds are zeroed; leftover milliseconds are dropped by the division by 1000.
            mCalendar.set(Calendar.SECOND,0);
            startTime = (int) (mCalendar.getTimeInMillis()/1000);
            // The label uses DATE_FORMAT, which is in the default zone, matching how the initial
            // value was shown.
            mStartTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
        }
    };

}
