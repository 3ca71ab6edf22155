/*
 * Turns touches on a content view into pan, pinch-zoom, double-tap zoom and page swipes. onTouch
 * passes each event to a gesture detector and a scale detector. Their listeners move or scale the
 * content through ContentTransformUtils, but only when the view implements TransformableContent.
 * On finger up, the parent may intercept touches again and a fit animation brings the content back
 * within bounds; mAutoFitRunnable steps it frame by frame. mScaledRegion is one scratch rect,
 * refilled with the content's current on-screen bounds by each method that needs them.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamPageFragment;
import com.bridanix.Bridanix_Camera_Viewer.SingleIPCamView.SingleIPCamView;
import com.bridanix.Bridanix_Camera_Viewer.utils.ContentTransformUtils;
import com.bridanix.Bridanix_Camera_Viewer.utils.Scale;

public class TouchController implements View.OnTouchListener {

	/**
	 * Zooming in is allowed only while the scaled width is at most three view widths. For a 1080
	 * px view, zoom-in stops once the content is over 3240 px wide. The check runs before the
	 * factor is applied, so one step can go slightly past it.
	 */
	private static final int MAX_SCALE = 3;
	/**
	 * Length in ms of the fit animation after a finger lift; the constructor uses 0.
	 */
	private static final long FIT_ANIM_DURATION = 300;

	/**
	 * Replaced by each autoFitScreen call; the runnable always steps the latest one.
	 */
	private Animation mFitAnimation;

	private boolean mIsVerticalTransformLocked = false;
	private boolean mIsHorizontalTransformLocked = false;
	private boolean mIsScaling = false;

	private View mContentView;
	private TransformableContent mTransformContent;

	private final RectF mScaledRegion = new RectF();

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;

	/**
	 * Each frame it gets the animation's transformation for the current animation time. While
	 * getTransformation returns true, it applies that matrix and posts itself again for the next
	 * frame.
	 */
	private final Runnable mAutoFitRunnable = new Runnable() {

		private final Transformation mTransform = new Transformation();

		@Override
		public void run() {

			if (mTransformContent != null && mFitAnimation != null) {

				if (mFitAnimation.getTransformation(
						AnimationUtils.currentAnimationTimeMillis(), mTransform)) {

					mTransformContent.setContentMatrix(mTransform.getMatrix());
					ViewCompat.postOnAnimation(mContentView, this);
				}
			}
		}
	};

	/**
	 * Field initializers run before the constructor body, so both listener fields are already set
	 * here even though they are declared further down.
	 */
	public TouchController(Context context, View content) {

		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context,
				mOnScaleGestureListener);

		mGestureDetector
		.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				Log.d("Gesture", "Live SingleTap!!!");
				SingleIPCamView.setTapLandscapeControlBar();
				return false;

			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			// If the content is wider than the view, that is, zoomed in, it fits back inside.
			// Otherwise it zooms 3x around the tap: content fitted at 1080 px in a 1080 px view is
			// not wider, so it grows to about 3240 px.
			@Override
			public boolean onDoubleTap(MotionEvent e) {

				ContentTransformUtils.getTransformedRegion(mTransformContent,
						mScaledRegion);
				Log.i("Gesture", "mScaledRegion.width = "
						+ mScaledRegion.width() + " mTransformContent = "
						+ mTransformContent.getBoundaryWidth());

				if (mScaledRegion.width() > mTransformContent
						.getBoundaryWidth()) {
					setContentScaleType(Scale.FIT_SCREEN_INSIDE);

				} else {
					ContentTransformUtils.zoomBy(mTransformContent,
							3.0f, e.getX(), e.getY());

				}

				return false;
			}
		});


		mContentView = content;
		if (content instanceof TransformableContent) {
			mTransformContent = (TransformableContent) content;
		}
		// Fit-inside scaling is applied only when the static isAudioState is false.
		// autoFitScreen(true) then snaps the content into bounds with zero duration.
		if (!SingleIPCamPageFragment.isAudioState) {
			setContentScaleType(Scale.FIT_SCREEN_INSIDE);
		}
		autoFitScreen(true);
	}

	/*
	 * For HorizontalLayout layout, lock Horizontal Transformation.
	 */
	public void lockHorizontalTransformation() {
		mIsHorizontalTransformLocked = true;
	}

	public void unlockHorizontalTransformation() {
		mIsHorizontalTransformLocked = false;
	}

	/**
	 * onScaleBegin records the focus point. Each onScale first pans by how far the focus moved,
	 * then zooms around the new focus, so the content follows both the fingers' move and their
	 * spread.
	 */
	private final ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

		private float mPrevX;
		private float mPrevY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			mIsScaling = false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mIsScaling = true;
			mPrevX = detector.getFocusX();
			mPrevY = detector.getFocusY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			if (mTransformContent != null) {

				final float x = detector.getFocusX();
				final float y = detector.getFocusY();

				// A focus moving from (100,200) to (110,195) pans the content by (10,-5).
				final float panX = x - mPrevX;
				final float panY = y - mPrevY;

				ContentTransformUtils.panBy(mTransformContent, panX, panY);

				ContentTransformUtils.getTransformedRegion(mTransformContent,
						mScaledRegion);

				final float factor = detector.getScaleFactor();

				// Zooming out, with a factor of 1 or less, is always applied; zooming in stops at
				// the MAX_SCALE limit.
				if (factor <= 1.0f
						|| mScaledRegion.width() <= mTransformContent
						.getBoundaryWidth() * MAX_SCALE) {

					ContentTransformUtils.zoomBy(mTransformContent, factor, x,
							y);
				}

				mPrevX = x;
				mPrevY = y;
			}
			return true;
		}
	};

	private final GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

			if (mTransformContent != null) {
				// GestureDetector gives the distance as previous minus current position, so it is
				// negated to move the content with the finger; locked axes get zero.
				final float dx = mIsHorizontalTransformLocked ? 0 : distanceX;
				final float dy = mIsVerticalTransformLocked ? 0 : distanceY;

				ContentTransformUtils.panWithBoundary(mTransformContent, -dx, -dy);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            // Changes page only for a drag of more than 100 px sideways while the content's width
            // or height exactly equals the view's, which means that axis is not zoomed. A value of
            // true passed to changePage means the finger moved from left to right.
            final RectF transformedRegion = mScaledRegion;
            ContentTransformUtils.getTransformedRegion(
                    mTransformContent, transformedRegion);

            final float contentWidth = transformedRegion.width();
            final float viewWidth = mTransformContent.getBoundaryWidth();
            final float contentHeight = transformedRegion.height();
            final float viewHeight = mTransformContent.getBoundaryHeight();

            final float flingStartPointX = e1.getX();
            final float flingEndPointX = e2.getX();

            final float absFlingDistanceX = Math.abs(flingStartPointX - flingEndPointX);
            final Boolean flingDirectionX = flingStartPointX < flingEndPointX ? true :false;

            if (absFlingDistanceX > 100 && contentWidth == viewWidth
                    || absFlingDistanceX > 100 && contentHeight == viewHeight) {
                if (flingDirectionX == true) {
                    SingleIPCamView.changePage(flingDirectionX);
                } else {
                    SingleIPCamView.changePage(flingDirectionX);
                }
            }

            Log.d("TestDestrue",
                    "onFling- flingStartPointX = "
                            + flingStartPointX + " flingEndPointX = "
                            + flingEndPointX);

            return true;
        }

		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}
	};

	/**
	 * Both detectors see every event, and the method always returns true to take the stream. On
	 * down, the parent is told not to intercept, so pans stay here. On up, interception is allowed
	 * again and the fit animation starts.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		mGestureDetector.onTouchEvent(event);
		mScaleGestureDetector.onTouchEvent(event);

		// Masking removes the pointer index bits, so secondary-pointer actions fall through the
		// switch.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {

			case MotionEvent.ACTION_DOWN:
				stopInterceptEvent();
				break;
			case MotionEvent.ACTION_UP:
				startInterceptEvent();
				autoFitScreen(false);

				break;
			case MotionEvent.ACTION_CANCEL:
				stopInterceptEvent();
				break;
		}
		return true;
	}

	/**
	 * True when the content's left edge is off-screen to the left, so panning right shows more; a
	 * left edge of -200 gives true. Without transformable content it gives false.
	 */
	public boolean isTowardRightPannable() {
		boolean canMoveRight = false;

		if (mTransformContent != null) {
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			Log.d("TestDestrue", "Right return True");

			if (mScaledRegion.left < 0) {

				canMoveRight = true;
			} else {
				canMoveRight = false;
			}

		} else {
			Log.d("TestDestrue", "Right return false");
		}
		return canMoveRight;
	}

	/**
	 * True when the content's right edge is past the view width; in a 1080 px view, a right edge
	 * of 1300 gives true.
	 */
	public boolean isTowardLeftPannable() {
		boolean canMoveLeft = false;

		if (mTransformContent != null) {
			final int width = mTransformContent.getBoundaryWidth();
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			Log.d("TestDestrue", "Right return True");

			if (mScaledRegion.right > width) {
				canMoveLeft = true;
			} else {
				canMoveLeft = false;
			}
		} else {
			Log.d("TestDestrue", "Left return false");
		}
		return canMoveLeft;
	}

	public void setContentScaleType(int type) {
		ContentTransformUtils.scale(mTransformContent, type);
	}

	/**
	 * With noAnimation the duration is 0, so the content snaps into bounds on the next frame. If
	 * createFitBoundaryAnimation returns null, nothing is started.
	 */
	public void autoFitScreen(boolean noAnimation) {
		if (mTransformContent != null) {
			final long duration = noAnimation ? 0 : FIT_ANIM_DURATION;
			mFitAnimation = ContentTransformUtils
					.createFitBoundaryAnimation(mTransformContent, duration);

			if (mFitAnimation != null) {
				mFitAnimation.start();
				ViewCompat.postOnAnimation(mContentView, mAutoFitRunnable);
			}
		}
	}

	/**
	 * Needs the content view to have a parent, that is, to be attached.
	 */
	private void stopInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mContentView.getParent().requestDisallowInterceptTouchEvent(false);
	}
}
