/*
 * Shows the zoom-in, zoom-out and home pan/tilt buttons and forwards each click to the host
 * activity as a ButtonListener message code. onAttach takes the activity as the listener,
 * onCreateView inflates the layout, and onResume wires the buttons, so clicks are delivered only
 * after the first resume.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleTabButtonFragment.ButtonListener;

public class SinglePTZButtonFragment extends Fragment{

	/**
	 * Set in onAttach; the cast throws ClassCastException if the host activity does not implement
	 * ButtonListener.
	 */
	private ButtonListener mButtonListener;

    private ImageButton mButtonPtzZoomIn;
    private ImageButton mButtonPtzZoomOut;
    private ImageButton mButtonPtzHome;
	
	class MyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Clicks from any other id fall through without sending a message.
			switch(view.getId()) {
			case R.id.single_ptz_zoom_in:
				mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_ZOOM_IN);
				break;
            case R.id.single_ptz_zoom_out:
                mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_ZOOM_OUT);
                break;
            case R.id.single_ptz_home:
                mButtonListener.buttonClickListener(ButtonListener.MSG_PTZ_HOME);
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
		return inflater.inflate(R.layout.single_ptz_button_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The buttons are looked up through the activity's view tree, not this fragment's view,
		// and get a fresh shared listener on every resume.
		mButtonPtzZoomIn = (ImageButton)getActivity().findViewById(R.id.single_ptz_zoom_in);
	    mButtonPtzZoomOut = (ImageButton)getActivity().findViewById(R.id.single_ptz_zoom_out);
	    mButtonPtzHome = (ImageButton)getActivity().findViewById(R.id.single_ptz_home);

	    MyButtonClickListener clickListener = new MyButtonClickListener();
	    mButtonPtzZoomIn.setOnClickListener(clickListener);
	    mButtonPtzZoomOut.setOnClickListener(clickListener);
	    mButtonPtzHome.setOnClickListener(clickListener);
	}

}
