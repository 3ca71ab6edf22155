/*
 * An ImageView that draws its image through a matrix it owns, so TouchController can pan and zoom
 * it through TransformableContent. The content size is the drawable's natural size and the bounds
 * are the view's own size.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TransformableImageView extends ImageView implements
		TransformableContent {
	private static final boolean DEBUG = false;
	
	private final Matrix mDisplayMatrix = new Matrix();
	
	private Paint mDebugPaint;
	private RectF mDebugRect;
	
	public TransformableImageView(Context context) {
		super(context);
		
		// The MATRIX scale type is needed for setImageMatrix to take effect; other scale types
		// place the image themselves.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mDisplayMatrix);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
	}

	@Override
	public void getContentSize(RectF outSize) {

		float width = 0;
		float height = 0;
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			
			width = d.getIntrinsicWidth();
			height = d.getIntrinsicHeight();
		}
		// With no drawable the size is an empty 0x0 rect.
		outSize.set(0, 0, width, height);
	}

	@Override
	public void setContentMatrix(Matrix matrix) {
		
		// Copies the values into the owned matrix, then calls setImageMatrix again so the view
		// applies the new values and redraws.
		mDisplayMatrix.set(matrix);
		setImageMatrix(mDisplayMatrix);
	}

	@Override
	public void getContentMatrix(Matrix out) {
		
		out.set(mDisplayMatrix);
	}

	@Override
	public int getBoundaryWidth() {

		return getWidth();
	}
	
	@Override
	public int getBoundaryHeight() {
	
		return getHeight();
	}
}
