package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bridanix.Bridanix_Camera_Viewer.LiveView.NodeLiveView;
import com.bridanix.Bridanix_Camera_Viewer.LiveView.TransformableImageView;
import com.bridanix.Bridanix_Camera_Viewer.R;
import com.bridanix.Bridanix_Camera_Viewer.utils.ContentTransformUtils;

/**
 * The digital-zoom bar, shown in the PTZ state of a camera without PTZ: zoom in, zoom out and
 * back to fit. It acts on the live picture of the pager's current page.
 */
public class SingleDigitFragment extends Fragment{

	private ImageButton mButtonZoomIn;
	private ImageButton mButtonZoomOut;
	private ImageButton mButtonZoomReset;

	class MyButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The pager is found in the whole activity, so this bar acts on whichever camera page
			// is showing when the button is pressed, not the page it was created with.
			ViewPager pager = (ViewPager)getActivity().findViewById(R.id.single_viewpager_fragment);
			SingleIPCamPageFragment page = (SingleIPCamPageFragment)((SingleIPCamPagerAdapter)pager.getAdapter())
					.getItem(pager.getCurrentItem());
			NodeLiveView liveView = (NodeLiveView)page.getView().findViewById(R.id.ipcam_single_image);
			switch(view.getId()) {
			case R.id.single_digit_zoom_in:
				// The factor multiplies the current zoom: 2 doubles it and 0.5 halves it.
				zoom(liveView, 2f);
				break;
			case R.id.single_digit_zoom_out:
				zoom(liveView, 0.5f);
				break;
			case R.id.single_digit_zoom_reset:
				liveView.resetOnTouch();
				break;
			}
		}
		
	}

	/**
	 * The PTZ state turned the touch zoom off; the first zoom turns it on again, which fits the
	 * picture, so pinch and pan work on the zoomed picture. Zooming out stops at the fit.
	 */
	private void zoom(NodeLiveView liveView, float factor) {
		// The live view's first child is the picture that holds the zoom matrix.
		TransformableImageView image = (TransformableImageView)liveView.getChildAt(0);
		// Only a picture not yet in MATRIX mode is set up again, so a picture that is already
		// zoomed keeps its matrix instead of being fitted again.
		if (image.getScaleType() != ImageView.ScaleType.MATRIX) {
			liveView.setOnTouch();
		}
		// The zoom is centred on the view, so a 640 x 480 view zooms about (320, 240).
		ContentTransformUtils.zoomBy(image, factor, image.getWidth() / 2f, image.getHeight() / 2f);
		ContentTransformUtils.createFitBoundaryAnimation(image, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.single_digit_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// As in SinglePTZButtonFragment, the ids are looked up in the whole activity.
		mButtonZoomIn = (ImageButton)getActivity().findViewById(R.id.single_digit_zoom_in);
		mButtonZoomOut = (ImageButton)getActivity().findViewById(R.id.single_digit_zoom_out);
		mButtonZoomReset = (ImageButton)getActivity().findViewById(R.id.single_digit_zoom_reset);

		// One listener serves all three buttons and tells them apart by view id.
		MyButtonClickListener clickListener = new MyButtonClickListener();
		mButtonZoomIn.setOnClickListener(clickListener);
		mButtonZoomOut.setOnClickListener(clickListener);
		mButtonZoomReset.setOnClickListener(clickListener);
	}

}
