/*
 * Shows decoded frames in an ImageView. The latest frame is kept, so a view set later starts out
 * showing it, and the player counts as ready once a view has been set.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obnonor.lib.utils.LogUtil;

public class FfmpegImageViewPlayer extends FfmpegBasePlayer {

	private boolean mViewReady = false;
	
	private ImageView mImageView;
	private Bitmap mLastImage;
	
	public FfmpegImageViewPlayer()
	{
		
	}
	
	public FfmpegImageViewPlayer(boolean enableAudio)
	{
		super(enableAudio);
	}
	
	public void setView(ImageView imageView)
	{
		LogUtil.v("Set View");
		// A null view is ignored and leaves readiness unchanged.
		if (imageView != null)
		{
			mImageView = imageView;
			if (mLastImage != null)
				mImageView.setImageBitmap(mLastImage);
			mViewReady = true;
		}
	}

	@Override
	protected void onImage(Bitmap image, double timestamp) {
		// Null frames neither replace the kept image nor clear the view.
		if (image == null)
			return;
		
		mLastImage = image;
		
		if (mImageView != null) {
			mImageView.setImageBitmap(image);
		}
	}
	
	@Override
	protected boolean isViewReady() {
		return mViewReady;
	}
}
