/*
 * Turns fling gestures on a view into PTZ messages for a handler. onTouch feeds every touch event
 * to a GestureDetector built around this object. onFling measures horizontal and vertical travel
 * and posts a left, right, up or down message for each axis that moved more than 100 pixels, and
 * other gestures are left unconsumed.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleDvrView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;

public class SingleDvrGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener{
	
	/**
	 * Minimum travel in pixels, compared with a strict greater-than, before a fling counts on that
	 * axis.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;	

	private static final String TAG = "mSingleIPCamTouchManager";
	private IPCamHandler mSingleDvrHandler;
	private GestureDetector mGestureDetector;
	
	public SingleDvrGestureDetector(IPCamHandler singleDvrHandler){
		mSingleDvrHandler = singleDvrHandler;
		mGestureDetector = new GestureDetector(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value tells the view whether the event was consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event keeps the rest of the gesture flowing to the detector.
		// Without it, onFling would never be called.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint, float flingSpeedX, float flingSpeedY) {
		Log.d(TAG,"Fling Event");
		
		float flingStartPointX= flingStartPoint.getX();
		float flingStartPointY= flingStartPoint.getY();
		float flingEndPointX= flingEndPoint.getX();
		float flingEndPointY= flingEndPoint.getY();
		
		float absFlingDistanceX = Math.abs(flingStartPointX-flingEndPointX);
		float absFlingDistanceY = Math.abs(flingStartPointY-flingEndPointY);
		float flingRatioXY = absFlingDistanceX/absFlingDistanceY;
		
		// True means rightward. For Y, true means downward, since screen y grows towards the
		// bottom.
		Boolean flingDirectionX = flingStartPointX<flingEndPointX;
		Boolean flingDirectionY = flingStartPointY<flingEndPointY;
		
		// send a PTZ message for each axis the fling travelled far enough on
		if (absFlingDistanceX>PTZ_THRESHOLD_X){
			if (flingDirectionX){
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_RIGHT);
			}else{//flingDirectionX == false
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_LEFT);
			}
		}
		// The two axes are checked separately. A diagonal fling of 150 px right and 120 px up
		// posts FLING_RIGHT then FLING_UP, while travel of exactly 100 px on an axis posts nothing
		// for that axis.
		if (absFlingDistanceY>PTZ_THRESHOLD_Y){
			if (flingDirectionY){
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_DOWN);
			}else{
				mSingleDvrHandler.sendEmptyMessage(SingleDvrView.MSG_FLING_UP);
			}			
		}
		
		// Reports the fling as handled even when neither axis passed its threshold.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scrolls and single taps return false and do nothing, leaving them unconsumed.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
