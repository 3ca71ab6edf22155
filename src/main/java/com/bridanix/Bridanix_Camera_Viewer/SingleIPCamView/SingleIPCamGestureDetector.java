/*
 * Turns fling gestures on the single-camera view into pan/tilt messages on an IPCamHandler. The
 * Android GestureDetector receives every touch event passed through onTouch and calls back here.
 * onDown claims the gesture, and onFling compares the start and end points, posting at most one
 * horizontal and one vertical empty message.
 */
package com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridanix.Bridanix_Camera_Viewer.IPCamHandler;

public class SingleIPCamGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
	private static final String TAG = "mSingleIPCamTouchManager";
	
	/**
	 * An axis must travel strictly more than this many pixels before a fling sends a message on
	 * it, so a move of exactly 100 pixels sends nothing.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;
	
	private IPCamHandler mSingleIPCamHandler;

	private GestureDetector mGestureDetector;
	
	public SingleIPCamGestureDetector(IPCamHandler handler) {
		mSingleIPCamHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture at touch-down; without it the detector would not
		// follow the gesture through to onFling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint, float flingSpeedX, float flingSpeedY) {
		Log.d(TAG, "Fling Event");
		float flingStartPointX = flingStartPoint.getX();
		float flingStartPointY = flingStartPoint.getY();
		float flingEndPointX = flingEndPoint.getX();
		float flingEndPointY = flingEndPoint.getY();

		float absFlingDistanceX = Math.abs(flingStartPointX - flingEndPointX);
		float absFlingDistanceY = Math.abs(flingStartPointY - flingEndPointY);
		float flingRatioXY = absFlingDistanceX / absFlingDistanceY;
		
		Boolean flingDirectionX = (flingStartPointX < flingEndPointX) ? true : false;
		Boolean flingDirectionY = (flingStartPointY < flingEndPointY) ? true : false;
		
		// The two axes are checked separately, so a diagonal fling can send two messages. A finger
		// moving right (start x below end x) sends MSG_FLING_LEFT. For example, a fling from
		// (10,10) to (200,50) travels 190 in x and sends MSG_FLING_LEFT, while its y travel of 40
		// sends nothing.
		if (absFlingDistanceX > PTZ_THRESHOLD_X) {
			if (flingDirectionX) {
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_LEFT);
			} else {
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_RIGHT);
			}
		}
		
		if (absFlingDistanceY > PTZ_THRESHOLD_Y) {
			// Screen y grows downward, so a finger moving down the screen sends MSG_FLING_DOWN.
			if (flingDirectionY) {
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_DOWN);
			} else {
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_UP);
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
