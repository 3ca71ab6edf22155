/*
 * Shows the single-camera tab bar of channel, stream, audio, pan/tilt and SD-card buttons and
 * reports clicks to the host activity through ButtonListener. It also declares ButtonListener,
 * whose constants are the message codes sent by both this fragment and the pan/tilt button
 * fragment. On each resume it wires the buttons and, based on SingleIPCamView.isCameraDevice,
 * hides the ones the device type lacks.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridanix.Bridanix_Camera_Viewer.R;

public class SingleTabButtonFragment extends Fragment{

	private ButtonListener mButtonListener;
	
	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchStream;
	private LinearLayout mButtonSwitchAudio;
	private LinearLayout mButtonSwitchPtz;
	private LinearLayout mButtonSdCard;
	
	/**
	 * Host activities implement this interface, and buttonClickListener receives one of the codes
	 * below. MSG_SWITCH_STREAM, written in decimal, is 0x8047, the next value after the 0x8046
	 * time-search code; MSG_PTZ sits outside the 0x80xx run.
	 */
	public interface ButtonListener {
		public final static int MSG_SNAPSHOT = 0x8031;
		public final static int MSG_PTZ_ZOOM_IN = 0x8032;
		public final static int MSG_PTZ_ZOOM_OUT = 0x8033;
		public final static int MSG_PTZ_HOME = 0x8034;
		public final static int MSG_PTZ_LIGHT = 0x8035;
		public final static int MSG_PTZ_ALERT = 0x8036;
		public final static int MSG_PTZ = 0x0037;
		public final static int MSG_SWITCH_CHANNEL = 0x8041;
		public final static int MSG_SWITCH_AUDIO = 0x8042;
		public final static int MSG_SWITCH_PTZ = 0x8043;
		public final static int MSG_SDCARD = 0x8044;
		public final static int MSG_TIME_SEARCH = 0x8046;
		public final static int MSG_EVENT_SEARCH = 0x8045;
		public final static int MSG_SWITCH_STREAM = 32839;
		
		public void buttonClickListener(int message);
	}
	
	class MyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Only these five ids send a message; the snapshot, search, light and alert codes are
			// never sent from this fragment.
			switch(view.getId()) {
			case R.id.btn_channel:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_CHANNEL);
				break;
			case R.id.btn_ptz:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_PTZ);
				break;
			case R.id.btn_audio:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_AUDIO);
				break;
            case R.id.btn_stream:
               mButtonListener.buttonClickListener(ButtonListener.MSG_SWITCH_STREAM);
               break;
			case R.id.btn_sdcard:
				mButtonListener.buttonClickListener(ButtonListener.MSG_SDCARD);
				break;
			}
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mButtonListener = (ButtonListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_tab_button_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// These views come from the activity's whole view tree and are cast to LinearLayout. A
		// missing id leaves its field null, and the setOnClickListener call below then throws.
		mButtonSwitchChannel = (LinearLayout)getActivity().findViewById(R.id.btn_channel);
		mButtonSwitchStream = (LinearLayout)getActivity().findViewById(R.id.btn_stream);
		mButtonSwitchAudio = (LinearLayout)getActivity().findViewById(R.id.btn_audio);
		mButtonSwitchPtz = (LinearLayout)getActivity().findViewById(R.id.btn_ptz);
		mButtonSdCard = (LinearLayout)getActivity().findViewById(R.id.btn_sdcard);

	    MyButtonClickListener clickListener = new MyButtonClickListener();
		mButtonSwitchChannel.setOnClickListener(clickListener);
		mButtonSwitchStream.setOnClickListener(clickListener);
		mButtonSwitchAudio.setOnClickListener(clickListener);
		mButtonSwitchPtz.setOnClickListener(clickListener);
		mButtonSdCard.setOnClickListener(clickListener);
		
	    // Hide the buttons the selected device type doesn't support
	    switch (SingleIPCamView.isCameraDevice) {
            // Type 2 gets the reduced tab bar, and type 1 gets the video server bar. Type 0 and
            // any other value leave every button visible.
            case 0:
                // Case 0 explicitly sets stream, SD card and audio back to visible. A value with
                // no case changes no visibility, leaving whatever the layout or an earlier call
                // set.
                SetOnQ_TabBar(false);
                break;
            case 1:
                // A video server loses stream and SD card but keeps audio, unlike type 2.
                SetVideoServerTabBar(true);
                break;
            case 2:
                SetOnQ_TabBar(true);
                break;
        }
	}
	
	/**
	 * Relies on the fields set in onResume, so calling it earlier hits null views; passing false
	 * restores both buttons.
	 */
	public void SetVideoServerTabBar ( boolean isVideoServerDevice )
	{
	    if(isVideoServerDevice){
	        mButtonSwitchStream.setVisibility(View.GONE);
	        mButtonSdCard.setVisibility(View.GONE);
	    } else {
	        mButtonSwitchStream.setVisibility(View.VISIBLE);
	        mButtonSdCard.setVisibility(View.VISIBLE);
	    }
	}
  
    /**
     * Works like SetVideoServerTabBar but also hides or shows the audio button.
     */
    public void SetOnQ_TabBar(boolean isOnQ_Device){
        
        if(isOnQ_Device){
            mButtonSwitchStream.setVisibility(View.GONE);
            mButtonSdCard.setVisibility(View.GONE);
            mButtonSwitchAudio.setVisibility(View.GONE);
        } else {
            mButtonSwitchStream.setVisibility(View.VISIBLE);
            mButtonSdCard.setVisibility(View.VISIBLE);
            mButtonSwitchAudio.setVisibility(View.VISIBLE);
        }
    }  
	
}
