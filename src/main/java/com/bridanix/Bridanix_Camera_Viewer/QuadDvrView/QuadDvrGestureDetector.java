/*
 * Routes touches on the quad DVR view through an Android GestureDetector that calls back into this
 * listener, and only flings change anything. A mostly horizontal fling posts a page message to the
 * shared QuadDvrHandler, which moves the selected channel by four and restarts its update thread.
 */
package com.bridanix.Bridanix_Camera_Viewer.QuadDvrView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture Detector for the quad DVR view, turning horizontal flings into page
 * changes.
 */
public class QuadDvrGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private GestureDetector mGestureDetector;
	private QuadDvrHandler mQuadDvrHandler;

	private static final String TAG = "QuadDvrGestureDetector";

	public QuadDvrGestureDetector(QuadDvrHandler handler) {
		Log.d(TAG, "Install Gesture Detector");

		mQuadDvrHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// return false, so other event listener will also receive event.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint, float flingSpeedX,
			float flingSpeedY) {
		Log.d(TAG, "Fling Event");

		float flingStartPointX = flingStartPoint.getX();
		float flingStartPointY = flingStartPoint.getY();
		float flingEndPointX = flingEndPoint.getX();
		float flingEndPointY = flingEndPoint.getY();
		float absFlingDistanceX = Math.abs((flingStartPointX - flingEndPointX));
		float absFlingDistanceY = Math.abs((flingStartPointY - flingEndPointY));

		// Horizontal distance over vertical distance; a purely sideways fling divides by zero and
		// gives Infinity, which passes the slope test.
		float flingSlope = absFlingDistanceX / absFlingDistanceY;

		Boolean flingDirection;
		if (flingStartPointX < flingEndPointX) {
			// fling to right
			flingDirection = true;
		} else {
			// fling to left
			flingDirection = false;
		}

		// Example: 300 px across and 100 px down gives slope 3 and distance 300, so the page
		// turns; 150 across and 100 down gives slope 1.5 and is ignored.
		if (flingSlope > 2 && absFlingDistanceX > 100) {
			if (flingDirection) {
				// fling to right
				Log.d(TAG, "Fling to Right");
				// On the first page the handler ignores this, since the channel would drop below
				// zero.
				mQuadDvrHandler.sendEmptyMessage(QuadDvrHandler.PREVIOUS_PAGE);
			} else {
				// fling to left
				Log.d(TAG, "Fling to Left");
				mQuadDvrHandler.sendEmptyMessage(QuadDvrHandler.NEXT_PAGE);
			}

		}

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
