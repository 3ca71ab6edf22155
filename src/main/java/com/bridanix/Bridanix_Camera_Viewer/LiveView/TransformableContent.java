/*
 * Lets TouchController and ContentTransformUtils read a view's content size and matrix, set a new
 * matrix, and learn the bounds that content must fit.
 */
package com.bridanix.Bridanix_Camera_Viewer.LiveView;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface TransformableContent {

	public void getContentSize(RectF outSize);

	public void setContentMatrix(Matrix transform);

	public void getContentMatrix(Matrix out);

	public int getBoundaryWidth();
	
	public int getBoundaryHeight();
}
