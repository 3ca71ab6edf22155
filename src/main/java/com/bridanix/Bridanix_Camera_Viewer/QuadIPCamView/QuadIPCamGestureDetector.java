/*
 * Turns horizontal flings on the quad camera grid into page-change messages for a
 * QuadIPCamHandler. onTouch hands every touch event to an internal GestureDetector, which calls
 * back onFling. onFling posts PREVIOUS_PAGE or NEXT_PAGE to the handler; the other gesture
 * callbacks do nothing.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class QuadIPCamGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private final static String TAG = "QuadIPCamTouchManager";
	private GestureDetector mGestureDetector;
	private QuadIPCamHandler mQuadIPCamHandler;



	public QuadIPCamGestureDetector(QuadIPCamHandler handler)
	{
		Log.d(TAG, "Install Gesture Detector");
		mQuadIPCamHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}
	
	/**
	 * Returning false leaves the event unconsumed, so other listeners on the view still see it.
	 */
	public boolean onTouch(View touchedView, MotionEvent touchPoint) {
		mGestureDetector.onTouchEvent(touchPoint);
		
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint, float flingSpeedX,
			float flingSpeedY) {
		Log.d(TAG, "Fling Event");
		
		float flingStartPointX = flingStartPoint.getX();
		float flingStartPointY = flingStartPoint.getY();
		float flingEndPointX = flingEndPoint.getX();
		float flingEndPointY = flingEndPoint.getY();
		float absFlingDistanceX = Math.abs(flingStartPointX-flingEndPointX);
		float absFlingDistanceY = Math.abs(flingStartPointY-flingEndPointY);
		// With no vertical movement this divides by zero: a nonzero dx gives Infinity, which
		// passes the check, while dx and dy both 0 give NaN, which fails it. Example: dx 300 and
		// dy 100 give slope 3, which changes the page.
		float flingSlope = absFlingDistanceX/absFlingDistanceY;
		Boolean flingDirection = flingStartPointX<flingEndPointX ? true : false;

		// Only mostly horizontal flings that are long enough change the page
		if(flingSlope>2 && absFlingDistanceX>100)
		{
			// A finger moving left to right (start x smaller than end x) goes back one page.
			if(flingDirection==true)
			{
				Log.d(TAG, "Fling to Right");
				mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.PREVIOUS_PAGE);
				
			}
			else
			{
				Log.d(TAG, "Fling to Left");
				mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.NEXT_PAGE);
				
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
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
