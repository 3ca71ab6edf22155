/*
 * Draws decoded frames onto a SurfaceView, scaled and centered with the size computed when the
 * surface changes. setView registers surface callbacks. The surface counts as ready only after its
 * first size change, and its destruction drops the holder and calls release. Each frame is drawn
 * on a new thread of its own.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

public class FfmpegMediaPlayer extends FfmpegBasePlayer {
	
	private boolean mSurfaceReady = false;
	private volatile SurfaceHolder mSurfaceHolder;
	
	public FfmpegMediaPlayer()
	{
		
	}
	public FfmpegMediaPlayer(boolean enableAudio)
	{
		super(enableAudio);
	}
	
	/**
	 * Written by surfaceChanged and read by the drawing threads; all four stay zero until the
	 * surface has changed once.
	 */
	private int scaleImageWidth;
	private int scaleImageHeight;
	private int scaleImageOffsetX;
	private int scaleImageOffsetY;
		
	public void setView(SurfaceView surfaceView)
	{
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				LogUtil.d("surfaceDestroyed");
				// Cleared before release, so frame threads that start afterwards see null and skip
				// drawing.
				mSurfaceHolder = null;
				release();
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				LogUtil.d("surfaceCreated");
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				LogUtil.d("surfaceChanged");
				// Fit a 320x240 frame into the surface, keeping its aspect ratio and centering it
				float widthScale = width / (float) targetImageWidth;
				float heightScale = height / (float) targetImageHeight;
				float scaleValue = widthScale > heightScale ? heightScale : widthScale;
				scaleImageWidth = Math.round(scaleValue * targetImageWidth);
				scaleImageHeight = Math.round(scaleValue * targetImageHeight);
				scaleImageOffsetX = (width - scaleImageWidth) / 2;
				scaleImageOffsetY = (height - scaleImageHeight) / 2;
				mSurfaceReady = true;
			}
		});
	}
   
	@Override
	protected void onImage(final Bitmap image, double timestamp) {
		new Thread(new Runnable()
		{
			public void run()
			{
				// A local copy, as surfaceDestroyed may clear the field meanwhile.
				SurfaceHolder holder = mSurfaceHolder;
				if (holder != null)
				{
					// A null canvas, for example when the surface is unavailable, skips this frame
					// without drawing.
					Canvas canvas = holder.lockCanvas(null);
					if (canvas != null)
					{
						Bitmap scaledImage = ImageUtil.ResizeBitmap(image, scaleImageWidth, scaleImageHeight);
						canvas.drawBitmap(scaledImage, scaleImageOffsetX, scaleImageOffsetY, null);
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}).start();
		
	}
	
	@Override
	protected boolean isViewReady() {
		return mSurfaceReady;
	}
}
