package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridanix.Bridanix_Camera_Viewer.R;

/**
 * The digital-zoom bar, shown in the PTZ state of a camera without PTZ: zoom in, zoom out and
 * back to fit.
 */
public class SingleDigitFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_digit_fragment, container, false);
	}

}
