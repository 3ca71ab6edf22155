package com.bridanix.Bridanix_Camera_Viewer.SingleDvrView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bridanix.Bridanix_Camera_Viewer.IPCamApplication;
import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;
import com.bridanix.Bridanix_Camera_Viewer.IPCamPool;
import com.bridanix.Bridanix_Camera_Viewer.IPCamService;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeLiveView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.DvrPlaybackView;
import com.bridanix.Bridanix_Camera_Viewer.LogBrowser.LogBrowserDvr;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class SingleDvrView extends Activity {

	private static final String TAG = "SingleIPCamView";
	public static final int MSG_FLING_UP = 32849;
	public static final int MSG_FLING_DOWN = 32850;
	public static final int MSG_FLING_LEFT = 32851;
	public static final int MSG_FLING_RIGHT = 32852;
	private boolean isLandScape;

	private NodeLiveView mDvrImage = null;
	private TextView mDvrText = null;
	private TextView mPageInfoText = null;
	private LinearLayout mPtzCommand = null;
	private ImageView mPtzIndicator[] = new ImageView[4];		//Assume only 4 PTZ command at most shown 

	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchPtz;
	private LinearLayout mButtonTimeSearch;
	private LinearLayout mButtonSwitchAudio;
	private LinearLayout mButtonEventSearch;
	
	private LinearLayout mPtzButtons;
	private ImageButton mButtonPtzZoomIn;
	private ImageButton mButtonPtzZoomOut;
	private ImageButton mButtonPtzHome;
	
	private Context mContext;
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private IPCamHandler mSingleDvrHandler=null;
	private SingleDvrGestureDetector mSingleDvrTouchManager=null;
	
	private DvrController mDvrSelected;	
	private int mDvrSelectedSN;
	private int mDvrChannelSelected;
	private boolean isPtzEnabled = false;
	
	//PTZ command icons, indexed by PTZ command code
	private int [] mPtzImageIdArray = {
		R.drawable.single_ptz_up,
		R.drawable.single_ptz_down,
		R.drawable.single_ptz_left,
		R.drawable.single_ptz_right,
		R.drawable.single_ptz_zoom_in,
		R.drawable.single_ptz_zoom_out,
		R.drawable.single_ptz_home,
	};
	private ArrayList<Integer> mPtzViewArray = new ArrayList<Integer>();
	
	private Calendar mCalendar;
	
	//switchChannelDialog
    DialogInterface.OnClickListener channelSelected=    new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int position) {
    		//switch the single view to the chosen channel
    		stopDvrDisplay();
    		// The chosen list position is used directly as the channel index, because the items
    		// come from getAllChannelName in channel order.
    		goDvr(mDvrSelectedSN,position);    		
    		
    		dialog.dismiss();
    	}
    };
    //click button will show a dialog to pick a channel,
    //then channelSelected will be called
    private OnClickListener ShowSwitchChannelDialog=	new OnClickListener() {
		public void onClick(View v){
			// Listeners are unbound while the handler runs and rebound afterwards so the current
			// PTZ state picks the right listeners.
			deactivateButtons();

			//to build the dialog based on the channel names of the selected Dvr
			AlertDialog.Builder builder= new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.select_channel);		
			builder.setSingleChoiceItems(mDvrSelected.getAllChannelName(), mDvrChannelSelected, channelSelected);
        	builder.create().show();		
			
			activateButtons();
		}
	};
	
	//click button will show the PTZ controls
	private OnClickListener EnterPtz=	new OnClickListener() {
		public void onClick(View v){
			deactivateButtons();

			mPtzButtons.setVisibility(View.VISIBLE);
			mPageInfoText.setVisibility(View.INVISIBLE);
			mPtzCommand.setVisibility(View.VISIBLE);			
			isPtzEnabled = true;

			activateButtons();
		}
	};
	//click button will hide the PTZ controls
	private OnClickListener ExitPtz=	new OnClickListener() {
		public void onClick(View v){
			deactivateButtons();

			mPtzButtons.setVisibility(View.INVISIBLE);
			mPageInfoText.setVisibility(View.VISIBLE);
			mPtzCommand.setVisibility(View.INVISIBLE);	
			isPtzEnabled = false;

			activateButtons();
		}
	};
	
    //Take snapshot
    //this onclicklistener is protected by deactive and active button's stuff.
    private OnClickListener TakeSnapshot=	new OnClickListener() {
        public void onClick(View v) {
    		deactivateButtons();
	        
        	new DvrSnapshotDialog(mContext, mDvrSelected, mDvrChannelSelected).show();
	
        	activateButtons();
        }
    };
	
	// Open the Dvr log browser
	private OnClickListener ShowDvrInfo =new OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			
			//turn to log browser view
			Intent intentToLogBrowser = new Intent(SingleDvrView.this, LogBrowserDvr.class);
			startActivity(intentToLogBrowser);
	        
			activateButtons();
        }
    };
	// Pick a date and time for playback
	private OnClickListener searchDvr =new OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			
			// A fresh calendar starts the pickers at the current local date and time.
			mCalendar= Calendar.getInstance();
			//to show the datepickerdialog

			new DatePickerDialog(SingleDvrView.this,
								onDateSet,
								mCalendar.get(Calendar.YEAR),
								mCalendar.get(Calendar.MONTH),
								mCalendar.get(Calendar.DAY_OF_MONTH)).show();

	        
			activateButtons();
        }
    };
    //deal with the set date events

    private DatePickerDialog.OnDateSetListener onDateSet=
		new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker onDatePicker, int year, int month, int dayOfMonth) {
				mCalendar.set(Calendar.YEAR, year);
				mCalendar.set(Calendar.MONTH, month);
				mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				//after setting the date, pop up time widget
				new TimePickerDialog(SingleDvrView.this, onTimeSet,
						mCalendar.get(Calendar.HOUR_OF_DAY),
						mCalendar.get(Calendar.MINUTE),
						false).show();
			}
		};

	private TimePickerDialog.OnTimeSetListener onTimeSet=
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				mCalendar.set(Calendar.MINUTE, minute);
				
				//turn to playback view
				mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The calendar's fields were set but its time not yet computed, so switching it to
				// UTC reads the picked local wall time as UTC: the DVR's clock counted as UTC, as
				// DvrPlaybackView expects (DvrPlaybackSetting adds the zone offset for the same).
				// Dividing by 1000 turns milliseconds into seconds, which fits an int until 2038.
				int playbackTime = (int)(mCalendar.getTimeInMillis()/1000);	//calendar.getTime in milliseconds
				
				//store the playback time in the application
				IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);
				
				Intent intentToPlaybackView = new Intent(SingleDvrView.this, DvrPlaybackView.class);
				startActivity(intentToPlaybackView);
			}
		};
	
	//click button will send zoom in
	private OnClickListener PtzZoomIn=	new OnClickListener() {
		public void onClick(View v){
			deactivateButtons();
			
			// send to camera
			initiatePTZService(4);

			activateButtons();
		}
	};
	
	//click button will send zoom out
	private OnClickListener PtzZoomOut=	new OnClickListener() {
		public void onClick(View v){
			deactivateButtons();
			
			// send to camera
			initiatePTZService(5);

			activateButtons();
		}
	};
	
	//click button will send home position
	private OnClickListener PtzHome=	new OnClickListener() {
		public void onClick(View v){
			deactivateButtons();
			
			// send to camera
			initiatePTZService(6);

			activateButtons();
		}
	};
	
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        //no title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//no sleep on
        mIPCamApplication = (IPCamApplication)this.getApplication();                
        mContext = this;
        mSingleDvrHandler = new LocalHandler(mContext);  
        mIPCamPool = mIPCamApplication.getIPCamPool();
        
        // Calling this directly builds the first layout for the current orientation, reusing the
        // same code path as a rotation.
        onConfigurationChanged(getResources().getConfiguration());
	}
    
	protected void onResume(){
		//create the LiveView
		if(mIPCamApplication.getChannelSelected() >= 0){
			goDvr(mIPCamApplication.getDvrSelected(), mIPCamApplication.getChannelSelected());
			//register handler
			mSingleDvrHandler.register();			
		} 
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    // The stream is stopped before deregistering so no display work continues after the
	    // activity leaves the foreground.
	    stopDvrDisplay();
	    mSingleDvrHandler.deregister();
		super.onPause();
	}
   
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A rotation (a picture already exists; onCreate's first call has none) stops the old
		// layout's picture here and starts the new layout's below.
		boolean rotated = mDvrImage != null;
		if(rotated)
			stopDvrDisplay();
		if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.single_view_landscape);
			isLandScape = true;
			
			//register IPCam Image for this view
			mDvrImage = (NodeLiveView) findViewById(R.id.ipcam_single_image);
		}
		else{
			setContentView(R.layout.single_dvr_view);
			isLandScape = false;
       
			//register IPCam Image and TextView for this view
			mDvrImage = (NodeLiveView) findViewById(R.id.ipcam_single_image);
			mDvrText= (TextView) findViewById(R.id.ipcam_single_label);
			mPageInfoText= (TextView) findViewById(R.id.ipcam_single_page);
			mPtzCommand	= (LinearLayout) findViewById(R.id.ipcam_ptz_command);
 
			//register buttons for clicking
			mButtonSwitchChannel = (LinearLayout)findViewById(R.id.btn_channel);
			mButtonSwitchPtz = (LinearLayout)findViewById(R.id.btn_ptz);
			mButtonSwitchAudio = (LinearLayout)findViewById(R.id.btn_audio);
	
			//register ptz buttons for click
			mPtzButtons = (LinearLayout)findViewById(R.id.ipcam_ptz_area);		
			mButtonPtzZoomIn = (ImageButton)findViewById(R.id.ipcam_ptz_zoom_in);
			mButtonPtzZoomOut = (ImageButton)findViewById(R.id.ipcam_ptz_zoom_out);
			mButtonPtzHome = (ImageButton)findViewById(R.id.ipcam_ptz_home);
			mPtzIndicator[0] = (ImageView)findViewById(R.id.ipcam_ptz_command0);
			mPtzIndicator[1] = (ImageView)findViewById(R.id.ipcam_ptz_command1);
			mPtzIndicator[2] = (ImageView)findViewById(R.id.ipcam_ptz_command2);	
			mPtzIndicator[3] = (ImageView)findViewById(R.id.ipcam_ptz_command3);

			//register gesture detection
			mSingleDvrTouchManager= new SingleDvrGestureDetector(mSingleDvrHandler);
		    //Pass the touch manager to the container.
			FrameLayout mIPCamSingleLayout=(FrameLayout) findViewById(R.id.ipcam_single_linearlayout);
		    mIPCamSingleLayout.setOnTouchListener(mSingleDvrTouchManager);
		    
			// mDvrSelectedSN is still 0 on the first call from onCreate; onResume later calls
			// goDvr, which sets the real selection and reloads mDvrSelected.
			mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
	
			//register buttons with onclick listener
			activateButtons();
	
			//set the text for the Label and Page info
			setDvrName();
			setPageInfo();
		}
		if(rotated)
			startDvrDisplay();
		super.onConfigurationChanged(newConfig);
	}
	
	private void activateButtons() {
		// In landscape the buttons are never looked up, so touching them here would fail; this
		// guard keeps the landscape layout button-free.
		if(!isLandScape){
			if(mDvrSelected.getState().getVideoNumber() > 1)
				mButtonSwitchChannel.setOnClickListener(ShowSwitchChannelDialog);
			else
				mButtonSwitchChannel.setOnClickListener(null);				
			
			if(isPtzEnabled){				
				mButtonSwitchPtz.setOnClickListener(ExitPtz);
				
				mButtonPtzZoomIn.setOnClickListener(PtzZoomIn);
				mButtonPtzZoomOut.setOnClickListener(PtzZoomOut);
				mButtonPtzHome.setOnClickListener(PtzHome);
			} else{			
				mButtonSwitchPtz.setOnClickListener(EnterPtz);
				
				mButtonPtzZoomIn.setOnClickListener(null);
				mButtonPtzZoomOut.setOnClickListener(null);
				mButtonPtzHome.setOnClickListener(null);
			}
		}
		
	}		
	
	/**
	 * Unlike activateButtons this has no landscape guard, so it assumes the portrait buttons
	 * exist.
	 */
	private void deactivateButtons() {
		{
			mButtonSwitchChannel.setOnClickListener(null);
			mButtonSwitchPtz.setOnClickListener(null);
			mButtonPtzZoomIn.setOnClickListener(null);
			mButtonPtzZoomOut.setOnClickListener(null);
			mButtonPtzHome.setOnClickListener(null);
		}
	}		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode ==KeyEvent.KEYCODE_BACK)  {

			finish();
		}
		
	    return super.onKeyDown(keyCode, event);
	}
	
	private void setDvrName(){
		if(!isLandScape){
			// Channels are 0-based internally but shown 1-based, so channel 0 reads as "Channel
			// 1".
			mDvrText.setText(mDvrSelected.getSite().getName()+" Channel "+new Integer(mDvrChannelSelected+1).toString());
		}
	}
	
	private void setPageInfo(){
		if(!isLandScape){
		    Integer currentPage=-1,totalPage=-1;
		    String  pageInfo;
		    // For example, channel 2 of a 4-video DVR shows "3/4".
		    currentPage = mDvrChannelSelected+1;
		    totalPage = mDvrSelected.getState().getVideoNumber();
		    pageInfo = currentPage.toString()+"/"+totalPage.toString();		
		    mPageInfoText.setText(pageInfo);
		}
	}
	
	private void startDvrDisplay(){
		//Start streaming
		setDvrName();
		setPageInfo();
		mDvrImage.setDvr(mDvrSelected, mDvrChannelSelected, mDvrSelected.getSite().getHighQuality());
		mDvrImage.start();
	}
	private void stopDvrDisplay(){
		mDvrImage.stop();
	}
	
	
	private class LocalHandler extends IPCamHandler{
		private ProgressDialog mProgressDialog;
		
		public LocalHandler(Context context) {
			super(context);
		}
		@Override
		public void handleMessage(Message msg){
			int id,rid;
			switch(msg.what){
				case MSG_PTZ_COMMAND_SENT:	// PTZ command sent
					Log.e(TAG,"MSG_PTZ_COMMAND_SENT");
					// get Id from msg parameter.
					id = msg.arg1;
					// if the Id is what currently viewed, then show it.			
					if (mIPCamPool.getDvrSnById(id) == mDvrSelectedSN) {
						Log.e(TAG,"mIPCamPool.getIPCamSnById(id) == mIPCamSelectedSN");
						// refresh the PTZ Indicator with the image for this PTZ command
						rid = mPtzImageIdArray[msg.arg2];						
						// add this PTZ command to array
						mPtzViewArray.add(rid);

						// set a timer to remove this command when it is time
						postDelayed(new RemovePtzCommand(), 3000);
						
						refreshPtzCommand();
					}
					break;
				case MSG_FLING_UP:
					// Flings only send PTZ moves while PTZ mode is on; codes 0 to 3 are up, down,
					// left and right, matching the order of mPtzImageIdArray.
					if(isPtzEnabled)
						initiatePTZService(0);
					
					break;
				case MSG_FLING_DOWN:
					if(isPtzEnabled)
						initiatePTZService(1);
					
					break;
				case MSG_FLING_LEFT:
					if(isPtzEnabled)
						initiatePTZService(2);
					else	//turn page
						if(mDvrChannelSelected < mDvrSelected.getState().getVideoNumber()-1){
							stopDvrDisplay();
							goDvr(mDvrSelectedSN,mDvrChannelSelected+1);
						}
						
					break;
				case MSG_FLING_RIGHT:	
					if(isPtzEnabled)
						initiatePTZService(3);			
					else	//turn page 
						if(mDvrChannelSelected > 0){
							stopDvrDisplay();
							goDvr(mDvrSelectedSN,mDvrChannelSelected-1);
						}
					break;
			}
			
			super.handleMessage(msg);
		}
	}
	// Timer routine to remove PTZ command from list and Set the PTZ indicator correspondingly 
	private class RemovePtzCommand implements Runnable{
		public void run(){
			// Remove the oldest one
			mPtzViewArray.remove(0);	

			// Set the PTZ indicator correspondingly
			refreshPtzCommand();
		}
	}
	private void refreshPtzCommand(){
		int i;
		// only as many commands as there are indicators can be shown
		int shown = Math.min(mPtzViewArray.size(), mPtzIndicator.length);
		//set the PTZ indicator correspondingly
		for (i = 0; i < shown; i++) {
			mPtzIndicator[i].setVisibility(View.VISIBLE);
			mPtzIndicator[i].setImageResource(mPtzViewArray.get(i));
		}
		// The upper bound 4 matches the length of mPtzIndicator; indicators past the shown count
		// are hidden so expired commands disappear.
		for (i = shown; i < 4; i++) {
			mPtzIndicator[i].setVisibility(View.INVISIBLE);
		}		
	}
	private void initiatePTZService(int code){
		Intent intentLoadDvrParameter = new Intent(mContext, IPCamService.class);
		// Sends the PTZ command to IPCamService together with the site id and the channel
		// currently viewed.
		intentLoadDvrParameter.putExtra("Command",IPCamService.COMMAND_DVR_PTZ);	// send Dvr PTZ command
		intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
		intentLoadDvrParameter.putExtra("DvrPTZCommand", code);
		intentLoadDvrParameter.putExtra("DvrChannel", mDvrChannelSelected);
		mContext.startService(intentLoadDvrParameter);				
	}
	private void goDvr(int sn, int ch){
		mDvrSelectedSN = sn;
		mDvrChannelSelected = ch;
		//remember the selection in the application
		mIPCamApplication.setDvrSelected(mDvrSelectedSN);			
		mIPCamApplication.setChannelSelected(mDvrChannelSelected);
		mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		
		// Every channel change leaves PTZ mode, and activateButtons just below rebinds the PTZ
		// button to EnterPtz to match.
		isPtzEnabled = false;
		
		//Start streaming
		activateButtons();
		startDvrDisplay();		
	}
}
