/*
 * Hosts the DVR view's button bar and forwards each button press to its activity as a message
 * code. onAttach keeps the activity as the listener and onCreateView inflates the bar. onResume
 * then finds the six buttons and attaches one shared click listener, which maps a view id to the
 * matching ButtonListener constant.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleDvrView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleTabButtonFragment;

public class SingleDVRButtonFragment extends Fragment{

	/**
	 * The host activity, set in onAttach. Every click is passed to it, so it must be set before
	 * any button can be pressed.
	 */
	private SingleTabButtonFragment.ButtonListener mButtonListener;
	private LinearLayout mButtonSwitchChannel;
	private LinearLayout mButtonSwitchAudio;
	private LinearLayout mButtonSwitchPtz;
	private LinearLayout mButtonSwitchStream;
	private LinearLayout mButtonEventSearch;
	private LinearLayout mButtonTimeSearch;
	
	/*********************************************************************************************************
	 * onAttach(Activity activity) – Summary: This event occurs when the fragment gets attached to its activity.
	 * The activity must implement ButtonListener.
	 * **/
	
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement the interface,
		// so the failure shows at attach time rather than at the first click.
		mButtonListener = (SingleTabButtonFragment.ButtonListener) activity;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	/***************************************************************************************************************
	 * Inflates and returns the button bar layout of this fragment.
	 */
	
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.single_dvr_button_fragment, container,false);
	}
	
	/******************************************************
	 * Summary:
	 * 		Looks up the buttons in the activity and sets a click listener on each of them.
	 * ***/
	
	public void onResume(){
		super.onResume();
		
		// Searches the activity's whole view tree, which by onResume holds the inflated bar. Each
		// of these ids must be present there, because the listener calls below use the results
		// directly.
		mButtonSwitchChannel = (LinearLayout)getActivity().findViewById(R.id.btn_dvr_channel);
		mButtonSwitchStream = (LinearLayout)getActivity().findViewById(R.id.btn_dvr_stream);
		mButtonSwitchAudio = (LinearLayout)getActivity().findViewById(R.id.btn_dvr_audio);
		mButtonSwitchPtz = (LinearLayout)getActivity().findViewById(R.id.btn_dvr_ptz);
		mButtonEventSearch = (LinearLayout)getActivity().findViewById(R.id.btn_event_search);
		mButtonTimeSearch = (LinearLayout)getActivity().findViewById(R.id.btn_time_search);
		// One listener object serves all six buttons. A new one is made on each resume and
		// replaces the previous one.
		MyButtonClickListener buttonListener = new MyButtonClickListener();

		mButtonSwitchChannel.setOnClickListener(buttonListener);
		mButtonSwitchStream.setOnClickListener(buttonListener);
		mButtonSwitchAudio.setOnClickListener(buttonListener);
		mButtonSwitchPtz.setOnClickListener(buttonListener);	
		mButtonEventSearch.setOnClickListener(buttonListener);
		mButtonTimeSearch.setOnClickListener(buttonListener);
	}
	
	/********************************
	 * Inner Class "MyButtonClickListener": forwards each button click to the activity as a button code
	 * */
	
	class MyButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Any other id falls through to the default case and sends nothing.
			switch(v.getId()){
			case R.id.btn_event_search:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_EVENT_SEARCH);
				break;
			case R.id.btn_time_search:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_TIME_SEARCH);
				break;
			case R.id.btn_dvr_channel:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_CHANNEL);
				break;
			case R.id.btn_dvr_ptz:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_PTZ);
				break;
			case R.id.btn_dvr_stream:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_STREAM);
				break;
			case R.id.btn_dvr_audio:
				mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_SWITCH_AUDIO);
				break;
			default:
				break;
			}
		}
		
	}

}
